/*
 * Supplies list rows for the payment dialog, one per PaymentBean. Each row inflates my_dialog_item
 * and sets a background picture on its name view, chosen by the item's product id. MyDialog
 * creates it with the list, and the ListView calls getCount and getView while drawing.
 */
package com.alterio.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;
import com.valraren.aumobilevtc.R;

import java.util.List;

public class MyDialogAdapter extends BaseAdapter {

	private Context context;
	private List<PaymentBean> list;

	public MyDialogAdapter(Context context, List<PaymentBean> list) {
		this.context = context;
		// The list is kept as a reference, so later changes to it show up in getCount and getView.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, which is also what MyDialog's click handler receives.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is never reused, so the holder set
		// below is not read back.
		View view = LayoutInflater.from(context).inflate(
				R.layout.my_dialog_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.value = (TextView) view.findViewById(R.id.value);
		view.setTag(holder);
		// A switch on a String throws NullPointerException when getProductid returns null, so
		// every item needs a product id.
		switch (list.get(position).getProductid()) {
		case "aum.android.001":
			// The drawable is found by name through ResourceUtil, so each of these names must
			// exist as a drawable resource.
			holder.name.setBackgroundResource(ResourceUtil.getDrawableId(
					context, "yi"));
			break;
		case "aum.android.002":
			holder.name.setBackgroundResource(ResourceUtil.getDrawableId(
					context, "wu"));
			break;
		case "aum.android.003":
			holder.name.setBackgroundResource(ResourceUtil.getDrawableId(
					context, "shi"));
			break;
		case "aum.android.004":
			holder.name.setBackgroundResource(ResourceUtil.getDrawableId(
					context, "ershiwu"));
			break;
		case "aum.android.005":
			holder.name.setBackgroundResource(ResourceUtil.getDrawableId(
					context, "wushi"));
			break;
		case "aum.android.006":
			holder.name.setBackgroundResource(ResourceUtil.getDrawableId(
					context, "yibai"));
			break;

		default:
			// An unknown product id leaves the name view with its default background from the
			// layout.
			break;
		}
		return view;
	}

	public class ViewHolder {
		TextView name;
		TextView value;
	}

}
