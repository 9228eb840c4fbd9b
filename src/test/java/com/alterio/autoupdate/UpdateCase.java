package com.alterio.autoupdate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import standin.Phone;

/**
 * Test plumbing for the update jobs: a phone whose app reads one case of stubs/www/update (through
 * the app's own override file config/urlxml.txt), files in the app's resource folder, and the
 * update state the code keeps in statics for the life of the process, made fresh for each test.
 */
public final class UpdateCase {

	public final Phone phone;
	/** The app's resource folder, SD + dirbase. */
	public final File dir;

	public UpdateCase(String caseXml) throws Exception {
		fresh();
		phone = new Phone();
		File sd = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		dir = new File(sd, "xuanqu/lwts");
		write("config/urlxml.txt", "http://127.0.0.1:8780/update/" + caseXml);
		RuntimeEnvironment.getApplication().getSharedPreferences("patch_config", 0).edit()
				.putString("resPath", sd.getPath()).commit();
	}

	public UpdateCase launch(long ms) throws Exception {
		phone.launch().settle(ms);
		return this;
	}

	UpdateCase write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	String read(String path) throws Exception {
		File f = new File(dir, path);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** Runs the main looper for ms without taking the activities the app starts. */
	static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** What the game received, "Object.Method message" each. */
	static List<String> game() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith("UnitySendMessage ")) {
				out.add(item.msg.substring("UnitySendMessage ".length()).trim());
			}
		}
		return out;
	}

	private static void fresh() throws Exception {
		set(AutoUpdate.class, "resPath", null);
		AutoUpdate.dialog = null;
		AutoUpdate.needInstallApk = false;
		AutoUpdate.extpackageDownloading = false;
		ResourceLoader loader = (ResourceLoader) get(ResourceLoader.class, null, "instance");
		if (loader != null) {
			// The last test's progress timer may still tick (a refused download keeps it, and so does
			// a download that ends before it starts): stop it after any tick under way, then drop
			// what it posted, so that no progress of the old loader reaches this test's null dialog.
			Timer timer = (Timer) get(ResourceLoader.class, loader, "timer");
			if (timer != null) {
				CountDownLatch stopped = new CountDownLatch(1);
				try {
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							stopped.countDown();
						}
					}, 0);
					stopped.await();
				} catch (IllegalStateException alreadyStopped) {
				}
			}
			loader.mHandler.removeCallbacksAndMessages(null);
		}
		set(ResourceLoader.class, "instance", null);
		ResourceLoader.isFirstDown = false;
		set(Downloader.class, "downTaskId", 0);
		Downloader.task = null;
		set(AppStateSaved.class, "instance", null);
		set(AppStateSaved.class, "path", null);
		set(AppStateSaved.class, "kvs", new HashMap<String, String>());
	}

	private static Object get(Class<?> type, Object of, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
