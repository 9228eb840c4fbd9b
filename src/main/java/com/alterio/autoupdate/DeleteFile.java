/*
 * Deletes files from disk: one path, a whole directory tree, or every file in one directory whose
 * name matches a '*' pattern. Each method reports whether the deletions went through. A pattern
 * path is classified into a mode from 1 to 7 and passed to DelFileFilter to list the matching
 * names.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.File;

public class DeleteFile {
	/**
	 * 删除带通配符的文件
	 * 
	 * @param fileName
	 */
	public static boolean deleteFileWithSign(String fileName) {
		if (fileName == null || "".equals(fileName)) {
			return false;
		}
		// Splits the path: for "/sdcard/res/a*b.zip" the directory is "/sdcard/res/", the name
		// "a*b" and the type ".zip"; with no dot after the last '/', the type is empty.
		int index = fileName.lastIndexOf("/");
		int last = fileName.lastIndexOf(".");
		if (last <= index) {
			last = fileName.length();
		}
		String name = fileName.substring(index + 1, last);
		String fileType = fileName.substring(last, fileName.length());
		String directory = fileName.substring(0, index + 1);
		File myDirectory = new File(directory);
		if (myDirectory.exists() && myDirectory.isDirectory()) {
			int indexStar = name.indexOf("*");
			int indexEndStar = name.lastIndexOf("*");
			int count = name.length();
			int containSign = 0;
			for (int i = 0; i < count; i++) {
				if ('*' == name.charAt(i)) {
					containSign++;
				}
			}
			int sType = 0;
			// A name without '*' is deleted as a single plain file.
			if (containSign == 0) {
				return deleteFile(fileName);

			} else {
				// The mode comes from the star count and position: one star at the start gives 1,
				// at the end 2, elsewhere 3; two or more at start and end give 4, start only 5,
				// end only 6, neither 7; "a*b" gives 3.
				if (containSign == 1) {
					if (indexStar == 0) {
						sType = 1;
					} else {
						if (count - 1 == indexStar) {
							sType = 2;
						} else {
							sType = 3;
						}
					}
				} else {
					if (indexStar == 0 && count - 1 == indexEndStar) {
						sType = 4;
					} else if (indexStar == 0 && count - 1 != indexEndStar) {
						sType = 5;
					} else if (indexStar != 0 && count - 1 == indexEndStar) {
						sType = 6;
					} else {
						sType = 7;
					}
				}
				String deleteFileName[] = myDirectory.list(new DelFileFilter(
						name, fileType, sType));
				// Starts false, so an empty match list returns false; a match that is not a
				// regular file, or fails to delete, stops the loop with false.
				boolean tag = false;
				for (int i = 0; i < deleteFileName.length; i++) {
					File file = new File(directory + deleteFileName[i]);
					if (file.exists() && file.isFile()) {
						tag = deleteFile(file.getAbsolutePath());
						if (!tag) {
							break;
						}
					} else {
						tag = false;
						break;
					}
				}
				return tag;
			}
		}
		return false;
	}

	/**
	 * 删除单个文件
	 * 
	 * @param fileName
	 * 
	 * @return 单个文件删除成功返回true，否则返回false
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		if (file.isFile() && file.exists()) {
			Log.d("Unity111", "------file.getAbsolutePath()=="+file.getAbsolutePath() );
			Log.d("Unity111", "------fileName=="+fileName );
			file.delete();
			return true;
		}
		return false;
	}

	public static boolean deleteDir(String dir) {
		boolean flag = false;
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}

		File dirFile = new File(dir);
		if (!dirFile.isDirectory() || !dirFile.exists()) {
			return flag;
		}
		// Children go first, recursing into subdirectories, because a directory must be empty to
		// be removed; after the first failure the loop stops, and the later delete of this
		// non-empty directory fails, giving false.
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			} else if (files[i].isDirectory()) {
				flag = deleteDir(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			} else {
				// An entry that is neither a file nor a directory returns false at once and leaves
				// this directory in place.
				return false;
			}
		}
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
}
