package com.priridor.shome.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 把str中下标从start(含)到end(不含)的字符都换成ch, 例如掩盖手机号或邮箱的一部分
	 */
	public static String replace(String str, int start, int end, char ch) {
		char[] chars = str.toCharArray();
		for (int i = start; i < end; i++) {
			chars[i] = ch;
		}
		return new String(chars);
	}
}
