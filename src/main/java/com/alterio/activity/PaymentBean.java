/*
 * Holds one payment-list product as four strings fixed by the constructor; only productid can be
 * read back, and toString prints all four on one line.
 */
package com.alterio.activity;

/**
 * One product of the payment list ("links" of the payment JSON).
 */
public class PaymentBean {
	private String productid;
	private String amount;
	private String status;
	private String name;

	public PaymentBean(String productid, String amount, String status, String name) {
		this.productid = productid;
		this.amount = amount;
		this.status = status;
		this.name = name;
	}

	public String getProductid() {
		return productid;
	}

	@Override
	public String toString() {
		return "PaymentBean{productid=" + productid + ", amount=" + amount
				+ ", status=" + status + ", name=" + name + "}";
	}
}
