/*
 * Syncs contacts with the server: adds a JSON array of friends, reads the synced list or its
 * count, and deletes synced contacts by id. It inherits sentBefore through AppAction, so every
 * request uses the shared asynchronous dispatcher and the default decoders.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationAction extends AppAction {

	private static final String SYNCHRONIZATION_ADD = "/synchronization/add";
	private static final String SYNCHRONIZATION_CONTACTSLIST = "/synchronization/contactslist";
	private static final String SYNCHRONIZATION_DELETECONTACT = "/synchronization/deletecontacts";
	private static final String SYNCHRONIZATION_CONTACTSTOTAL = "/synchronization/contactstotal";

	/**
	 * 同步添加指定的联系人列表
	 */
	public static void synchronizationAdd(JSONArray friends, AcceptorCallback<SimpleData> callback) {
		// The friends array is nested whole under "friends" with no change.
		try {
			JSONObject message = new JSONObject();
			message.put("friends", friends);
			sentBefore(SYNCHRONIZATION_ADD, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取已同步的联系人列表
	 */
	public static void synchronizationGet(AcceptorCallback<SimpleData> callback) {
		// The list and count requests carry no arguments, only an empty JSON object.
		sentBefore(SYNCHRONIZATION_CONTACTSLIST, "{}", callback);
	}

	/**
	 * 获取已同步的联系人总数
	 */
	public static void synchronizationGetCount(AcceptorCallback<SimpleData> callback) {
		sentBefore(SYNCHRONIZATION_CONTACTSTOTAL, "{}", callback);
	}

	/**
	 * 删除指定编号的已同步联系人
	 */
	public static void synchronizationDel(ArrayList<String> ids, AcceptorCallback<SimpleData> callback) {
		// ids must not be null; an empty list sends {"ids":[]}, and ["3","7"] sends
		// {"ids":["3","7"]}, with the ids kept as strings.
		try {
			JSONObject message = new JSONObject();
			JSONArray idArray = new JSONArray();
			for (String id : ids) {
				idArray.put(id);
			}
			message.put("ids", idArray);
			sentBefore(SYNCHRONIZATION_DELETECONTACT, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
