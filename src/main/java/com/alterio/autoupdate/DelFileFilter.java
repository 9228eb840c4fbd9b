/*
 * Decides which names in a directory listing match a wildcard pattern. A name must first end with
 * the type suffix. Then the non-empty pieces of the pattern between '*' marks are checked in the
 * way the mode number selects. Only the candidate name is lowercased, so the pieces and the suffix
 * match only if they are given in lowercase.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件过滤器
 */
class DelFileFilter implements FilenameFilter {
	// 该类筛选该类型文件
	String fileType = "";
	String fileName = "";
	// 删除类型
	int delType = 0;

	public DelFileFilter(String fileName, String fileType, int delType) {
		this.fileType = fileType;
		this.delType = delType;
		this.fileName = fileName;
	}

	@Override
	public boolean accept(File dir, String filename) {
		// split drops trailing empty strings, so "a*b*" gives ["a","b"], while a leading '*'
		// leaves "" first; the loops below skip empty pieces.
		String[] namearr = fileName.split("[*]");
		boolean accepted = false;
		if (!isThisTypeFile(filename)) {
			return accepted;
		}
		int j = 0;
		switch (delType) {
		case 1: // 以*开头
			accepted = true;
			int len = namearr.length;
			// Each non-empty piece overwrites accepted, so the last piece decides; for pattern
			// "*up" with type ".zip", "setup.zip" passes because it ends with "up.zip".
			for (j = 0; j < len; j++) {
				if (!"".equals(namearr[j])) {
					accepted = endWithS(filename, namearr[j]);
				}
			}
			break;
		case 2: // 以*结尾
			accepted = true;
			len = namearr.length;
			for (j = 0; j < len; j++) {
				if (!"".equals(namearr[j])) {
					accepted = startWithS(filename, namearr[j]);
				}
			}
			break;
		case 3: // *在中间
		case 4: // 以*开头并以*结尾
		case 7: // 至少2个*,不在开头也不在结尾
			accepted = true;
			len = namearr.length;
			// Every non-empty piece must occur somewhere in the name, with order and position
			// unchecked; the first piece that is missing stops the loop with false.
			for (j = 0; j < len; j++) {
				if (!"".equals(namearr[j])) {
					accepted = contains(filename, namearr[j]);
					if(!accepted){
						break;
					}
					
				}
			}
			break;
		case 5: // 以*开头,不以*结尾
			accepted = false;
			boolean middleFound = false;
			// Pieces before the last must be contained in the name, and the last must end the name
			// just before the suffix; both flags must end up true.
			for (int i = 0; i < namearr.length; i++) {
				if (!"".equals(namearr[i])) {
					if (i != namearr.length - 1 && !"".equals(namearr[i])) {
						middleFound = contains(filename, namearr[i]);
						if (!middleFound) {
							break;
						}
					}
					if (i == namearr.length - 1) {
						accepted = endWithS(filename, namearr[i]);
					}
				}
			}
			if (middleFound == true && accepted == true) {
				accepted = true;
			} else {
				accepted = false;
			}

			break;
		case 6:// 不以*开头,以*结尾
			// The first piece must be a prefix of the name, and each later non-empty piece must be
			// contained in it.
			accepted = startWithS(filename, namearr[0]);
			boolean restFound = false;
			for (int i = 1; i < namearr.length; i++) {
				if (!"".equals(namearr[i])) {
					restFound = contains(filename, namearr[i]);
					if (restFound == false) {
						break;
					}
				}

			}
			if (accepted == true && restFound == true) {
				accepted = true;
			} else {
				accepted = false;
			}
			break;
		}
		return accepted;
	}

	public boolean isThisTypeFile(String filename) { // 判断该文件是否是需要删除的文件类型
		return filename.toLowerCase().endsWith(fileType);
	}

	public boolean contains(String file, String filereal) { // 判断文件名是否包含
		return file.toLowerCase().contains(filereal);
	}

	public boolean startWithS(String file, String filereal) { // 文件开头匹配
		return file.toLowerCase().startsWith(filereal);
	}

	public boolean endWithS(String file, String filereal) { // 文件结尾匹配
		return file.toLowerCase().endsWith(filereal + fileType);
	}
}
