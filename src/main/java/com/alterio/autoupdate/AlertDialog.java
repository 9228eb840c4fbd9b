/*
 * Builds a fixed-size, semi-transparent message dialog from the "alertdialog" layout, with yes and
 * no buttons that callers wire up through the getters. The constructor only creates the Dialog.
 * initDialog must run before setMessage, setTitle or the button getters, because the view fields
 * stay null until it inflates the layout. The remaining methods pass show, hide, dismiss and
 * cancel straight to the wrapped Dialog.
 */
package com.alterio.autoupdate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AlertDialog {
	private Dialog dialog;
	private Context context;
	private TextView strMessage,strTitle,strProportion,strProgressSize,strFlowSize;
	private Button alertyes,alertno;
	private ProgressBar progressBar;

	public AlertDialog(Context context) {
		this.context = context;
		// The dialog theme is resolved at runtime by its resource name through ResourceUtil.
		dialog = new Dialog(this.context,ResourceUtil.getStyleId(context, "ddl_dialog"));
	}


	public void initDialog() {		
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View layout = inflater.inflate(ResourceUtil.getLayoutId(context, "alertdialog"), null); 
     	dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.setContentView(layout);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		// LEFT|TOP gravity makes layoutParams.x and y offsets from the top-left corner, and the
		// centring arithmetic below depends on that.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
		
		 DisplayMetrics metrics = new DisplayMetrics();
	     dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    //获取横竖屏宽度  
	     int screenWidth =metrics.widthPixels>metrics.heightPixels?metrics.widthPixels:metrics.heightPixels;
	     // The larger display dimension is always used as width and the smaller as height, so the
	     // dialog is sized for landscape in either orientation; a 1080x1920 display gives width
	     // 1920 and height 1080, a 1440x810 dialog, and placement at x=240, y=135.
	     int screenHeight=metrics.heightPixels>metrics.widthPixels?metrics.widthPixels:metrics.heightPixels;  
	     int dialog_width=screenWidth*3/4;
	     int dialog_height=screenHeight*3/4;
	     int start_x =(screenWidth-dialog_width)/2;
	     int start_y=(screenHeight-dialog_height)/2;
	     layoutParams.x=start_x;
	     layoutParams.y=start_y;
	    layoutParams.width=dialog_width;
		layoutParams.height = dialog_height;
		// 设置透明度
		layoutParams.alpha = 0.8f;
		dialogWindow.setAttributes(layoutParams);
		strMessage=(TextView) layout.findViewById(ResourceUtil.getId(context,"alertstrMessage"));
		TextPaint messagetp = strMessage.getPaint();
		messagetp.setFakeBoldText(true);
		strTitle=(TextView) layout.findViewById(ResourceUtil.getId(context, "alertTitle"));
		TextPaint titletp = strTitle.getPaint();
		titletp.setFakeBoldText(true);
		strFlowSize= (TextView) layout.findViewById(ResourceUtil.getId(context, "alertflowsize"));
		alertyes=(Button) layout.findViewById(ResourceUtil.getId(context, "alertyes"));
		alertno=(Button) layout.findViewById(ResourceUtil.getId(context, "alertno"));
		strProportion= (TextView) layout.findViewById(ResourceUtil.getId(context, "progressProportion"));
		strProgressSize=(TextView) layout.findViewById(ResourceUtil.getId(context, "progressSize"));
		progressBar=(ProgressBar) layout.findViewById(ResourceUtil.getId(context, "down_pDialog"));
		// The progress views start hidden, which leaves a plain box with a title, a message and
		// two buttons.
		strFlowSize.setVisibility(View.GONE);
		strProgressSize.setVisibility(View.GONE);
		strProportion.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		// Back cannot close it. Only closeDialog, hiddenDialog or myDialogCancel remove it from
		// the screen.
		dialog.setCancelable(false);	
	}
   
	/**
	 * When this is set as a cancel listener, it dismisses the dialog that was cancelled.
	 */
	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		  public void onCancel(DialogInterface dialog) {
		  dialog.dismiss();

		  }
		  };
		  
		  /**
		   * Returns null until initDialog has run; callers attach their own click listeners.
		   */
		  public Button getButtonYes(){
			  return alertyes;
		  }
		  
		  public Button getButtonNo(){
			  return alertno;
		  }
	
		public void closeDialog(){
			dialog.dismiss();
		}
		
		/**
		 * hide only makes the window invisible without dismissing it, unlike closeDialog.
		 */
		public void hiddenDialog(){
			dialog.hide();
		}
		
		public boolean isShowing(){
			return dialog.isShowing();
		}
		
		public void myDialogShow(){
			dialog.show();
		}
		
		/**
		 * cancel also fires any registered OnCancelListener before it dismisses the dialog.
		 */
		public void myDialogCancel(){
			dialog.cancel();
		}
		
		/**
		 * Needs initDialog first, or strMessage is null.
		 */
		public void setMessage(String message){
			strMessage.setText(message);
		}
		
		public void setTitle(String title){
			strTitle.setText(title);
		}
}
