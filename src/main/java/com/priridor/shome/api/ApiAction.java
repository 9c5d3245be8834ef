/*
 * Sends named actions with string messages over one shared socket connector, always on a cached
 * thread pool so callers never block. A class-wide lock makes concurrent requests wait for a
 * single connect attempt, including the key exchange. After that, each request stores its reply
 * decoders on the session, registers its callback under the action name and sends. If connecting
 * fails or no session exists, the callback's idle handler runs instead.
 */
package com.priridor.shome.api;

import android.util.Log;

import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.IoConstants;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.socket.support.ResultDecoder;
import com.priridor.shome.socket.udp.api.ApiConnector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiAction {
	public static final String API_SERVER_ADDRESS = "service.example";
	protected static final int API_SERVER_PORT = 1455;
	/**
	 * Shared by every subclass through the static sentBefore methods; close() ends its session but
	 * keeps the object.
	 */
	protected static ApiConnector client = new ApiConnector(API_SERVER_ADDRESS, API_SERVER_PORT);
	protected static ExecutorService threadPool = Executors.newCachedThreadPool();
	
	static {
		client = new ApiConnector(API_SERVER_ADDRESS, API_SERVER_PORT);
	}
	
	/**
	 * Default decoder order for replies is BASE64 first, then RSA, as listed in the array.
	 */
	protected static void sentBefore(final String action,final String message,final AcceptorCallback<SimpleData> callback) {
		sentBefore(action, message, callback, new ResultDecoder[]{ResultDecoder.BASE64, ResultDecoder.RSA});
	}
	
	protected static void sentBefore(final String action,final String message,final AcceptorCallback<SimpleData> callback,final ResultDecoder[] resultDecoders) {
		Runnable requestDispatcher = new Runnable() {
			@Override
			public void run() {
				if(client == null) {
					client = new ApiConnector(API_SERVER_ADDRESS, API_SERVER_PORT);
				}
				// 同时发出的请求等待同一次连接(含公钥交换)完成, 不在交换完成前发送
				boolean connected = true;
				synchronized (ApiAction.class) {
					if(!client.isConnected()) {
						connected = client.connect();
					}
				}
				// A failed connect and a missing session both take this branch, so callers learn
				// of it only through readerOrWriterIdleHandler.
				if(!connected || client.getSession() == null) {
					try {
						callback.readerOrWriterIdleHandler();
					} catch (Exception e) {
					}
				} else {
					// The decoder array goes on the shared session rather than on the request,
					// just before this request's send.
					client.getSession().setAttribute(IoConstants.RESULT_DECODER_KEY, resultDecoders);
					if(IoConstants.DEBUG) {
						Log.i("ApiAction", "sent message : " + message);
					}
					// The callback is keyed by action name and registered before the message is
					// sent.
					client.addAcceptorCallback(action, callback);
					client.sent(action, message);
				}
			}
		};
		threadPool.execute(requestDispatcher);
	}
	
	public static void close() {
		// Only a connected session is closed; because client is kept, the next request sees
		// isConnected() false and reconnects.
		if(client != null && client.isConnected()) {
			client.getSession().close(true);
		}
	}
}
