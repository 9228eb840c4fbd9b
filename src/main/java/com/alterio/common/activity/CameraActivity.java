/*
 * Captures or picks a photo, passes it through the system crop screen, and saves the crop as a
 * large and a small JPEG, then tells Unity. The files are named after the "roleId" extra and
 * written under "savePath". onCreate starts either the camera (request 1) or the gallery (request
 * 2). Both results go to startPhotoZoom, whose crop comes back as request 3, which decodes
 * cropUri, writes both files and finishes. Sizes come from intent extras when "bigWidth" is
 * non-zero, and otherwise from the field defaults.
 */
package com.alterio.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alterio.common.inface.SDKManager;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CameraActivity extends Activity {

	public static final byte CAPTURETYPE_CAMERA = 0x01; 		//照相
	public static final byte CAPTURETYPE_PHOTO = 0x02;			//相册

	public static final byte IMAGE_TYPE_SMALL = 0x00;			//小图
	public static final byte  IMAGE_TYPE_BIG = 0x01;			//大图
	/**
	 * Static, so the last role id stays set on the class for the rest of the process.
	 */
	public static       String m_FileName = "image";
	public        String m_SavePath = "";								//保存路径
	public        String m_RefreshPath = "file://" + Environment.getExternalStorageDirectory();	//刷新媒体路径
	public static final String IMAGE_UNSPECIFIED = "image/*";	//选择图片
	public static final byte PHOTO_HRAPH = 1;						//拍摄照片标记
	public static final byte PHOTO_ZOOM = 2;						//缩放照片标记
	public static final byte PHOTO_RESULT = 3;						//结果标记
	public static final byte NONE = 0;								//空标记

	private Uri cropUri;

	//自定义长、宽、尺寸大小（相机拍摄大图的尺寸(宽/高)）
	public int mBigWidth = 270;
	public int mBigHeight = 300;
	//相机拍摄小图尺寸
	public int mSmallWidth = 90;
	public int mSmallHeight = 100;

	/**
	 * Set to 1 when custom sizes came in the intent; it selects a 1:1 crop aspect instead of 9:10.
	 */
	public int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}
		m_FileName = getIntent().getStringExtra("roleId");							//设置文件名（角色id）
		m_SavePath = getIntent().getStringExtra("savePath");
		byte type = getIntent().getByteExtra("type", NONE);
		// A missing or zero "bigWidth" keeps all the defaults, 270x300 big and 90x100 small, and
		// leaves flag at 0.
		mBigWidth = getIntent().getIntExtra("bigWidth", 0);
		if (mBigWidth != 0) {
			mBigHeight = getIntent().getIntExtra("bigHeight", 0);
			mSmallWidth = getIntent().getIntExtra("smallWidth", 0);
			mSmallHeight = getIntent().getIntExtra("smallHeight", 0);
			flag = 1;
		} else {
			mBigWidth = 270;
		}


		if(type == CAPTURETYPE_CAMERA){
			PackageManager pm = SDKManager.currentActivity.getPackageManager();
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its picture to temp.jpg at the external storage root, and request
			// 1 reads it back from there.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
					"temp.jpg")));
			if (intent.resolveActivity(pm) != null) {
				this.startActivityForResult(intent, PHOTO_HRAPH);
			} else {
				Toast.makeText(this, "无法打开系统照相机", Toast.LENGTH_SHORT).show();
			}
		}

		else if(type == CAPTURETYPE_PHOTO){
			Intent intent  = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
			startActivityForResult(intent, PHOTO_ZOOM);
		}
	}

	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		BaseActivity.isPause = true;
		if(resultCode==RESULT_CANCELED)
		{
			finish();
			return;
		}
		// Request 1 needs no data intent because the picture is read from temp.jpg. It then passes
		// the data check without matching either branch below.
		if(requestCode == PHOTO_HRAPH)
		{
			allRefresh();
			startPhotoZoom(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg")));
			Log.e("unity", getApplication().getPackageName() + ".ddlfileprovider");
		}
		if(data!=null)
		{
			if (requestCode == PHOTO_ZOOM)
			{
				allRefresh();
				startPhotoZoom(data.getData());
			}
			else if(requestCode == PHOTO_RESULT)
			{
				try
				{
					InputStream in = getContentResolver().openInputStream(cropUri);
					Bitmap image = BitmapFactory.decodeStream(in);
					in.close();
					// Both saves receive this one copy. The big save must run first because the
					// small save may recycle its input.
					Bitmap bs = image.copy(Bitmap.Config.RGB_565, true);
					saveBitmapAsBigPic(bs);
					saveBitmapAsSmallPic(bs);
					// Unity hears of the pictures only once both are saved.
					if(UnityPlayer.currentActivity != null){
						SDKManager.sendUnityMessage("OnCaptureTextureResult", m_FileName);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		if(flag == 1){
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}else{
			intent.putExtra("aspectX", 9);
			intent.putExtra("aspectY", 10);
		}
		intent.putExtra("outputX", mBigWidth);
		intent.putExtra("outputY", mBigHeight);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// The crop result is written here, and request 3 decodes it from cropUri.
		cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
		intent.putExtra("output", cropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTO_RESULT);
	}

	public void saveBitmapAsBigPic(Bitmap bitmap) throws Exception{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Upscales only when both sides are below target, e.g. a 135x150 crop with a 270x300
		// target scales by 2 and 2 to 270x300. Any other size is saved unchanged.
		if(width < mBigWidth && height < mBigHeight){
			float scaleX = (float) mBigWidth / width;
			float scaleY = (float) mBigHeight / height;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);

		//不存在则创建
		File saveFolder = new File(m_SavePath);
		if(!saveFolder.exists()){
			saveFolder.mkdirs();
		}
		// The path is plain concatenation, so savePath must end with a separator: "/x/img/" + "42"
		// gives "/x/img/42_1.jpg". Any old file at that path is deleted first.
		File myCaptureFile = new File(m_SavePath + m_FileName + "_1.jpg");
		if(myCaptureFile.exists()){
			myCaptureFile.delete();
		}
		myCaptureFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(myCaptureFile);
		fos.write(baos.toByteArray());
		try{
			baos.flush();
			baos.close();
			fos.flush();
			fos.close();
		}
		catch(Exception e){
			try{baos.close();}catch(Exception e1){}
			try{fos.close();}catch(Exception e1){}
		}
	}

	public void saveBitmapAsSmallPic(Bitmap bitmap) throws Exception{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Scales unless both sides are already below target, e.g. 270x300 down to 90x100 scales by
		// one third. X and Y scale separately, so the result takes the target's aspect.
		if(width < mSmallWidth && height < mSmallHeight){

		}
		else {
			float scaleX = (float) mSmallWidth / width;
			float scaleY = (float) mSmallHeight / height;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);

			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			// The input bitmap is freed here, so the caller must not use it afterwards.
			bitmap.recycle();
			bitmap = newBitmap;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);

		//不存在则创建
		File saveFolder = new File(m_SavePath);
		if(!saveFolder.exists()){
			saveFolder.mkdirs();
		}
		File myCaptureFile = new File(m_SavePath + m_FileName + "_0.jpg");
		if(myCaptureFile.exists()){
			myCaptureFile.delete();
		}
		myCaptureFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(myCaptureFile);
		fos.write(baos.toByteArray());
		try{
			baos.flush();
			baos.close();
			fos.flush();
			fos.close();
		}
		catch(Exception e){
			try{baos.close();}catch(Exception e1){}
			try{fos.close();}catch(Exception e1){}
		}
	}

	//刷新相册
	public void allRefresh() {
		// Asks the media scanner to rescan the DCIM folder so that new pictures show up in the
		// gallery.
		File sdRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		Uri uri = Uri.fromFile(sdRoot);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(uri);
		sendBroadcast(mediaScanIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat finishes the screen, and the key still reaches the default handling
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
