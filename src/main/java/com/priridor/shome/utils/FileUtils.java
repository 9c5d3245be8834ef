package com.priridor.shome.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 目录(含子目录)中所有文件的总大小, dir为null或不是目录时为0
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isFile()) {
				dirSize += file.length();
			} else if (file.isDirectory()) {
				dirSize += getDirSize(file);
			}
		}
		return dirSize;
	}

	/**
	 * 转换文件大小, 如 512B、1.50KB、2.00MB、1.20GB
	 */
	public static String formatFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (fileS < 1024) {
			return fileS + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		} else {
			return df.format((double) fileS / 1073741824) + "GB";
		}
	}
}
