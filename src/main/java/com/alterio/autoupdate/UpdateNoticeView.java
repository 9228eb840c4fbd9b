/*
 * Binds the widgets of an update notice panel inside an already inflated view, looked up by
 * resource name. The constructor finds them, wires the notice button to show or hide the panel,
 * and fills in the notice text from the update config and the app's version name. hideNoticeView
 * hides every part at once.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.lovedance.commonlibrary.R;

public class UpdateNoticeView{
	private View view;
	private View viewBg;
	private Context context;
	private ImageView ivGxBtn;  //更新公告、箭头
	private ImageView ivGxArrow;
	private LinearLayout llGxPage;
	private TextView tvGxVersion;
	private TextView tvGxContent;
	
	public UpdateNoticeView(final Context context, View view) {
		this.context = context;
		this.view = view;
		initView();
	}
	
	/**
	 * Must run before hideNoticeView or any click, since it assigns every widget field; the
	 * constructor calls it.
	 */
	public void initView(){
		viewBg =  view.findViewById(ResourceUtil.getId(context, "view_bg"));
		ivGxBtn = (ImageView)view.findViewById(ResourceUtil.getId(context, "iv_gx_notice_btn"));
		ivGxArrow = (ImageView)view.findViewById(ResourceUtil.getId(context, "iv_gx_arrow"));
		llGxPage = (LinearLayout)view.findViewById(ResourceUtil.getId(context, "ll_gx_page"));
		tvGxVersion = (TextView)view.findViewById(ResourceUtil.getId(context, "tv_gx_version"));
		tvGxContent = (TextView)view.findViewById(ResourceUtil.getId(context, "tv_gx_content"));
		
		ivGxBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // isShown is false when the panel or any ancestor is hidden, so each click flips
				 // between shown and hidden.
				 if(llGxPage.isShown()){
					 ivGxArrow.setVisibility(View.INVISIBLE);
					 llGxPage.setVisibility(View.INVISIBLE);
					 viewBg.setBackgroundColor(Color.TRANSPARENT);
				 }else {
					 ivGxArrow.setVisibility(View.VISIBLE);
					 llGxPage.setVisibility(View.VISIBLE);
					 viewBg.setBackgroundResource(R.color.ddl_transparent);
				 }
			}
		});
		
		setPageData();
	}
	
	private void setPageData(){
		String noticeString = AutoUpdate.config.notice;
		if(noticeString != null){
			// Turns the two-character text backslash-n into real line breaks, so "a\nb" shows on
			// two lines.
			noticeString = noticeString.replace("\\n", "\n");
			tvGxContent.setText(noticeString);
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String appVersion = packInfo.versionName;
			tvGxVersion.setText(appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * INVISIBLE keeps each widget's layout space while hiding it.
	 */
	public void hideNoticeView(){
		ivGxBtn.setVisibility(View.INVISIBLE);
		ivGxArrow.setVisibility(View.INVISIBLE);
		llGxPage.setVisibility(View.INVISIBLE);
		viewBg.setBackgroundColor(Color.TRANSPARENT);
		tvGxVersion.setVisibility(View.INVISIBLE);
		tvGxContent.setVisibility(View.INVISIBLE);
	}
}
