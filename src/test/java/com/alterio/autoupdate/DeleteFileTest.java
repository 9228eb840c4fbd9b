/*
 * Exercises DeleteFile.deleteFileWithSign on real files in a temporary folder, with one wildcard
 * case and one plain path.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Deleting files by a name with wildcards, as the update clears its downloaded packages. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTrailingStarDeletesTheNamesStartingWithThePrefix() throws Exception {
		File dir = tmp.newFolder("config");
		for (String name : new String[] {"patch1.zip", "patch2.zip", "all.zip"}) {
			new File(dir, name).createNewFile();
		}
		// The pattern patch*.zip matches patch1.zip and patch2.zip but not all.zip, which is the
		// only name left.
		assertTrue(DeleteFile.deleteFileWithSign(dir.getPath() + "/patch*.zip"));
		assertEquals(Arrays.asList("all.zip"), Arrays.asList(dir.list()));
	}

	@Test
	public void aNameWithoutAnExtensionInADottedFolderIsDeleted() throws Exception {
		// The folder name holds a dot while the file has none, so the last dot in a path need not
		// mark an extension.
		File file = new File(tmp.newFolder("v1.0"), "notes");
		file.createNewFile();
		assertTrue(DeleteFile.deleteFileWithSign(file.getPath()));
		assertFalse(file.exists());
	}
}
