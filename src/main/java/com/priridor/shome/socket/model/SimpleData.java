/*
 * Parses a decoded reply of the form "action:JSON" into an action name plus the fields success,
 * message, datas and obj. parseResult turns the value into a string, reading bytes as UTF-8. It
 * takes the text before the first ':' as the action and the rest as JSON, and transfromToJson then
 * fills whichever fields are present. Without a ':' the action is null and nothing else is parsed.
 * JSON errors are swallowed, so absent or malformed fields keep their defaults.
 */
package com.priridor.shome.socket.model;

import com.priridor.shome.socket.IoConstants;
import com.priridor.shome.utils.ValidatorUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         简单数据，用于保存项目约定的JSON数据格式
 */
public class SimpleData extends ModelWrapper {

	// ======== static fields ================================ //

	private static final long serialVersionUID = 1942736663291587090L;

	private static final String LIST_KEY = "datas";// list键
	private static final String SINGLE_OBJECT_KEY = "obj";// 对象键
	private static final String SUCCESS_KEY = "success";// 是否成功标识符键
	private static final String MESSAGE_KEY = "message";// 返回消息键

	// ======== non-static fields ============================ //

	private boolean success;// 是否成功
	private String message;// 返回消息
	private JSONObject singleObject;// 用于管理单个对象
	private JSONArray list;// 用于管理传输的List数据
	private String JSON;// 用于保存返回的JSON字符串
	private String action;// command key

	public void parseResult() {
		// Starts empty, so a value that is neither byte[] nor String yields a null action.
		String srcDataOfString = new String();
		if(getValue() instanceof byte[]) {
			try {
				// UTF-8 is always supported, so this catch is not expected to run.
				srcDataOfString = new String((byte[])getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		} else if(getValue() instanceof String) {
			srcDataOfString = (String)getValue();
		}
		
		// Example: "getState:{"success":true}" gives action "getState" and JSON
		// "{"success":true}".
		action = parseActionName(srcDataOfString);// 解析action命令，不是应用层数据时为null
		
		if (action != null) {
			int stringPosition = srcDataOfString.indexOf(IoConstants.ACTION_DATA_DELIMITER);
			if (stringPosition != -1) {
				// Uses the same first-delimiter index as parseActionName, so colons inside the
				// JSON stay in JSON.
				JSON = srcDataOfString.substring(stringPosition + 1);// 保存JSON字符串
			}
			
			// 转换成JSON数据
			if(ValidatorUtils.notEmpty(JSON)) {
				transfromToJson();
			}
			
			transfromToJson();
		}
	}
	
	/**
	 * 根据分割线解析action命令
	 * @return 返回的命令
	 */
	private String parseActionName(String sourceString) {
		// Null or empty input returns null.
		if (sourceString != null && !sourceString.equals("")) {
			int stringPosition = sourceString.indexOf(IoConstants.ACTION_DATA_DELIMITER);
			if (stringPosition != -1) {
				// Surrounding spaces are trimmed, so " login :x" gives "login".
				return sourceString.substring(0, stringPosition).trim();
			}
		}
		return null;
	}

	/**
	 * 将返回的JSON字符串转化成相应的数据结构
	 */
	private void transfromToJson() {
		try {
			JSONObject obj = new JSONObject(JSON);
			// opt is null for missing keys. getBoolean also accepts "true" or "false" strings, but
			// throws on anything else, which skips the remaining fields.
			if (obj.opt(SUCCESS_KEY) != null) {
				success = obj.getBoolean(SUCCESS_KEY);
			}
			if (obj.opt(MESSAGE_KEY) != null) {
				message = obj.getString(MESSAGE_KEY);
			}
			if (obj.opt(LIST_KEY) != null) {
				// The full string is parsed again here just to pull the array.
				wrapperLists(JSON);
			}
			if (obj.opt(SINGLE_OBJECT_KEY) != null) {
				wrapperSingleObject(JSON);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 根据LIST_KEY获取json数组
	 * @param content 带有list_key的JSON字符串
	 */
	private void wrapperLists(String content) {
		try {
			JSONObject obj = new JSONObject(content);
			list = obj.getJSONArray(LIST_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据SINGLE_OBJECT_KEY获取JSONObject对象
	 * @param content 带有single_object的的JSON字符串
	 */
	private void wrapperSingleObject(String content) {
		try {
			JSONObject rootObj = new JSONObject(content);
			singleObject = rootObj.getJSONObject(SINGLE_OBJECT_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回是否成功
	 * @return 如果客户端向服务端发送指令，返回接口调用是否成功
	 */
	public boolean isSuccess() {
		// False when no success key was read.
		return success;
	}

	/**
	 * 如果客户端向服务端发送指令，返回接口调用返回信息，如果调用失败在此收集错误信息
	 * @return 返回消息
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 当需要从服务端返回一个对象供客户端使用时，使用此方法返回对象，其他情况返回null，操作此对象时，建议使用本类提供的方法。
	 * 如果获取错误，建议使用{@link JSONObject#optString(String key)}，使其返回空字符串而不是空指针
	 * 
	 * @see JSONObject#optString(String key)
	 * @return JSON对象
	 */
	public JSONObject getSingleObject() {
		return singleObject;
	}

	/**
	 * 服务端返回多个对象集合时，使用此方法返回对象集合。
	 * 
	 * @return 对象集合
	 */
	public JSONArray getList() {
		return list;
	}

	/**
	 * 不使用经过封装的JSONObject对象，直接返回原始JSON{@link String}
	 * @return JSON字符串
	 */
	public String getJSON() {
		return JSON;
	}

	/**
	 * action命令
	 * @return 执行的命令
	 */
	public String getAction() {
		return action;
	}

}
