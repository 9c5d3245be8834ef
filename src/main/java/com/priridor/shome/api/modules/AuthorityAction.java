/*
 * Builds JSON messages for the authority actions (add, delete, rename, change values or status,
 * list, accept or refuse) and passes each to ApiAction.sentBefore with the default decoders. Every
 * method puts its arguments into a new JSONObject under fixed keys and sends its string form.
 * Replies reach the given callback asynchronously. When building the JSON throws, the stack trace
 * is printed and nothing is sent, so the callback is never called.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorityAction extends ApiAction {
	
	private static final String ADD_AUTHORITY_ACTION = "/authority/addAuthority";
	private static final String DELETE_AUTHORITY_ACTION = "/authority/delAuthority";
	private static final String UPDATE_AUTHORITY_ALIAS_ACTION = "/authority/updateAuthorizeAlias";
	private static final String UPDATE_AUTHORITY_ACTION = "/authority/updateAuthority";
	private static final String UPDATE_AUTHORITY_STATUS_ACTION = "/authority/updateAuthorityStatus";
	private static final String FIND_USER_AUTHORITY_ACTION = "/authority/listauthority";
	private static final String FIND_AUTHORITY_USERS_ACTION = "/authority/userAuthoritylist";
	//同意或者拒绝授权
	private static final String AGREE_OR_REFUSE_AUTHORITY_ACTION = "/authority/authorActivate";
	
	/**
	 * Only this method and findWithHome key the request by homeId; the rest use userHomeId.
	 */
	public static void add(int homeId,String userName,String comment,AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			message.put("userName", userName);
			message.put("comment", comment);
			sentBefore(ADD_AUTHORITY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The message is just {"userHomeId": n}; the callback gets the server's reply for that id.
	 */
	public static void delete(int userHomeId,AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			sentBefore(DELETE_AUTHORITY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param alias 别名
	 */
	public static void updateWithAlias(int userHomeId,String alias,AcceptorCallback<SimpleData> callback) {
		// The alias string goes into the message unchanged under the key "alias".
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			message.put("alias", alias);
			sentBefore(UPDATE_AUTHORITY_ALIAS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * authValue and doorAuthValue are passed on as strings, unchanged.
	 */
	public static void updateAuthority(int userHomeId,String authValue,String doorAuthValue,AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			message.put("authValue", authValue);
			message.put("doorAuthValue", doorAuthValue);
			sentBefore(UPDATE_AUTHORITY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * status is sent as a JSON boolean, for example {"userHomeId":5,"status":true}, not as 1 or 0.
	 */
	public static void updateWithStatus(int userHomeId,boolean status,AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			message.put("status", status);
			sentBefore(UPDATE_AUTHORITY_STATUS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void findAuthoritysWithUser(int userHomeId,AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			sentBefore(FIND_USER_AUTHORITY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Goes to the userAuthoritylist action, keyed by homeId.
	 */
	public static void findWithHome(int homeId,AcceptorCallback<SimpleData> callback) {
		try {
			JSONObject message = new JSONObject();
			message.put("homeId", homeId);
			sentBefore(FIND_AUTHORITY_USERS_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param isAgree 同意授权 true/拒绝授权 false
	 */
	public static void agreeOrRefuseAuthority(int userHomeId,boolean isAgree,AcceptorCallback<SimpleData> callback) {
		// The flag goes out under "isActivate": agreeing to id 5 sends
		// {"userHomeId":5,"isActivate":true}.
		try {
			JSONObject message = new JSONObject();
			message.put("userHomeId", userHomeId);
			message.put("isActivate", isAgree);
			sentBefore(AGREE_OR_REFUSE_AUTHORITY_ACTION, message.toString(), callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
