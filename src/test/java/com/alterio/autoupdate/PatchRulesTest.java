/*
 * Runs update cases through confirmed, which launches, accepts the first dialog and waits. It then
 * checks the stored version and which patch files exist, and that a download is refused when
 * storage is full.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Which packages a version fetches, and the free-space check before the first download. */
@RunWith(RobolectricTestRunner.class)
public class PatchRulesTest {

	private static UpdateCase confirmed(UpdateCase c) throws Exception {
		c.launch(3000).phone.find("alertyes").performClick();
		c.phone.settle(2000);
		return c;
	}

	@Test
	public void aClientAtVersionNFetchesThePatchesAfterN() throws Exception {
		// Starting at version 1 with patches up to 3, patch 1 is skipped and patches 2 and 3 are
		// applied, leaving version 3.
		UpdateCase c = confirmed(new UpdateCase("cases/patches.xml").write("config/version8.txt", "1"));
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("3", c.read("config/version8.txt"));
		assertFalse(new File(c.dir, "res/patch1.txt").exists());
		assertEquals("patch 2\n", c.read("res/patch2.txt"));
		assertEquals("patch 3\n", c.read("res/patch3.txt"));
	}

	@Test
	public void belowAllresverTheWholePackageReplacesThePatches() throws Exception {
		// No version is written first, so the whole package's content arrives and the version ends
		// at 2.
		UpdateCase c = confirmed(new UpdateCase("cases/allres.xml"));
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("2", c.read("config/version8.txt"));
		assertEquals("all resources\n", c.read("res/all.txt"));
	}

	@Test
	public void aBasePackageInstallTakesTheBasePatches() throws Exception {
		UpdateCase c = confirmed(new UpdateCase("cases/base.xml").write("config/version8.txt", "1")
				.write("config/AppState.txt", "RES_PACKAGE_TYPE=BASE\n").write("config/unity472.txt", "472"));
		assertTrue(VersionCheckTest.gameShown(c));
		assertEquals("2", c.read("config/version8.txt"));
		assertEquals("base 2\n", c.read("res/base2.txt"));
		assertFalse(new File(c.dir, "res/patch2.txt").exists());
	}

	@Test
	public void withoutRoomForTheDownloadItIsRefused() throws Exception {
		UpdateCase c = new UpdateCase("cases/patches.xml");
		// Registering zero free blocks on the storage root makes the 2 KB download too big, so the
		// version stays 0.
		ShadowStatFs.registerStats(c.dir.getParentFile().getParentFile(), 1000, 0, 0);
		confirmed(c);
		assertTrue(c.phone.screen(), c.phone.screen().endsWith(
				"[alertstrMessage] Bộ nhớ không đủ, cần thêm 2 KB\n  [alertyes] Thử lại\n  [alertno] Hủy"));
		assertEquals("0", c.read("config/version8.txt"));
	}
}
