/*
 * Shows one non-cancelable loading spinner dialog held in static state, and dismisses it on its
 * own once it has been showing for at least 30 seconds. show builds the dialog if needed, records
 * the start time and posts a delayed message. A handler then compares the elapsed time against the
 * limit. hideLoading dismisses the dialog and drops it.
 */
package com.alterio.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alterio.autoupdate.ResourceUtil;
import com.alterio.lovedance.commonlibrary.R;

/**
 * One dialog is shared by all callers. It is rebuilt after hideLoading discards it, or when it is
 * shown for another context.
 */
public class LoadingDialog
{
	/**
	 * 30 000 ms, used both as the delay of the timeout message and as the minimum elapsed time
	 * before that message dismisses.
	 */
	private static final int DIALOG_MAX_DURATION = 30 * 1000;
	private static Dialog m_dialog = null;

	private static long  startTimestap;
	
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that first loads
	 * this class.
	 */
	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			long currentTimeMillis = System.currentTimeMillis();
			long time = currentTimeMillis - startTimestap;//调用loading到现在的间隔
			// Timeout messages from earlier shows stay queued, so the elapsed check matters: if
			// the dialog is hidden and shown again at 20 s, the first message fires at 30 s with
			// only 10 s elapsed and is ignored; the second dismisses at 50 s.
			if (m_dialog != null && m_dialog.isShowing() && time >= DIALOG_MAX_DURATION) {
				m_dialog.dismiss();
			}

		}
	};

	
	public static void show(Context context)
	{
		// A dialog built for another context (an activity since destroyed) is not reused.
		if (null == m_dialog || ((ContextWrapper) m_dialog.getContext()).getBaseContext() != context)
		{
			m_dialog = creatDialog(context);
		}
		try {
			// Only a fresh show resets the timestamp and queues a timeout; calling show while
			// already visible does neither.
			if (!m_dialog.isShowing()) {
				m_dialog.show();
				startTimestap = System.currentTimeMillis();
				mHandler.sendEmptyMessageDelayed(0, DIALOG_MAX_DURATION);
			}
		} catch (Exception e) {
			// A failed show discards the dialog, so the next show builds a new one.
			hideLoading();
		}
	}
	
	public static void hideLoading()
	{
		if (null != m_dialog)
		{
			m_dialog.dismiss();
			// Clearing the reference makes the next show call creatDialog.
			m_dialog = null;
		}
	}
	
	private static Dialog creatDialog(Context context)
	{
		Dialog dialog = null;
		// With a null context this returns null; show then throws on isShowing, and that exception
		// is caught and passed to hideLoading, which finds nothing to dismiss.
		if(context == null){
			return dialog;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_loading_472"), null);// 得到加载view
		RelativeLayout layout = (RelativeLayout) v.findViewById(ResourceUtil.getId(context, "ddl_loading_layout_472"));// 加载layout
		ImageView loadingImage = (ImageView) v.findViewById(ResourceUtil.getId(context, "ddl_loading_img_472"));
		// 加载动画
		Animation animation = AnimationUtils.loadAnimation(context,R.anim.loading_animation_472);
		dialog = new Dialog(context,ResourceUtil.getStyleId(context, "loading_dialog_472"));// 创建自定义样式的对话框
		dialog.setCancelable(false);
		dialog.setContentView(layout, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		// The spin animation is started on the image before the dialog is shown.
		loadingImage.startAnimation(animation);
		return dialog;
	}

}
