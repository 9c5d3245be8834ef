package com.priridor.shome.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/** 按pattern格式化当前时间 */
	public static String transformDate(String pattern) {
		return transformDate(pattern, System.currentTimeMillis());
	}

	/** 按pattern格式化毫秒时间 */
	public static String transformDate(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
