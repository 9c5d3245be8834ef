package com.priridor.shome.utils;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 空值与格式校验
 */
public class ValidatorUtils {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern IP = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	private static final Pattern DOMAIN = Pattern.compile("^([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(:\\d{1,5})?$");
	private static final Pattern SPEC_CHARS = Pattern.compile("[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！￥…（）—【】‘；：”“’。，、？]");
	private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isEmpty(String[] value) {
		return value == null || value.length == 0;
	}

	/** 0 counts as empty */
	public static boolean isEmpty(int value) {
		return value == 0;
	}

	public static boolean isEmpty(int[] value) {
		return value == null || value.length == 0;
	}

	public static boolean isEmpty(byte[] value) {
		return value == null || value.length == 0;
	}

	public static boolean isEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(JSONArray value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEmpty(JSONObject value) {
		return value == null || value.length() == 0;
	}

	/** Any other object: null is empty, and so is an empty string, collection or JSON value. */
	public static boolean isEmpty(Object value) {
		if (value instanceof String) return isEmpty((String) value);
		if (value instanceof Collection) return isEmpty((Collection<?>) value);
		if (value instanceof JSONArray) return isEmpty((JSONArray) value);
		if (value instanceof JSONObject) return isEmpty((JSONObject) value);
		return value == null;
	}

	public static boolean notEmpty(String value) { return !isEmpty(value); }
	public static boolean notEmpty(int value) { return !isEmpty(value); }
	public static boolean notEmpty(Collection<?> value) { return !isEmpty(value); }
	public static boolean notEmpty(JSONArray value) { return !isEmpty(value); }
	public static boolean notEmpty(JSONObject value) { return !isEmpty(value); }
	public static boolean notEmpty(Object value) { return !isEmpty(value); }

	public static boolean isEmail(String value) {
		return value != null && EMAIL.matcher(value).matches();
	}

	public static boolean isMobile(String value) {
		return value != null && MOBILE.matcher(value).matches();
	}

	public static boolean isIp(String value) {
		return value != null && IP.matcher(value).matches();
	}

	public static boolean isDomain(String value) {
		return value != null && DOMAIN.matcher(value).matches();
	}

	public static boolean isIncludeSpecChars(String value) {
		return value != null && SPEC_CHARS.matcher(value).find();
	}

	public static boolean isIncludeChinese(String value) {
		return value != null && CHINESE.matcher(value).find();
	}
}
