package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
 * stores a .zip, added to the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void theBundledResourcesAreUnpackedRecordedAndTheGameStarts() throws Exception {
		UpdateCase c = new UpdateCase("version.xml");
		byte[] zip = Files.readAllBytes(Paths.get("stubs/www/update/res/all.zip"));
		File apk = File.createTempFile("assets", ".apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			ZipEntry e = new ZipEntry("assets/lwts/all.zip");
			CRC32 crc = new CRC32();
			crc.update(zip);
			e.setMethod(ZipEntry.STORED);
			e.setSize(zip.length);
			e.setCrc(crc.getValue());
			out.putNextEntry(e);
			out.write(zip);
		}
		android.content.res.AssetManager.class.getMethod("addAssetPath", String.class)
				.invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());

		c.launch(4000);
		assertTrue(c.phone.screen(), VersionCheckTest.gameShown(c));
		assertEquals("all resources\n", c.read("res/all.txt"));
		assertEquals("2", c.read("config/version8.txt"));
		assertEquals("true", c.read("config/isFirst11.txt"));
		assertEquals("472", c.read("config/unity472.txt"));
	}
}
