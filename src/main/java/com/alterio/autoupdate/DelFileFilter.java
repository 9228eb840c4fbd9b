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
		// Split on a literal star. A leading star gives an empty first piece, which the loops
		// skip, and trailing empty pieces are dropped: "*log*" gives ["", "log"].
		String[] namearr = fileName.split("[*]");
		boolean isExsits = false;
		// Names whose lowercased form does not end with the extension are rejected before any
		// piece is checked.
		if (!isThisTypeFile(filename)) {
			return isExsits;
		}
		int j = 0;
		switch (delType) {
		case 1: // 以*开头
			isExsits = true;
			int len = namearr.length;
			for (j = 0; j < len; j++) {
				if (!"".equals(namearr[j])) {
					isExsits = endWithS(filename, namearr[j]);
				}
			}
			break;
		case 2: // 以*结尾
			isExsits = true;
			len = namearr.length;
			for (j = 0; j < len; j++) {
				if (!"".equals(namearr[j])) {
					isExsits = startWithS(filename, namearr[j]);
				}
			}
			break;
		case 3: // *在中间
		case 4: // 以*开头并以*结尾
		case 7: // 至少2个*,不在开头也不在结尾
			// Every non-empty piece must occur somewhere in the name. The order of the pieces is
			// not checked, and the scan stops at the first missing piece.
			isExsits = true;
			len = namearr.length;
			for (j = 0; j < len; j++) {
				if (!"".equals(namearr[j])) {
					isExsits = contains(filename, namearr[j]);
					if(!isExsits){
						break;
					}
					
				}
			}
			break;
		case 5: // 以*开头,不以*结尾
			isExsits = false;
			boolean isExsits1 = false;
			for (int i = 0; i < namearr.length; i++) {
				if (!"".equals(namearr[i])) {
					if (i != namearr.length - 1 && !"".equals(namearr[i])) {
						isExsits1 = contains(filename, namearr[i]);
						if (!isExsits1) {
							break;
						}
					}
					if (i == namearr.length - 1) {
						isExsits = endWithS(filename, namearr[i]);
					}
				}
			}
			if (isExsits1 == true && isExsits == true) {
				isExsits = true;
			} else {
				isExsits = false;
			}

			break;
		case 6:// 不以*开头,以*结尾
			isExsits = startWithS(filename, namearr[0]);
			boolean isExsits2 = false;
			for (int i = 1; i < namearr.length; i++) {
				if (!"".equals(namearr[i])) {
					isExsits2 = contains(filename, namearr[i]);
					if (isExsits2 == false) {
						break;
					}
				}

			}
			if (isExsits == true && isExsits2 == true) {
				isExsits = true;
			} else {
				isExsits = false;
			}
			break;
		}
		return isExsits;
	}

	public boolean isThisTypeFile(String filename) { // 判断该文件是否是需要删除的文件类型
		// Only the candidate name is lowercased, so fileType and the pieces must already be
		// lowercase to match.
		return filename.toLowerCase().endsWith(fileType);
	}

	public boolean contains(String file, String filereal) { // 判断文件名是否包含
		return file.toLowerCase().contains(filereal);
	}

	public boolean startWithS(String file, String filereal) { // 文件开头匹配
		return file.toLowerCase().startsWith(filereal);
	}

	public boolean endWithS(String file, String filereal) { // 文件结尾匹配
		// The extension is appended to the piece: "log" with ".txt" needs a name ending in
		// "log.txt".
		return file.toLowerCase().endsWith(filereal + fileType);
	}
}
