/*
 * Paged horizontal scroller: each child of its single child ViewGroup is a page. After every
 * measure it records each page's left x offset in pointList. On finger up, a drag longer than a
 * quarter of the view's width snaps to the previous or next page, and a shorter one snaps back to
 * the current page. nextPage, prePage and gotoPage scroll by the same recorded offsets and track
 * currentPage.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class MyHorizontalScrollView extends HorizontalScrollView {

	private int subChildCount = 0; // 第一个子View的children的个数
	private ViewGroup firstChild = null; // 第一个子View
	private int downX = 0; // 用于记录手指触摸屏幕的X轴坐标
	private int currentPage = 0; // 当前的页数
	private ArrayList<Integer> pointList = new ArrayList<Integer>(); // 用于记录每个子View的起始坐标的List
	/**
	 * Width of the first page, used as the page stride for a last page that has no position yet.
	 */
	private int width = 0;

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// 设置是否显示滚动条
		this.setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// onMeasure执行之后，记录下指定页的坐标点
		receiveChildInfo();
	}

	// 接收firstChild的信息，将每页的坐标点记录到pointList中
	public void receiveChildInfo() {
		// Rebuilt from scratch on every measure so offsets follow layout changes.
		pointList.clear();
		firstChild = (ViewGroup) this.getChildAt(0);
		if (firstChild != null) {
			if(firstChild.getChildAt(0)!=null)
			{
				width = firstChild.getChildAt(0).getWidth();
			}
			subChildCount = firstChild.getChildCount();
			for (int i = 0; i < subChildCount; i++) {
				// Only the last page falls back to a computed offset: pages 720 wide with three
				// pages put the last at 1440.
				if (firstChild.getChildAt(i).getLeft() <= 0 && i == subChildCount - 1) {
					pointList.add(width * i);
					break;
				}
				pointList.add(firstChild.getChildAt(i).getLeft());
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A child that takes the down event keeps it from onTouchEvent, so the start is noted here.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 触摸屏幕时，纪录坐标
			downX = (int) ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 当手指离开屏幕的时候判断是否要滚动到指定页
			if (Math.abs(ev.getX() - downX) > this.getWidth() / 4) {
				if (ev.getX() - downX > 0) {
					this.smoothScrollToPrePage();
				} else {
					this.smoothScrollToNextPage();
				}
			} else {
				this.smoothScrollToCurrent();
			}
			return true;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 滚动到当前页
	private void smoothScrollToCurrent() {
		this.smoothScrollTo(pointList.get(currentPage).intValue(), 0);
	}

	// 滚动到下一页
	private void smoothScrollToNextPage() {
		// At the last page nothing scrolls and currentPage stays put.
		if (currentPage < subChildCount - 1) {
			this.currentPage++;
			this.smoothScrollTo(pointList.get(currentPage).intValue(), 0);
		}
	}

	// 滚动到上一页
	private void smoothScrollToPrePage() {
		if (currentPage > 0) {
			this.currentPage--;
			this.smoothScrollTo(pointList.get(currentPage).intValue(), 0);
		}
	}

	/**
	 * 滚动到下一页
	 */
	public void nextPage() {
		this.smoothScrollToNextPage();
	}

	/**
	 * 滚动到上一页
	 */
	public void prePage() {
		this.smoothScrollToPrePage();
	}

	/**
	 * 滚动到指定页
	 * @param page
	 * 			指定页的页码，从0开始
	 * @return
	 * 		是否成功滚动到指定页
	 */
	public boolean gotoPage(int page) {
		Log.d("test","==page:"+page+"||pointList.size:"+pointList.size()+"subChildCount:"+subChildCount);
		
		// Bounded by the recorded offsets, not by subChildCount.
		if (page >= 0 && page < pointList.size()) {
			this.smoothScrollTo(pointList.get(page).intValue(), 0);
			this.currentPage = page;
			return true;
		}
		return false;
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
}
