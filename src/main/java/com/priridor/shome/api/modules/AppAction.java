/*
 * Requests app info by sending the /appinfo action with an empty JSON object through ApiAction's
 * shared dispatcher, decoded with the default BASE64 and RSA decoders.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

public class AppAction extends ApiAction {

	private static final String APP_LOAD_INFO_ACTION = "/appinfo";
	
	public static void loadAppInfo(AcceptorCallback<SimpleData> callback) {
		sentBefore(APP_LOAD_INFO_ACTION, "{}", callback);
	}
	
	public static void downloadApp() {
		
	}
	
}
