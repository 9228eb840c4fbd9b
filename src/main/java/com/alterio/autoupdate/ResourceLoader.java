/*
 * Runs a list of update tasks in order and turns their status codes into progress text and
 * dialogs. init stores the list, resets the Task counters and sizes the downloads. When mHandler
 * gets 10000037 it totals the bytes still to fetch and either asks the user or starts the work.
 * start launches the first task and a one-second report timer, and completedCallBack then starts
 * each later task once its prerequisite is done. The external handler gets 10000015 when every
 * task is completed and 10000035 once all are stopped or completed. init must run before start or
 * any callback, because allTask is null until then.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.Strings;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Singleton that runs the update tasks one after another and routes their status messages to the
 * progress and error dialogs. State is held in static and instance fields; only the task
 * callbacks, which the tasks' own threads call beside the thread that owns mHandler, are
 * synchronized, since one of them clears the task list the others walk.
 */
public class ResourceLoader {
	/**
	 * isFirstDown is set true only when the user accepts the download in confirmUpdate.
	 */
	public static boolean isFirstDown = false;// 是否第一次下载
	/**
	 * downTaskCount is derived in reComputeSize as (size + 1) / 2: 5 tasks give 3 and 4 give 2.
	 * start() does nothing while it is 0.
	 */
	public static int downTaskCount = 0;// 下载任务个数
	/**
	 * needDownBytes is rebuilt on message 10000037 and shown, formatted, in the confirm dialog.
	 */
	public static long needDownBytes = 0;
	/**
	 * downloadSpeed is shown per second on message 10000038; nothing in this class sets it.
	 */
	public static long downloadSpeed = 0;
	/**
	 * The instance is created on the first getInstance call, together with the shared alertDialog.
	 */
	private static ResourceLoader instance = null;
	private Vector<Task> allTask;
	private Handler externalHandler;

	/**
	 * nowTask is the last task passed to start(Task). Progress messages 10000024 and 10000038 read
	 * it, and so does the timer.
	 */
	private Task nowTask = null;// 当前任务
	/**
	 * Only one timer is kept. Message 10000039 cancels the old one before making a new one, and
	 * completion and stop cancel it too.
	 */
	private Timer timer = null;
	/**
	 * needConfirm is read only on 10000037, where it decides whether confirmUpdate opens when
	 * bytes remain.
	 */
	private boolean needConfirm = true;
	/**
	 * The retry and network dialogs share alertDialog. confirmUpdate builds its own dialog
	 * instead.
	 */
	private static AlertDialog alertDialog = null;
	/**
	 * AutoUpdate.activity must be set before the first call, because the dialog and its title
	 * ("ddl_app_name", looked up by name) are built from it.
	 */
	public static ResourceLoader getInstance() {
		if (null == instance) {
			instance = new ResourceLoader();
			
			alertDialog = new AlertDialog(AutoUpdate.activity);
			alertDialog.initDialog();
			alertDialog.setTitle(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_app_name")));
		}
		
		return instance;
	}
	
	/**
	 * Returns null before the first getInstance call.
	 */
	public static AlertDialog getDialog(){
		return alertDialog;
	}

	public void init() {
		allTask = new Vector<Task>();
	}

	/**
	 * The caller's Vector is kept by reference, not copied. A null list becomes an empty one so
	 * size() works. nowTaskIndex is set to -1 so that the first increment in start(Task) gives 0.
	 * The handler passed in receives 10000015, 10000035 and the forwarded 10000036.
	 */
	public void init(Vector<Task> task, Handler handler) {
		allTask = task;

		if (task == null) {
			init();
		}

		Task.allTaskCount = allTask.size();
		Task.nowTaskIndex = -1;
		externalHandler = handler;

		reComputeSize();
	}

	public void setNeedConfirm(boolean needConfirm) {
		this.needConfirm = needConfirm;
	}

	/**
	 * An empty or null list returns early, so downTaskCount keeps its old value. Otherwise each
	 * DownloadTask computes its total size.
	 */
	private void reComputeSize() {
		if (null == allTask) {
			return;
		}
		if (allTask.size() == 0) {
			return;
		}
		downTaskCount = (allTask.size()+1)/2;
		for (int i = 0; i < allTask.size(); i++) {
			Task task = allTask.get(i);
			if (task instanceof DownloadTask) {
				((DownloadTask) task).computeTotalSize();
			}
		}
	}

	/**
	 * Builds a fresh dialog showing needDownBytes. Yes marks the first download, starts the tasks
	 * and shows progress. No ends the whole process with System.exit(0).
	 */
	public void confirmUpdate() {
		final AlertDialog alertDialog = new AlertDialog(AutoUpdate.activity);
		alertDialog.initDialog();
		alertDialog.setMessage(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_new_res_why"), Strings.getUnitFileSize(needDownBytes)));
		Button buttonYes = alertDialog.getButtonYes();
		buttonYes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_confirm")));
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.myDialogCancel();
				ResourceLoader.isFirstDown = true;
				Log.i("Unity", "==start()444444444444444444");
				ResourceLoader.this.start();
				AutoUpdate.dialog.showProcess();
			}
		});

		Button buttonNo = alertDialog.getButtonNo();
		buttonNo.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.myDialogCancel();
				System.exit(0);
			}
		});

		alertDialog.myDialogShow();
	}

	/**
	 * Walks the list in order, and the first task that is neither started nor completed ends the
	 * walk. That task starts if it has no prerequisite (needTaskId < 0) or if its prerequisite is
	 * completed; otherwise nothing starts. So each call starts at most one task.
	 */
	public synchronized void completedCallBack(Task task) {
		Log.i("Unity", "==ResourceLoader:completedCallBack--0000"+task.taskType);
		Iterator<Task> it = allTask.iterator();

		int completedTaskCount = 0;
		while (it.hasNext()) {
			Task tmp = it.next();
			// completedCheck
			if (tmp.started == false && tmp.completed == false) {
				if (tmp.needTaskId >= 0) {
					Task needTask = getTask(tmp.needTaskId);
					if (needTask.completed == true) {
						Log.i("Unity", "==ResourceLoader:completedCallBack---11111");
						start(tmp);
					}
				} else {
					Log.i("Unity", "==ResourceLoader:completedCallBack---22222"+tmp.taskType);
					start(tmp);
				}
				break;
			}

			if (tmp.completed)
				completedTaskCount++;
		}

		// The count covers only the tasks before the first pending one. With A completed and B
		// pending the count is 1 against a size of 2, so nothing is sent. The message goes out
		// only when every task is completed.
		if (completedTaskCount == allTask.size()) {
			externalHandler.sendEmptyMessage(10000015);
			if (timer != null) {
				timer.cancel();
			}
		}
	}
	
	/**
	 * nowTask and nowTaskIndex move on even for a task already started or completed, but only a
	 * fresh task has start() called. The label update is posted to mHandler, whose messages run on
	 * the looper of the thread that constructed this object, since the Handler was made with the
	 * no-argument constructor.
	 */
	private void start(Task task) {
		nowTask = task;
		Task.nowTaskIndex++;
		if (!task.started && !task.completed) {
			task.started = true;
			task.start();
		}
		
		Message msg = new Message();
		msg.what = 10000033;
		msg.obj=task;
		mHandler.sendMessage(msg);

	}
	
	/**
	 * Starts only the first task in the list, and completedCallBack starts the rest. It then posts
	 * 10000039 to start the progress timer.
	 */
	public void start() {
		if(downTaskCount == 0)return;
		Log.d("Unity", "====Event : GXKS");
		Iterator<Task> it = allTask.iterator();
		while (it.hasNext()) {
			Task task = it.next();
			Log.i("Unity", "==ResourceLoader:completedCallBack---3333");
			start(task);

			break;
		}
		mHandler.sendEmptyMessage(10000039);
	}

	/**
	 * Every status code from the tasks and from this class is dispatched here, on the handler's
	 * thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000013: {
				AutoUpdate.needInstallApk = true;
			}
				break;
			case 10000022:{
				Log.i("Unity", "==文件校验==");
				AutoUpdate.dialog.setTipTextShow();
				break;
			}
			case 10000021:{
				retryMessageBox((Task) msg.obj);
				break;
			}
			// 10000017 hides the tip text before opening the same retry dialog as 10000021.
			case 10000017:{
				AutoUpdate.dialog.setTipTextGone();
				retryMessageBox((Task) msg.obj);
				break;
			}
			// The retry dialog opens only when no network is connected; with a connection this
			// message does nothing.
			case 10000023:
				networkMessageBox((Task) msg.obj);
				break;
			case 10000024:
				AutoUpdate.dialog.setProgress(nowTask.getCurrentProcess());
				break;
			// A DownloadTask shows the download text. Any other task gets a 1-based position
			// label, such as "(3/5)" for the third of five tasks. The label stays empty if the
			// task is not in the list.
			case 10000033:{
				Task task = (Task)msg.obj;
				String numberString = "";
				if(task instanceof DownloadTask){
					AutoUpdate.dialog.showDownText();
				}else{
					for(int i = 0;i<allTask.size();i++){
						Task value = allTask.get(i);
						if(task == value){
							numberString = "("+(i+1)+"/"+Task.allTaskCount+")";
						}
					}
					AutoUpdate.dialog.hideDownText(numberString);
				}
			}
				break;
			// The remaining bytes are total minus already-present bytes, summed over each
			// DownloadTask. When any remain, the loop breaks after the optional confirm, and tasks
			// are started only by its Yes button. With nothing left, the index is reset and the
			// tasks start at once.
			case 10000037:{
				// 统计还需下载的字节数
				needDownBytes = 0;
				for (Task task : allTask) {
					if (task instanceof DownloadTask) {
						DownloadTask downloadTask = (DownloadTask) task;
						needDownBytes += downloadTask.getTotalBytes() - downloadTask.getFileBytes();
					}
				}
				if (needDownBytes > 0) {
					if (needConfirm) {
						confirmUpdate();
					}
					break;
				}
				Log.i("Unity", "==start()3333333333333333333333Task.nowTaskIndex" + Task.nowTaskIndex);
				Task.nowTaskIndex = -1;
				start();
				AutoUpdate.dialog.showProcess();
			}
				break;
			// Shows nowTask's byte counts with its "(i/n)" position, plus the speed per second.
			case 10000038:{
				String numberString = "";
				for(int i = 0;i<allTask.size();i++){
					Task task = allTask.get(i);
					if(nowTask == task){
						numberString = "("+(i+1)+"/"+Task.allTaskCount+")";
					}
				}
				AutoUpdate.dialog.setDownUpdate(nowTask.getDownAndAllBytes() + numberString,Strings.getUnitFileSize(downloadSpeed) + "/s");
			}
			break;
			// The timer runs on its own thread and calls nowTask.update() every 1000 ms, after a
			// first delay of 1000 ms.
			case 10000039:{
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {// 启动之后定时回报
						nowTask.update();
					}
				}, 1000, 1000);
			}
				break;
			case 10000057:
				new Thread(pingUntilOnline).start();
				break;
			case 10000056:
				wifiBrokenMessageBox((Task) msg.obj);
				break;
			case 10000036:
				externalHandler.sendEmptyMessage(10000036);
				break;
			case 10000058:
				noNetMessageBox((Task) msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The label message is posted first. task.retry() then runs on a new thread, off the handler's
	 * thread.
	 */
	public void retry(final Task task){
		Message msg = new Message();
		msg.what = 10000033;
		msg.obj=task;
		mHandler.sendMessage(msg);
		new Thread(new Runnable(){
			@Override
			public void run() {
				task.retry();
			}
			
		}).start();
	}
	
	/**
	 * Walks a copy of the list, so the walk still works if stoppedCallBack clears allTask during
	 * it.
	 */
	public void stop() {
		Iterator<Task> it = new Vector<Task>(allTask).iterator();
		while (it.hasNext()) {
			Task task = it.next();
			task.stop();
		}

		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Counts tasks that are stopped or completed. Only when all of them are does it report
	 * 10000035 and empty the list.
	 */
	synchronized void stoppedCallBack(Task task) {
		Iterator<Task> it = allTask.iterator();
		int completedTaskCount = 0;
		while (it.hasNext()) {
			Task tmp = it.next();
			// completedCheck
			if (tmp.stopped || tmp.completed) {
				completedTaskCount++;
				Log.d("Unity", "stopedCallBack stopCount2:" + tmp.stopped);
			}
		}
		if (completedTaskCount == allTask.size()) {
			externalHandler.sendEmptyMessage(10000035);
			allTask.clear();
		}
	}

	/**
	 * Linear search that returns the first task with the id, or null if none matches.
	 */
	private Task getTask(int taskId) {
		Iterator<Task> it = allTask.iterator();
		while (it.hasNext()) {
			Task task = it.next();
			if (task.taskId == taskId) {
				return task;
			}
		}

		return null;
	}

	/**
	 * Gives true only for an active, connected network. Any exception gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			return (info != null && info.isConnected());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void networkMessageBox(final Task task) {
		if (!isNetworkAvailable(AutoUpdate.activity)) {
			retryMessageBox(task);
		}
	}

	/**
	 * Nothing happens while the shared dialog is null or already showing, so a second error is
	 * dropped while one is open. Retry calls retry(task), and Cancel exits the process.
	 */
	private void retryMessageBox(final Task task) {
		if (null != alertDialog && !alertDialog.isShowing()) {
			alertDialog.setMessage(task.errorText);
			final Button buttonYes = alertDialog.getButtonYes();
			buttonYes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_retry")));
			buttonYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.myDialogCancel();
					Log.i("Unity", "==DDLMessageBox2="+Downloader.downState);
					retry(task);
				}
			});

			Button buttonNo = alertDialog.getButtonNo();
			buttonNo.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
			buttonNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.myDialogCancel();
					System.exit(0);
				}
			});

			alertDialog.myDialogShow();
		}
	}

	/**
	 * Adds the mobile-data hint when on a mobile network. On Yes, mobile data is permitted. With
	 * neither mobile nor Wi-Fi, a toast shows and the dialog stays open. Otherwise Downloader.task
	 * is retried, not the task passed in, unless downState is 10000080.
	 */
	private void wifiBrokenMessageBox(final Task task) {
		if (null != alertDialog && !alertDialog.isShowing()) {
			if (isMobileConnected(AutoUpdate.activity)) {
				alertDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak) + AutoUpdate.activity.getString(R.string.ddl_wifi_broken_mobile) + "！！！");
			} else {
				alertDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak) + "！！！！");
			}
			final Button buttonYes = alertDialog.getButtonYes();
			buttonYes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_confirm")));
			buttonYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isMobileConnected(AutoUpdate.activity)) {
						Downloader.isPermit3G = true;
					} else if (!WifiChangedReceiver.isHasWifi) {
						Toast.makeText(AutoUpdate.activity,AutoUpdate.activity.getString(R.string.ddl_wifi_none),Toast.LENGTH_LONG).show();
						return;
					}
					alertDialog.myDialogCancel();
					if (Downloader.downState != 10000080) {
						new Thread(retryTask).start();
					}
				}
			});

			Button buttonNo = alertDialog.getButtonNo();
			buttonNo.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
			buttonNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.myDialogCancel();
					System.exit(0);
				}
			});

			alertDialog.myDialogShow();
		}
	}

	/**
	 * The message suffix depends on whether Wi-Fi is present. The Yes button follows the same
	 * rules as wifiBrokenMessageBox.
	 */
	private void noNetMessageBox(final Task task) {
		Log.d("Unity", "==showDialog==");
		if (null != alertDialog && !alertDialog.isShowing()) {
			if(WifiChangedReceiver.isHasWifi) {
				alertDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak) + "！");
			} else {
				alertDialog.setMessage(AutoUpdate.activity.getString(R.string.ddl_wifi_weak) + "！！");
			}
			final Button buttonYes = alertDialog.getButtonYes();
			buttonYes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_retry")));
			buttonYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isMobileConnected(AutoUpdate.activity)) {
						Log.i("wjr","==isPermit3G||" + WifiChangedReceiver.isHasWifi);
						Downloader.isPermit3G = true;
					} else {
						Log.i("wjr","==isHasWifi||" + WifiChangedReceiver.isHasWifi);
						if (!WifiChangedReceiver.isHasWifi) {
							Toast.makeText(AutoUpdate.activity,AutoUpdate.activity.getString(R.string.ddl_wifi_none),Toast.LENGTH_LONG).show();
							return;
						}
					}
					alertDialog.myDialogCancel();
					if (Downloader.downState != 10000080) {
						new Thread(retryTask).start();
					}
				}
			});
			Button buttonNo = alertDialog.getButtonNo();
			buttonNo.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,"ddl_cancel")));
			buttonNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.myDialogCancel();
					System.exit(0);
				}
			});
			alertDialog.myDialogShow();
		}
	}

	/**
	 * Retries Downloader.task on the thread that runs it, so callers wrap it in a new Thread.
	 */
	private Runnable retryTask = new Runnable() {
		@Override
		public void run() {
			Downloader.task.retry();
		}
	};

	private Runnable pingUntilOnline = new Runnable() {
		@Override
		public void run() {
			int pingCount = 0;
			// pingCount counts seconds waited: 5 per try, up to 30, so at most 6 tries over about
			// 30 seconds. An interrupted sleep still uses up a try; a ping that answers retries
			// and ends the wait.
			try {// 网络差的时候每5秒ping一次，最多尝试6次
				while (pingCount < 30) {
					pingCount += 5;
					try {
						Thread.sleep(5000);
						if (!Downloader.ping()) {
							continue;
						}
						Log.d("Unity", "==ping通了，网络好了==");
						new Thread(retryTask).start();
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
					return;
				}
				// Reached only when no ping answered, with pingCount at 30 after six tries. It
				// sets downState and posts 10000058 so the no-network dialog opens on the handler
				// thread.
				if (pingCount == 30) {// 已经尝试多次
					Downloader.downState = 10000081;
					Log.d("Unity", "==已经尝试多次,网络太差==");
					mHandler.sendEmptyMessage(10000058);
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
	};

	/**
	 * 检测当前是否3G连接
	 */
	public boolean isMobileConnected(Context context) {
		// Returns false for a null context or a SIM that is not ready. It returns true only when
		// the active network is available and of mobile type.
		if (context != null) {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tel.getSimState() != TelephonyManager.SIM_STATE_READY) {
				return false;
			}
			//使用getSystemService() 通过传入ConnectivityManager.CONNECTIVITY_SERVICE获取ConnectivityManager类
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			//通过ConnectivityManager的getActiveNetworkInfo（）方法拿到：NetworkInfo类
			NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
			//NetworkInfo不为空并且网络可用
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()
					&& mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			}
		}
		return false;
	}
}
