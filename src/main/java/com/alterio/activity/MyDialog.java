/*
 * Builds and shows a centred payment-choice dialog with a list of PaymentBean items. The
 * constructor saves screen size and context in static fields, and showPayDialog uses them, so a
 * MyDialog must be constructed first. Only one dialog shows at a time, because the Dialog is also
 * static. Tapping a row passes its position to the listener and closes the dialog.
 */
package com.alterio.activity;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valraren.aumobilevtc.R;

import java.util.List;

public class MyDialog {
	private String TAG = "MyDialog";
	/**
	 * Static, so it is shared by all MyDialog instances; the guard in showPayDialog relies on
	 * this.
	 */
	private static Dialog payDialog;
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Every construction overwrites this, so later dialogs use the context of the most recent
	 * instance.
	 */
	public static Context mContext;

	public interface OnValueGetLinstener {
		void cancel(Object value);

		void sendValue(int value);

	}

	private MyDialogAdapter adapter;

	public MyDialog(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		mContext = context;
	}

	public void showPayDialog(List<PaymentBean> list,
			final OnValueGetLinstener onGetLinstener) {
		// While a dialog is showing, a second call returns without updating the list or the
		// listener.
		if (payDialog != null && payDialog.isShowing()) {
			return;
		} else {
			View view = View.inflate(mContext, R.layout.my_dialog, null);
			payDialog = new Dialog(mContext, R.style.commondialogstyle);
			payDialog.setContentView(view);
			ListView listview = (ListView) view.findViewById(R.id.listview);
			ImageView image = (ImageView) view.findViewById(R.id.img_close);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Closing through this image only dismisses; the listener is not called.
					payDialog.dismiss();
				}
			});
			adapter = new MyDialogAdapter(mContext, list);
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The listener gets the row index, not the PaymentBean; the caller must index
					// into its own list.
					onGetLinstener.sendValue(position);
					Log.e("unity", list.get(position).toString());
					payDialog.dismiss();
				}
			});

			WindowManager.LayoutParams params = payDialog.getWindow().getAttributes();
			// Integer maths: a 1080×1920 screen gives 1080*4/5 = 864 wide and 1920*3/4 = 1440
			// high.
			params.width = screenWidth * 4 / 5;
			params.height = screenHeight * 3 / 4;
			payDialog.getWindow().setAttributes(params);
			payDialog.getWindow().setGravity(Gravity.CENTER);
			payDialog.show();
		}
	}
}
