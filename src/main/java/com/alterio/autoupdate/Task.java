package com.alterio.autoupdate;

import android.os.Handler;
import android.os.Message;

/**
 * Base for download and unzip tasks. Progress fields are read and written through synchronized
 * accessors so other threads see whole values.
 */
public abstract class Task {
	public static int nowTaskIndex = -1; 
	public static int allTaskCount = 0;
	protected int taskId;
	protected boolean started;
	protected boolean completed;
	protected boolean stopped;
	protected String errorText;
	protected String tipText;
	protected byte taskType;
	protected Handler mHandler = null;
	private volatile int currentProcess;
	protected int needTaskId = -1;			//任务需要等待的一个异步任务, 只能写一个
	
	public final byte TASK_TYPE_DOWNLOAD  = 1;
	public final byte TASK_TYPE_UNZIP  = 2;
	
	private volatile String downAndAllBytes = "";
	
	/**
	 * The handler is taken from ResourceLoader when the task is built, so that handler must exist
	 * before any task is created.
	 */
	public Task(int taskId){
		this.taskId = taskId;
		this.mHandler = ResourceLoader.getInstance().mHandler;
	}
	
	public boolean isCancelled(){
		return false;
	}
	
	public void start(){
		started = true;
	}
	
	public void stop(){
		stopped = true;
		ResourceLoader.getInstance().stoppedCallBack(this);
	}
	
	public abstract void update();
	public abstract void doing();
	
	public void retry(){
	}
	
	/**
	 * Clears started before telling the loader, so the loader sees a finished task. Both happen
	 * under the loader's lock, so its stop count cannot see the task finished, and send its
	 * message, before the loader's finish message for it.
	 */
	public void completedCallBack(){
		ResourceLoader loader = ResourceLoader.getInstance();
		synchronized (loader) {
			completed = true;
			started = false;
			loader.completedCallBack(this);
		}
	}
	
	/**
	 * Posts the error code as the message kind, with this task attached, to the loader's handler.
	 */
	public void errorCallBack(int errorCode){
		Message msg = new Message();
		msg.what = errorCode;
		msg.obj = this;
		mHandler.sendMessage(msg);  
	}

	public synchronized int getCurrentProcess() {
		return currentProcess;
	}

	public synchronized void setCurrentProcess(int currentProcess) {
		this.currentProcess = currentProcess;
	}
	
	public synchronized String getDownAndAllBytes() {
		return downAndAllBytes;
	}

	public synchronized void setDownAndAllBytes(String downAndAllBytes) {
		this.downAndAllBytes = downAndAllBytes;
	}

}
