/*
 * Wraps a non-cancelable Android dialog that shows a text message and one button, sized 380 by 280
 * dp and placed by explicit window coordinates. The constructor builds and lays out the whole
 * dialog. Callers then set the text, register a dismiss listener and show it. Pressing the button
 * dismisses the dialog and then calls the listener, so a listener must be registered before the
 * button is pressed.
 */
package com.alterio.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alterio.autoupdate.ResourceUtil;

public class LoginDialog
{
    
      private Context context;

      private Dialog dialog;
      
      private Button dialog_button;
      
      /**
       * Called after the button closes the dialog; it is invoked without a null check.
       */
      private DialogDismissLinstener mLinstener;
      
      public interface DialogDismissLinstener{
          public void dialogDismissLinstener();
      }
      
      private TextView dialog_textView;
      
      public LoginDialog(Context context)
      {
            this.context = context;
            init();
      }
      
      /**
       * The window is anchored at its top-left corner and moved by computed x and y offsets, not
       * centred by gravity.
       */
      private void init(){
          dialog = new Dialog(context,ResourceUtil.getStyleId(context, "CustomDialog"));
          dialog.setCancelable(false);
          dialog.setCanceledOnTouchOutside(false);
          LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View v = inflater.inflate(ResourceUtil.getLayoutId(context, "alterio_login_dialog"), null);
         dialog.setContentView(v);
         Window window = dialog.getWindow();
          window.setBackgroundDrawableResource(android.R.color.transparent);
         WindowManager.LayoutParams lp  = window.getAttributes();
         window.setGravity(Gravity.TOP | Gravity.LEFT);
         
         DisplayMetrics dpi = new DisplayMetrics();
         window.getWindowManager().getDefaultDisplay().getMetrics(dpi);  
         
         // maxWidth takes the longer screen side and maxHeight the shorter, so the placement
         // assumes landscape whatever the current orientation; on a 1080 by 1920 screen maxWidth
         // is 1920 and maxHeight 1080.
         int maxWidth = dpi.widthPixels > dpi.heightPixels ? dpi.widthPixels:dpi.heightPixels;
         int maxHeight = dpi.heightPixels > dpi.widthPixels ? dpi.widthPixels:dpi.heightPixels;
         
         int w = getPixelByDip(context,380);
         int h = getPixelByDip(context,280);
         
         // At density 2, w = 760 and h = 560, so on a 1920 by 1080 screen x = (1920 - 760) / 2 =
         // 580 and y = (1080 - 560) / 2 = 260.
         lp.x  = (maxWidth - w) / 2;
         lp.y  = (maxHeight - h) / 2;
         
         lp.width=w;
         lp.height=h;

         window.setAttributes(lp);
          
         dialog_textView = (TextView)v.findViewById(ResourceUtil.getId(context, "l5_login_dialog_textview"));
         dialog_button = (Button)v.findViewById(ResourceUtil.getId(context, "l5_login_dialog_button"));
         dialog_button.setOnClickListener(new View.OnClickListener()
        {

              @Override
              public void onClick(View v)
              {
                  // The dialog closes before the listener runs, so the listener sees it already
                  // dismissed.
                  dialog.dismiss();
                  mLinstener.dialogDismissLinstener();
              }
        });
      }
      

      public void showDialog(){
          dialog.show();
      }
      
      public void setText(String info){
    	  dialog_textView.setText(info);
      }

	

	public boolean isShow(){
		
	    return dialog.isShowing();
	}
	/**
	 * Example: 3 dp at density 1.5 is 4.5; adding 0.5 gives 5.0, which the int cast turns into 5
	 * rather than 4.
	 */
	public static int getPixelByDip(Context context, int dip)
	{
		// 获取比例
		float proportion = context.getResources().getDisplayMetrics().density;
		// 0.5为四舍五入
		return (int) (dip * proportion + 0.5f);
	}
	
	public void setDialogDismissLinstener(DialogDismissLinstener linstener){
		
	    this.mLinstener=linstener;
	}
	

}
