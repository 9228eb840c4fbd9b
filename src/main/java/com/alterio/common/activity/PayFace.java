/*
 * Payment screen where the player picks a preset amount or types one, and sees it times 100 with a
 * currency label. Confirming calls the SDK's pay with the entered whole number. Preset buttons
 * fill the edit box, which drives the label through its text watcher. Every lifecycle callback and
 * activity result is forwarded by name to SDKManager.invoke, so the SDK sees the same events as
 * this Activity.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.ConstantUtil;

public class PayFace extends Activity implements View.OnClickListener {
	/**
	 * 金额编辑框
	 */
	public EditText edit_text;
	/**
	 * 30金额按钮
	 */
	private ImageButton mThirtyImgBtn;
	/**
	 * 50金额按钮
	 */
	private ImageButton mFivtyImgBtn;
	/**
	 * 100金额按钮
	 */
	private ImageButton mOneHundredImgBtn;
	/**
	 * 200金额按钮
	 */
	private ImageButton mTwoHundredImgBtn;
	/**
	 * 500金额按钮
	 */
	private ImageButton mFiveHundredImgBtn;
	/**
	 * 300金额按钮
	 */
	private ImageButton mThirdHundredImgBtn;
	/**
	 * 文本显示片数
	 */
	private TextView mTextM;
	/**
	 * 确认按钮
	 */
	private Button mConfirm;
	/**
	 * 数量
	 */
	private int numberMbi = 0;
	/**
	 * 返回按钮
	 */
	private Button mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "alterio_pay"));
		initView();

		// Called after initView, so the views exist by the time the SDK's onCreate handler runs.
		SDKManager.invoke("onCreate", this, savedInstanceState);

	}

	private void initView() {
		edit_text = (EditText) findViewById(ResourceUtil.getId(this, "activity_pay_edittext"));
		mThirtyImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_thirtyButton"));
		mFivtyImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_fivtyButton"));
		mOneHundredImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_oneHundred"));
		mTwoHundredImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_twohousand"));
		mThirdHundredImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_thirdHundred"));
		mFiveHundredImgBtn = (ImageButton) findViewById(ResourceUtil.getId(this, "activity_pay_fiveHundred"));
		mConfirm = (Button) findViewById(ResourceUtil.getId(this, "confirmuinpay"));
		mTextM = (TextView) findViewById(ResourceUtil.getId(this, "activity_text"));
		mBack = (Button) findViewById(ResourceUtil.getId(this, "activity_pay_back"));

		mThirtyImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_san"));
		mFivtyImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_wushi"));
		mOneHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_yibai"));
		mTwoHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_liangbau"));
		mThirdHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_sanbai"));
		mFiveHundredImgBtn.setImageResource(ResourceUtil.getDrawableId(this, "ddl_pay_wubai1"));

		mThirtyImgBtn.setOnClickListener(this);
		mFivtyImgBtn.setOnClickListener(this);
		mOneHundredImgBtn.setOnClickListener(this);
		mTwoHundredImgBtn.setOnClickListener(this);
		mThirdHundredImgBtn.setOnClickListener(this);
		mFiveHundredImgBtn.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
		mBack.setOnClickListener(this);

		edit_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text hides the label, and numeric text shows number*100, e.g. "25" gives
				// 2500 followed by the "moneyName" string. Non-numeric text leaves the label
				// showing its previous value.
				if (s != null && !"".equals(s.toString())) {
					mTextM.setVisibility(View.VISIBLE);
					String str = s.toString();
					try {
						int number = Integer.parseInt(str);
						int resultNumber = number * 100;
						mTextM.setText(resultNumber + ConstantUtil.getStringValue("moneyName"));
					} catch (NumberFormatException e) {
					}
				} else {
					mTextM.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				try {
					Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Looks the edit box up again if it was never set, since every branch below reads or
		// writes it.
		if (edit_text == null) {
			edit_text = (EditText) findViewById(ResourceUtil.getId(this, "activity_pay_edittext"));
		}
		if (v.getId() == ResourceUtil.getId(this, "activity_pay_thirtyButton")) {
			// setText also fires the text watcher, which sets the same label, and the line below
			// then writes it again from numberMbi.
			edit_text.setText("30");
			numberMbi = 3000;
			mTextM.setText(numberMbi + ConstantUtil.getStringValue("moneyName"));
		} else if (v.getId() == ResourceUtil.getId(this, "activity_pay_fivtyButton")) {
			edit_text.setText("50");
			numberMbi = 5000;
			mTextM.setText(numberMbi + ConstantUtil.getStringValue("moneyName"));
		} else if (v.getId() == ResourceUtil.getId(this, "activity_pay_oneHundred")) {
			edit_text.setText("100");
			numberMbi = 10000;
			mTextM.setText(numberMbi + ConstantUtil.getStringValue("moneyName"));
		} else if (v.getId() == ResourceUtil.getId(this, "activity_pay_twohousand")) {
			edit_text.setText("200");
			numberMbi = 20000;
			mTextM.setText(numberMbi + ConstantUtil.getStringValue("moneyName"));
		} else if (v.getId() == ResourceUtil.getId(this, "activity_pay_thirdHundred")) {
			edit_text.setText("300");
			numberMbi = 30000;
			mTextM.setText(numberMbi + ConstantUtil.getStringValue("moneyName"));
		} else if (v.getId() == ResourceUtil.getId(this, "activity_pay_fiveHundred")) {
			edit_text.setText("500");
			numberMbi = 50000;
			mTextM.setText(numberMbi + ConstantUtil.getStringValue("moneyName"));
		} else if (v.getId() == ResourceUtil.getId(this, "confirmuinpay")) {
			String str = edit_text.getText().toString().trim();
			// The input is trimmed first, so text made only of spaces counts as empty and shows
			// the toast without paying.
			if ("".equals(str) || str == null) {
				Toast.makeText(getApplicationContext(), "金额输入不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			int resultNumber = Integer.parseInt(str);
			// The SDK receives the typed amount, not the displayed amount times 100.
			SDKManager.getSDKInterface().pay(resultNumber, this);
		} else if (v.getId() == ResourceUtil.getId(this, "activity_pay_back")){
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SDKManager.invoke("onActivityResult", requestCode, resultCode, data);
	}
	@Override
	protected void onStart() {
		super.onStart();
		SDKManager.invoke("onStart", this);
	}

	@Override
	protected void onStop() {
		// The SDK's onStop runs before the system's; the other forwarded callbacks run after
		// super.
		SDKManager.invoke("onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SDKManager.invoke("onResume", this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SDKManager.invoke("onPause", this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
