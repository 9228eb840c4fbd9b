/*
 * Drives the tools a real MainActivity offers the game: photo capture and crop through the camera
 * activity, the birthday picker, the amount screen for pay, saving a photo to the gallery, the
 * key-value store and the gray-picture helper. Each test starts the activity the app asks for by
 * hand, feeds it the results a camera, gallery or crop app would return, then checks the files
 * written and the UnitySendMessage lines logged under the Unity tag. Native graphics mode lets
 * pictures be encoded and decoded with their true sizes.
 */
package com.alterio.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.PreferencesUtil;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The shell's tools the game calls on its activity: photo, birthday, amount screen, its key-value
 * store and picture helper. Pictures are decoded for real; no stand-in server is needed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShellToolsTest {

	/**
	 * External storage is marked mounted before setup; savePhoto returns an empty path without it,
	 * as the end of the savePhoto test shows.
	 */
	private static BaseActivity game() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the activity the app asked for, as Android does. */
	private static Activity opened(Activity from) {
		// Takes the next intent the activity started and builds the class named in its component
		// with that same intent, so the new activity sees its extras; a class that cannot be
		// loaded fails the test.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Joins every logged game message, prefix included, one per line, so tests can check order
	 * with endsWith and absence with contains.
	 */
	private static String gameGot() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("UnitySendMessage ")).collect(Collectors.joining("\n"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a camera or crop app writes: a 135x150 picture. */
	private static void picture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(135, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static Bitmap decoded(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Test
	public void aCameraPhotoIsCroppedSavedBigAndSmallAndReported() throws Exception {
		BaseActivity main = game();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registers a camera app for ACTION_IMAGE_CAPTURE so the capture intent the photo activity
		// sends resolves.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		String save = main.getFilesDir() + "/photo/";

		// Type camera, name r7 and the save folder; the saved files below are named from r7.
		main.captureTexture(CameraActivity.CAPTURETYPE_CAMERA, "r7", save);
		Activity photo = opened(main);
		ShadowActivity.IntentForResult capture = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera is told to write to temp.jpg at the root of external storage, and that same
		// file is later handed to the crop step.
		File shot = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		assertEquals(Uri.fromFile(shot), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// Writes the 135x150 shot where the camera was told to, then returns OK with a null data
		// intent, so the app must take the picture from the file it named.
		picture(shot);
		shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(shot), crop.intent.getData());
		assertEquals(9, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(10, crop.intent.getIntExtra("aspectY", 0));

		// The crop result goes to the path in the crop intent's output extra, and the returned
		// intent is empty.
		picture(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// From the 135x150 crop the app saves r7_1 at 270x300 and r7_0 at 90x100, matching the
		// 9:10 aspect; then the game gets OnCaptureTextureResult with r7 and the photo activity
		// finishes.
		Bitmap big = decoded(new File(save + "r7_1.jpg"));
		assertEquals(270, big.getWidth());
		assertEquals(300, big.getHeight());
		Bitmap small = decoded(new File(save + "r7_0.jpg"));
		assertEquals(90, small.getWidth());
		assertEquals(100, small.getHeight());
		assertTrue(gameGot().contains("UnitySendMessage PT_ThirdNoticer.OnGetMessageSuc "
				+ "{\"callbackName\":\"OnCaptureTextureResult\",\"messageContent\":\"r7\"}"));
		assertTrue(photo.isFinishing());
	}

	@Test
	public void aGalleryPickCroppedSquareAndCancelledTellsTheGameNothing() throws Exception {
		BaseActivity main = game();
		String save = main.getFilesDir() + "/photo/";
		// The extra numbers change the crop request: here it carries aspectX 1 and outputX 200, as
		// checked below.
		main.captureTexture(CameraActivity.CAPTURETYPE_PHOTO, "r8", save, 200, 200, 50, 50);
		Activity photo = opened(main);
		ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		Uri chosen = Uri.parse("content://media/external/images/media/5");
		shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		ShadowActivity.IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(chosen, crop.intent.getData());
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(200, crop.intent.getIntExtra("outputX", 0));

		// Cancelling the crop finishes the activity with no picture saved and nothing sent to the
		// game.
		shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());
		assertFalse(new File(save + "r8_1.jpg").exists());
		assertFalse(gameGot().contains("OnCaptureTextureResult"));
	}

	@Test
	public void aCropThatCannotBeReadTellsTheGameNothing() throws Exception {
		BaseActivity main = game();
		String save = main.getFilesDir() + "/photo/";
		main.captureTexture(CameraActivity.CAPTURETYPE_PHOTO, "r9", save);
		Activity photo = opened(main);
		ShadowActivity.IntentForResult pick = shadowOf(photo).getNextStartedActivityForResult();
		shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		ShadowActivity.IntentForResult crop = shadowOf(photo).getNextStartedActivityForResult();

		// Three bytes that are not a picture are written where the crop should be; the app saves
		// nothing and tells the game nothing, but still finishes.
		Files.write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath(), new byte[] {1, 2, 3});
		shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(photo.isFinishing());
		assertFalse(new File(save + "r9_1.jpg").exists());
		assertFalse(gameGot().contains("OnCaptureTextureResult"));
	}

	/** The device's media store, as far as the app uses it: it keeps what is inserted. */
	public static class MediaStoreApp extends ContentProvider {
		/**
		 * Every insert is kept here for the whole JVM, so the test clears it first; insert answers
		 * with the list size as id, 1 for the first.
		 */
		static final List<ContentValues> inserted = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			return ContentUris.withAppendedId(uri, inserted.size());
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void savePhotoPutsItInTheCameraFolderAndToastsTheLastText() throws Exception {
		MediaStoreApp.inserted.clear();
		Robolectric.setupContentProvider(MediaStoreApp.class, MediaStore.AUTHORITY);
		BaseActivity main = game();
		// Sets the text the save toast reuses: after savePhoto exactly one more toast appears,
		// with this same text.
		main.showToast("Đã lưu ảnh");
		idle();
		assertEquals("Đã lưu ảnh", ShadowToast.getTextOfLatestToast());

		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		folder.mkdirs();
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
		int toasts = ShadowToast.shownToastCount();
		// Saves into DCIM/Camera on external storage and returns the file's absolute path; the
		// media store gets that path and the image/jpeg type.
		String path = main.savePhoto(jpeg, "au_1.jpg");
		idle();
		assertEquals(new File(folder, "au_1.jpg").getAbsolutePath(), path);
		assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Đã lưu ảnh", ShadowToast.getTextOfLatestToast());
		assertEquals(path, MediaStoreApp.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/jpeg", MediaStoreApp.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));

		// With the card unmounted savePhoto returns an empty path and inserts nothing, so the
		// media store still holds one row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("no card, nothing saved", "", main.savePhoto(jpeg, "au_2.jpg"));
		assertEquals(1, MediaStoreApp.inserted.size());
	}

	/**
	 * Reads the date shown in tv0 before pressing the button, so the result is what the picker
	 * showed; either button must finish the picker.
	 */
	private static String birthday(Activity picker, String button) {
		String shown = ((TextView) picker.findViewById(picker.getResources()
				.getIdentifier("tv0", "id", picker.getPackageName()))).getText().toString();
		picker.findViewById(picker.getResources().getIdentifier(button, "id", picker.getPackageName())).performClick();
		assertTrue(picker.isFinishing());
		return shown;
	}

	@Test
	public void birthdayIsPickedAndSentToTheGameDayMonthYear() throws Exception {
		BaseActivity main = game();
		// With no date kept, the picker opens at 90-01-01 and confirming sends day 1, month 1 and
		// year 1990, in that order, under the Create callback names.
		main.showBirthdaySet();
		assertEquals("90-01-01", birthday(opened(main), "bt0"));
		assertTrue(gameGot().endsWith(
				"{\"callbackName\":\"GetCreateAndroidMsgDay\",\"messageContent\":\"1\"}\n"
				+ "UnitySendMessage PT_ThirdNoticer.OnGetMessageSuc {\"callbackName\":\"GetCreateAndroidMsgMonth\",\"messageContent\":\"1\"}\n"
				+ "UnitySendMessage PT_ThirdNoticer.OnGetMessageSuc {\"callbackName\":\"GetCreateAndroidMsgYear\",\"messageContent\":\"1990\"}"));

		// A yyyy-MM-dd date opens the picker at it; confirming sends 20, 7 and 1995 under the
		// names without Create, with day and month unpadded.
		main.changeBirthdaySet("1995-07-20");
		assertEquals("95-07-20", birthday(opened(main), "bt0"));
		assertTrue(gameGot().endsWith(
				"{\"callbackName\":\"GetAndroidMsgDay\",\"messageContent\":\"20\"}\n"
				+ "UnitySendMessage PT_ThirdNoticer.OnGetMessageSuc {\"callbackName\":\"GetAndroidMsgMonth\",\"messageContent\":\"7\"}\n"
				+ "UnitySendMessage PT_ThirdNoticer.OnGetMessageSuc {\"callbackName\":\"GetAndroidMsgYear\",\"messageContent\":\"1995\"}"));

		// Pressing bt1 closes the picker without sending anything, while the last picked date is
		// shown again.
		String sent = gameGot();
		main.showBirthdaySet();
		assertEquals("the last pick is kept", "95-07-20", birthday(opened(main), "bt1"));
		assertEquals(sent, gameGot());
	}

	@Test
	public void theAmountScreenOfAnSdkWithoutItsOwnPayUi() throws Exception {
		BaseActivity main = game();
		// SDKInterfaceImpl marks its pay HasNoPayFaceUI; an SDK without the mark gets this screen.
		ReflectionHelpers.setStaticField(SDKManager.class, "hasPayFace", true);
		try {
			// The activity this call starts is only there after idle runs what it posted to the
			// main looper.
			SDKManager.SendUnityMessage(2);
			idle();
			Activity pay = opened(main);
			assertTrue(pay instanceof PayFace);
			EditText amount = pay.findViewById(pay.getResources().getIdentifier(
					"activity_pay_edittext", "id", pay.getPackageName()));
			TextView label = pay.findViewById(pay.getResources().getIdentifier(
					"activity_text", "id", pay.getPackageName()));
			View confirm = pay.findViewById(pay.getResources().getIdentifier(
					"confirmuinpay", "id", pay.getPackageName()));

			// The thirty button fills in 30, and the label follows the text at 100 Xu per unit: 30
			// gives 3000Xu, 12 gives 1200Xu.
			pay.findViewById(pay.getResources().getIdentifier("activity_pay_thirtyButton", "id",
					pay.getPackageName())).performClick();
			assertEquals("30", amount.getText().toString());
			assertEquals("3000Xu", label.getText().toString());
			amount.setText("12");
			assertEquals("1200Xu", label.getText().toString());

			// An empty amount hides the label, and confirming only shows the empty-amount toast:
			// no new dialog opens.
			amount.setText("");
			assertEquals(View.GONE, label.getVisibility());
			Dialog before = ShadowDialog.getLatestDialog();
			confirm.performClick();
			assertEquals("金额输入不能为空", ShadowToast.getTextOfLatestToast());
			assertEquals(before, ShadowDialog.getLatestDialog());

			// A valid amount confirmed opens a dialog whose list, found by the listview id, has
			// products.
			amount.setText("50");
			confirm.performClick();
			Dialog products = ShadowDialog.getLatestDialog();
			assertTrue("pay shows the product list", products.isShowing());
			assertTrue(((ListView) products.findViewById(main.getResources().getIdentifier(
					"listview", "id", main.getPackageName()))).getCount() > 0);
		} finally {
			ReflectionHelpers.setStaticField(SDKManager.class, "hasPayFace", false);
		}
	}

	@Test
	public void theGamesKeyValueStoreAndGrayPictures() throws Exception {
		BaseActivity main = game();
		// Saved values land in the game_config preferences; a key never saved reads as an empty
		// string.
		PreferencesUtil.save("musicVolume", "0.8");
		idle();
		assertEquals("0.8", PreferencesUtil.get("musicVolume"));
		assertEquals("0.8", main.getSharedPreferences("game_config", 0).getString("musicVolume", ""));
		assertEquals("", PreferencesUtil.get("never"));

		int id = main.getResources().getIdentifier("yi", "drawable", main.getPackageName());
		// The yi drawable's first pixel has red unlike blue, so equal channels after grayImage
		// prove a change.
		int before = BitmapFactory.decodeResource(main.getResources(), id).getPixel(0, 0);
		assertNotEquals(Color.red(before), Color.blue(before));
		Bitmap gray = BitmapUtils.grayImage(id);
		int after = gray.getPixel(0, 0);
		assertEquals(Color.red(after), Color.green(after));
		assertEquals(Color.green(after), Color.blue(after));
	}
}
