/*
 * Shows a full-screen loading dialog during an update, with a paging slideshow of splash pictures,
 * rotating tip lines, a two-frame cartoon and a progress bar whose cartoon figure slides along
 * with the percent. initDialog must run first: it inflates the layout, looks up every view, starts
 * the three self-re-posting handlers and then checks and fetches the splash pictures. Pictures are
 * kept only when their MD5 matches the configured md5Pic entry with the same number. Cached ones
 * are added at once, and downloaded ones are added from AsyncImageTask on the main thread. The
 * handlers keep running until closeDialog removes their messages.
 */
package com.alterio.autoupdate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alterio.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WelcomeLoadingView {
	private Context context;
	
	private TextView progressText,speedText;
	private TextView tipText;
	
	private TextView downloadText;
	private TextView pressText;
	private ProgressBar loadingBar;
	private Dialog dialog;
	// 进度条
	private ProgressBar progressBar;
	/**
	 * 提示语切换
	 */
	private TextSwitcher tsTip;
	private String[] tips;
	/**
	 * 图片轮播相关代码
	 */
	private final int DELAYED = 15000,TIPS_DELAYED=5000;
	/**
	 * Read by setDrawableSize for density and screen width.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private MyHorizontalScrollView myhsv;
	private LinearLayout mContainer;
	private LayoutParams params;
	/**
	 * index is the next slideshow page to show; tipsIndex is the next entry of tips.
	 */
	private int index = 0,tipsIndex=0;
	private UpdateNoticeView mUpdateNoticeView;
	/**
	 * Same splash folder that downloadImages creates and checks; downloaded pictures are written
	 * here.
	 */
	private File cache = new File(AutoUpdate.getSDPath() + File.separator +  XMLConfig.ROOT_DIR + File.separator  + XMLConfig.GAME_DIR + File.separator  + "splash/");
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * 卡通动画用到的几个控件
	 */
	private ImageView ivSmallStar,ivStar,ivCartoon;
	private LinearLayout llCartoon;
	/**
	 * fromX holds the figure's last x offset, so each progress step animates from where the
	 * previous one ended.
	 */
	private float fromX=0f,toX=0f;
	
	public WelcomeLoadingView(Context context) {
		this.context = context;
		dialog = new Dialog(context, ResourceUtil.getStyleId(context, "ddl_dialog"));
		// Back is handled only on key up and is then always consumed, even with no listener set,
		// so Back alone never closes the dialog; key down returns false.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
		  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		  {
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
		    {		      
		      boolean consumed = true;
		      if (cancelListener != null){
		    	  cancelListener.onCancel(dialog);
		      }
		      return consumed;
		    }else{
		    	return false;
		    }
		  }
		});
	}
	/**
	 * Must be called before any setter or show method, because the view fields are null until
	 * onCreate has run.
	 */
	public void initDialog() 
	{
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View mLoadingView = inflater.inflate(
	        ResourceUtil.getLayoutId(context, "patch_welcome_loading"), null);
	    Window dialogWindow = dialog.getWindow();
	    // Full screen, matching the parent and anchored top left, so the dialog covers the whole screen.
	    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialog.setContentView(mLoadingView);
	    WindowManager.LayoutParams localLayoutParams = dialogWindow.getAttributes();
	    localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
	    localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
	    dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
	    dialogWindow.setAttributes(localLayoutParams);
	    onCreate(mLoadingView);
	    // Runs after onCreate because the picture code needs mContainer and the per-page params it
	    // sets up.
	    downloadImages();
	}

	/**
	 * Called from initDialog, not by the framework.
	 */
	protected void onCreate(View mLoadingView) {
		 // 滚动条
        myhsv = (MyHorizontalScrollView) mLoadingView.findViewById(ResourceUtil.getId(context, "myhsv"));
        mContainer = (LinearLayout)myhsv.findViewById(ResourceUtil.getId(context, "container"));
        //设置每个item的宽高    
        params = new LayoutParams(getWinWidth(),getWinHeight());
        
        ImageView imageView = new ImageView(this.context);
  		imageView.setLayoutParams(params);
  		Drawable drawable = context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "ddl_splash"));
  		setDrawableSize(drawable);
  		imageView.setScaleType(ScaleType.FIT_XY);
  		imageView.setImageDrawable(drawable);
  		// The bundled splash is always page 0; cached and downloaded pictures are appended after
  		// it.
  		imageViews.add(imageView);
  		mContainer.addView(imageView);
        // First slide change after 15 s, first tip after 5 s, first cartoon frame change after 1
        // s.
        mHandler.sendEmptyMessageDelayed(0, DELAYED);
        mTipsHandler.sendEmptyMessageDelayed(0, TIPS_DELAYED);
        mCartoonHandler.sendEmptyMessageDelayed(0, 1000);
        
        //提示语
        tipText = (TextView) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_tiptext"));
		progressText = (TextView) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_progress_text"));
		downloadText = (TextView) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_download_text"));
		loadingBar = (ProgressBar) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_progress_load"));
		speedText = (TextView) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_speed_text"));
		
		// The framework never cancels the dialog on Back or outside touches, so the key listener
		// is the only Back path.
		dialog.setCancelable(false);
		progressBar = (ProgressBar) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_progress"));
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		mUpdateNoticeView = new UpdateNoticeView(context,mLoadingView);
		String tipsString = AutoUpdate.config.tips;
		if(tipsString != null){
			// Literal backslash-n pairs in the configured text become real line breaks, so "A\nB"
			// splits into two tips. With no tips configured, tips stays null and only the loading
			// text is ever shown.
			tipsString = tipsString.replace("\\n", "\n");
			tips = tipsString.split("\n");
		}
		
		tsTip = (TextSwitcher) mLoadingView.findViewById(ResourceUtil.getId(context, "ts_tip"));
 		textSwitcherSetting(tsTip);
 		//卡通动画控件
 		ivSmallStar = (ImageView) mLoadingView.findViewById(ResourceUtil.getId(context, "iv_star_small"));
 		ivStar = (ImageView) mLoadingView.findViewById(ResourceUtil.getId(context, "iv_star"));
 		ivCartoon = (ImageView) mLoadingView.findViewById(ResourceUtil.getId(context, "iv_cartoon"));
 		llCartoon = (LinearLayout) mLoadingView.findViewById(ResourceUtil.getId(context, "ll_cartoon"));
 		pressText = (TextView) mLoadingView.findViewById(ResourceUtil.getId(context, "patch_presstext"));
	}
	
	public void setPressText(String text){
		pressText.setText(text);
	}
	
	public void setTipTextShow(){
		tipText.setVisibility(View.VISIBLE);
		downloadText.setVisibility(View.GONE);
		speedText.setVisibility(View.GONE);
	}
	
	public void setTipTextGone(){
		tipText.setVisibility(View.GONE);
	}
	
	public void closeDialog() {
		// Clearing the listener means a later Back press forwards nothing; the slideshow, tips and
		// cartoon stop re-posting.
		cancelListener = null;
		mHandler.removeCallbacksAndMessages(null);
		mTipsHandler.removeCallbacksAndMessages(null);
		mCartoonHandler.removeCallbacksAndMessages(null);
		imageViews.clear();
		mContainer.removeAllViews();
		dialog.dismiss();
	}

	public boolean isShowing() {
		if (this.dialog.isShowing())
			return true;
		else
			return false;
	}

	public void setOnCancelListener(OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	public void setProgress(int currentSize) {
		progressBar.setMax(100);
		// Each task gets an equal integer share of 100, and currentSize (read as 0..100 within the
		// task) is scaled into that share. With allTaskCount 3, nowTaskIndex 1 and currentSize 60,
		// this gives 1*33 + 20 = 53.
		int percent = Task.nowTaskIndex * (100/(Task.allTaskCount))
				+ currentSize/Task.allTaskCount;
		progressBar.setProgress(percent);
		progressText.setText(percent + "%");
		//开始计算坐标
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		float dpi = context.getResources().getDisplayMetrics().density;
		float width = wm.getDefaultDisplay().getWidth();
		// 60 dp is left free on each side, so the figure moves over the width minus 120 dp. At 53
		// % on a 1080 px, density 3 screen, toX = 0.53 * (1080 - 360) ≈ 381.6.
		float otherWidth = dpi*60.0F*2.0F;
		toX = (float)(percent/100.0*(width-otherWidth));
		if(percent>=100){
			toX = wm.getDefaultDisplay().getWidth()-otherWidth;
		}
		// A zero-length animation with fillAfter makes the figure jump to the new x and stay
		// there.
		TranslateAnimation ta = new TranslateAnimation(fromX, toX,0,0);  
        ta.setFillAfter(true);  
        ta.setDuration(0);  
        llCartoon.startAnimation(ta);
        fromX = toX;
	}

	public int getProgress() {
		return progressBar.getProgress();
	}

	public void showDownText() {
		// The download labels appear only while the tip text is hidden; setTipTextShow hides them
		// again.
		if(tipText.getVisibility() == View.GONE){
			downloadText.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.VISIBLE);
			pressText.setVisibility(View.GONE);
		}
	}
	
	public void hideDownText(String tip){
		downloadText.setVisibility(View.GONE);
		speedText.setVisibility(View.GONE);
		pressText.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.GONE);
		pressText.setText("Đang giải nén……" + tip);
	}

	public void setDownUpdate(String downloadInfo, String speedInfo) {
		// An empty downloadInfo leaves both labels as they were, even when speedInfo differs.
		if (!downloadInfo.equals("") ) {
			this.downloadText.setText(downloadInfo);
			this.speedText.setText(speedInfo);
		}
	}

	public void showProcess() {
		progressBar.setVisibility(View.VISIBLE);
		downloadText.setVisibility(View.VISIBLE);
		speedText.setVisibility(View.VISIBLE);
	}
	
	public void setTipMessage(String msg){
	}

	public void myDialogShow() {
		dialog.show();
	}

	public void myDialogCancel() {
		dialog.cancel();
	}
	
	public void showLoading(String title) {
		loadingBar.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingBar.setVisibility(View.INVISIBLE);
	}
	
	public UpdateNoticeView getUpdateNoticeView(){
		return mUpdateNoticeView;
	}
	
	/**
	 * Pages cycle through imageViews as it stands at each tick, so pictures added later join the
	 * next round. With only the bundled splash, page 0 is shown again every 15 s.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("test", "==index:" + index);
			if(index >= imageViews.size()) 
				index = 0;
			myhsv.gotoPage(index);
			index ++; 
			// Re-posts itself, so the slideshow keeps advancing every 15 s until the dialog is
			// closed.
			mHandler.sendEmptyMessageDelayed(0, DELAYED);
		}
	};
	
	private Handler mTipsHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Returns without re-posting, so with no tips this handler stops after its first tick.
			if(tips == null)
				return;
			if(tipsIndex >= tips.length)
				tipsIndex = 0;
			tipsAnimation(tsTip, tips[tipsIndex]); 
			tipsIndex++;
			mTipsHandler.sendEmptyMessageDelayed(0, TIPS_DELAYED);
		}
	};
	
	private Handler mCartoonHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Alternates the two frames each second: stars shown with frame 2, then hidden with
			// frame 1.
			if(ivSmallStar.isShown()){
				ivSmallStar.setVisibility(View.INVISIBLE);
				ivStar.setVisibility(View.INVISIBLE);
				ivCartoon.setImageResource(ResourceUtil.getDrawableId(context, "ddl_gx_cartoon_1"));
			}else{
				ivSmallStar.setVisibility(View.VISIBLE);
				ivStar.setVisibility(View.VISIBLE);
				ivCartoon.setImageResource(ResourceUtil.getDrawableId(context, "ddl_gx_cartoon_2"));
			}
			mCartoonHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};
	
	/**
	 * 下载图片切换展示
	 */
	private void initImageView() {
		// Numbering starts at 1 to match the picN.png names; md5Pic[0] is not used for a picture.
		// Only files whose MD5 matches are shown, and mismatched files are left for downloadImages
		// to remove.
		for (int i = 1; i < AutoUpdate.config.md5Pic.length; i++) {
			ImageView imageView = new ImageView(this.context);
			File file = new File(AutoUpdate.getSDPath() + File.separator
					+ XMLConfig.ROOT_DIR + File.separator + XMLConfig.GAME_DIR
					+ File.separator + "splash/pic" + i + ".png");
			if ((file.exists())) {

				try {
					String md5String = MD5Util.getFileMD5String(file);
					if (md5String != null) {
						if (md5String.equalsIgnoreCase(AutoUpdate.config.md5Pic[i]) == true) {
							ImageView iv = setImage(
									imageView,
									AutoUpdate.getSDPath()
											+ File.separator
											+ XMLConfig.ROOT_DIR + File.separator
											+ XMLConfig.GAME_DIR
											+ File.separator
											+ "splash/pic" + i + ".png");
							iv.setScaleType(ScaleType.FIT_XY);
							imageViews.add(iv);
							iv.setLayoutParams(params);
							mContainer.addView(iv);
						}
					}

				} catch (IOException e) {

					e.printStackTrace();
				}

			}
		}
	}
	
	private ImageView setImage(ImageView iv, String imageFilePath) {
		// RGB_565 halves memory per pixel compared with ARGB_8888, which matters for full-screen
		// pictures.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, options);
		iv.setImageBitmap(bitmap);
		return iv;
	}
	private void setDrawableSize(Drawable drawable){
		////图片超出屏幕宽度或高度适配
		int width = (int)(drawable.getIntrinsicWidth() * metrics.density);
		int height = (int)(drawable.getIntrinsicHeight() * metrics.density);
		if (width > metrics.widthPixels) 
		{
			height = drawable.getIntrinsicHeight() * metrics.widthPixels / drawable.getIntrinsicWidth();
			width = metrics.widthPixels;
		}
		drawable.setBounds(0, 0, width, height);
	}
	/**
	 * 下载图片
	 */
	private void downloadImages(){
		String[] md5s = AutoUpdate.config.md5Pic;
		//图片缓存目录
		
		File file = new File(AutoUpdate.getSDPath() + File.separator +  XMLConfig.ROOT_DIR + File.separator  + XMLConfig.GAME_DIR + File.separator  + "splash/");
		// mkdir creates only the splash folder itself, so its parent folders have to exist
		// already.
		if(!file.exists()){
			file.mkdir();
		}
		// Runs before the downloads are started, so it only adds pictures that were already
		// cached and verified, never one being written. Pictures downloaded now are added in
		// onPostExecute.
		initImageView();
		// A picture is fetched when its file is missing, when its MD5 differs (the file is deleted
		// first), or when reading it fails. A matching file is skipped. Entries with a null MD5
		// are never fetched.
		for(int i = 1 ; i < md5s.length ; i ++){
			if(md5s[i] != null){
				File fileMd5 = new File(file, "pic" + i + ".png");
				if(fileMd5.exists()){
					try {
						String md5String = MD5Util.getFileMD5String(fileMd5);
						if(!md5String.equalsIgnoreCase(md5s[i])){
							fileMd5.delete();
						}else{
							continue;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// With no picture base URL configured, nothing is downloaded and only cached
				// pictures appear.
				if(CommonUtils.isNotEmpty(AutoUpdate.config.picurl)){
					asyncloadImage(new ImageView(this.context), AutoUpdate.config.picurl + "pic"+i+".png");
				}
			}
		}
	}
	
	/**
	 * 异步下载图片
	 * @param imageView
	 * @param url
	 */
	private void asyncloadImage(ImageView imageView,String url){
		// Each picture gets its own task, so pictures are appended in the order their downloads
		// finish.
		new AsyncImageTask(imageView).execute(url);
	}
	
	/**
	 * Fetches in the background and touches the views only in onPostExecute, which runs on the
	 * main thread.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri>{
		private ImageView imageView;

		public AsyncImageTask(ImageView imageView) {
			super();
			this.imageView = imageView;
		}
		
		
		@Override
		protected Uri doInBackground(String... params) {
				try {
					// Any failure, network or parsing, yields null, and no page is added for that
					// picture.
					return getImageURI(params[0], cache);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
		}
		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			if(imageView != null && result != null){
				imageView.setImageURI(result);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ScaleType.FIT_XY);
				mContainer.addView(imageView);
				imageViews.add(imageView);
				Log.i("test", "==下载完成==" + imageViews.size() + "||" + "==childCount:" + mContainer.getChildCount());
				// Redraws the scroll view so the new page is laid out.
				myhsv.postInvalidate();
			}
		}
	}
	
	/**
	 * Current display size in pixels, used as the size of each slideshow page.
	 */
	private int getWinWidth(){
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
	private int getWinHeight(){
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	/**
	 * 获取图片
	 * @param url
	 * @param cache
	 * @return Uri    
	 * @throws Exception
	 */
	public Uri getImageURI(String url, File cache) throws Exception {
		String[] md5s = AutoUpdate.config.md5Pic;
		String path = url;
		String[] split = path.split("/"); 
		String name = split[split.length - 1];
		int length = name.indexOf(".");
		// The number is the single character before the first dot, so "pic3.png" gives 3 and
		// "pic12.png" gives 2.
		int index = Integer.parseInt("" + name.charAt(length - 1));
        File file = new File(cache, name);  
        Log.i("test", "==name:" + name + "|" + "index:" + index);
        if (file.exists()) {  
        	String md5String = MD5Util.getFileMD5String(file);
        	Log.i("test", "==md5String:" + md5String);
        	if(md5String.equalsIgnoreCase(md5s[index]) == true){
        		return Uri.fromFile(file);  
        	}else{
        		file.delete();
        	}
               
        } else {  

               URL imageUrl = new URL(path);  
               HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();  
               // Waits at most 5 s to connect; any status other than 200 returns null.
               conn.setConnectTimeout(5 * 1000);  
               conn.setRequestMethod("GET");  
               conn.setDoInput(true); // 设置打开输入流.  
               if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {  
                   InputStream inStream = conn.getInputStream(); // 获得输入流.  
                   FileOutputStream outStream = new FileOutputStream(file); // 创建输出流.  
                   byte[] buffer = new byte[1024];  
                   int len = 0;  
                   while ((len = inStream.read(buffer)) != -1) {  
                       outStream.write(buffer, 0, len);  
                   }  
                   inStream.close();  
                   outStream.close();  
                   String downloadedMd5 = MD5Util.getFileMD5String(file);
                   // A freshly written file is kept only if its MD5 matches; otherwise it is
                   // deleted and null is returned.
                   if (downloadedMd5 != null && downloadedMd5.equalsIgnoreCase(md5s[index])) {
                       return Uri.fromFile(file);  
                   }
                   file.delete();
               }  
        }  
        return null;  
	}
	private void textSwitcherSetting(TextSwitcher mTextSwitcher) {
		// The factory has to be set before the first setText, since the switcher builds its two
		// TextViews from it.
		mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView textView = new TextView(context, null);
				textView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "white")));
				textView.setGravity(Gravity.CENTER);
				return textView;
			}
		});
		tipsAnimation(mTextSwitcher, context.getString(ResourceUtil.getStringId(context, "ddl_tips_loading")));
	}
	private void tipsAnimation(TextSwitcher mTextSwitcher,String text){
		// The text is set before the animations, so the first text appears without animation and
		// later tips use the animations set by the previous call.
		mTextSwitcher.setText(text);
		mTextSwitcher.setInAnimation(AnimationUtils.loadAnimation(context,
				ResourceUtil.getAnimId(context, "move_in")));
		mTextSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context,
				ResourceUtil.getAnimId(context, "move_out")));
	}
}
