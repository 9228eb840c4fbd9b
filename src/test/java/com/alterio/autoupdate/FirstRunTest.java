package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * First run with resources bundled in the app (assets/lwts/all.zip). The shipped app bundles none,
 * so this test gives its app one: a package holding only that asset, stored uncompressed as aapt
 * stores a .zip, added to the app's assets. Also the reading of the app's asset texts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void theBundledResourcesAreUnpackedRecordedAndTheGameStarts() throws Exception {
		UpdateCase c = new UpdateCase("version.xml");
		bundle(Files.readAllBytes(Paths.get("stubs/www/update/res/all.zip")));

		c.launch(4000);
		assertTrue(c.phone.screen(), VersionCheckTest.gameShown(c));
		assertEquals("all resources\n", c.read("res/all.txt"));
		assertEquals("2", c.read("config/version8.txt"));
		assertEquals("true", c.read("config/isFirst11.txt"));
		assertEquals("472", c.read("config/unity472.txt"));
	}

	@Test
	public void anUnpackThatFailsOffersARetryThatCompletesIt() throws Exception {
		UpdateCase c = new UpdateCase("version.xml").write("res", "a file where the folder goes");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			stored(out, "config/version.txt", "2".getBytes());
			stored(out, "res/", new byte[0]);
			stored(out, "res/all.txt", "all resources\n".getBytes());
			stored(out, "res/big.bin", new byte[8192]);
		}
		bundle(zip.toByteArray());
		// Room for the unpacked files and the 50 MB margin once, not twice.
		ShadowStatFs.registerStats(c.dir.getParentFile().getParentFile(), 20000, 12803, 12803);

		c.launch(3000);
		assertTrue(c.phone.screen(), c.phone.screen().endsWith(
				"[alertstrMessage] Giải nén thất bại\n  [alertyes] Thử lại\n  [alertno] Hủy"));
		new File(c.dir, "res").delete();
		c.phone.find("alertyes").performClick();
		c.phone.settle(3000);
		assertTrue(c.phone.screen(), VersionCheckTest.gameShown(c));
		assertEquals(8192, new File(c.dir, "res/big.bin").length());
	}

	@Test
	public void anAssetTextIsReadWhole() throws Exception {
		assertEquals("unity472.txt", new AutoUpdate(null, 0, null, null, null)
				.readAssetTxt(RuntimeEnvironment.getApplication(), "UnityVersion.txt"));
	}

	/** Adds the zip to the app's assets as lwts/all.zip. */
	private static void bundle(byte[] zip) throws Exception {
		File apk = File.createTempFile("assets", ".apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			stored(out, "assets/lwts/all.zip", zip);
		}
		android.content.res.AssetManager.class.getMethod("addAssetPath", String.class)
				.invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());
	}

	private static void stored(ZipOutputStream out, String name, byte[] data) throws Exception {
		ZipEntry e = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		e.setCrc(crc.getValue());
		out.putNextEntry(e);
		out.write(data);
	}
}
