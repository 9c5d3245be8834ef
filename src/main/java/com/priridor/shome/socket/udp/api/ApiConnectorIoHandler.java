/*
 * Receives decoded server messages for ApiConnector and routes each one to the callback registered
 * under its action name. messageSent queues every outgoing action except the public-key request. A
 * reply removes its action in messageReceived, while an idle event polls the oldest queued action
 * and calls that callback's idle handler as a timeout. The handler also holds the client key pair
 * and the server public key: ApiConnector sets them during the key exchange, messageReceived uses
 * the private key for RSA decoding, and sessionClosed clears them. A built-in callback under
 * ACTION_ERROR turns server error codes into broadcasts and closes the session.
 */
package com.priridor.shome.socket.udp.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.priridor.shome.core.AppManager;
import com.priridor.shome.receiver.ErrorReceiver;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.IoConstants;
import com.priridor.shome.socket.SocketDataRSA;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.socket.support.ResultDecoder;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

/**
 * <b>ApiConnector</b>的消息处理器<br>
 * <p> 处理内容有：<br>
 * 1. 请求发送至服务器，服务器的响应以及超时处理 <br>
 * 2. Session被关闭时，做一些清理工作 <br>
 * 3. 使用RSA公钥私钥进行数据传输的设置条件 <br>
 */
public class ApiConnectorIoHandler extends IoHandlerAdapter implements SocketDataRSA {
	private static final String tag = ApiConnectorIoHandler.class.getSimpleName();

	/** 当前连接session */
	private IoSession session;
	/** RSA公钥 */
	private PublicKey pubKey;
	/** RSA私钥 */
	private PrivateKey priKey;
	/** RSA服务端公钥 */
	private PublicKey serverPubKey;
	/** 是否使用RSA算法进行数据传输 */
	private boolean useRSA;
	
	/** 当前消息处理器持有的服务回调处理方法 */
	public HashMap<String, AcceptorCallback<SimpleData>> acceptors;
	/** 待返回响应事件的数据action队列 */
	private ArrayDeque<String> actionQueues = new ArrayDeque<String>();
	
	/** 
	 * 创建一个消息处理器, 并添加了异常信息处理的回调方法. <br>
	 * 如果服务端触发了异常, 将在{@link ApiConnectorIoHandler#messageReceived}中被拦截.
	 * 服务器的异常信息将统计赋予key值为{@code abnormal}
	 */
	public ApiConnectorIoHandler() {
		this.acceptors = new HashMap<String, AcceptorCallback<SimpleData>>();
		
		// Reads the numeric code field from the response JSON. Codes -2 and -4 broadcast
		// USER_NOT_LOGIN_ACTION and close the session, -1 broadcasts SERVER_ERROR_ACTION and
		// closes it, and -3 only logs. Any other code, including a missing one (which optInt reads
		// as 0), does nothing.
		AcceptorCallback<SimpleData> errorCallback = 
				new AcceptorCallback<SimpleData>() {

					@Override
					public void onResult(SimpleData model) throws Exception {
						JSONObject jsonObj = new JSONObject(model.getJSON());
						
						Activity mContext = AppManager.getAppManager().currentActivity();
						Intent intent = null;
						
						switch (jsonObj.optInt("code")) {
						case -2:
							Log.d(tag, "用户未登录");
							intent = new Intent(ErrorReceiver.USER_NOT_LOGIN_ACTION);
							mContext.sendBroadcast(intent);
							// This is the session last seen by messageReceived, so it is null
							// until a first message arrives.
							if (session != null) {
								session.close(true);
							}
							
							break;
						case -1:
							Log.e(tag, model.getMessage());
							intent = new Intent(ErrorReceiver.SERVER_ERROR_ACTION);
							mContext.sendBroadcast(intent);
							if (session != null) session.close(true);
							
							break;
						case -3:
							Log.e(tag, "服务器接口不存在.");
							break;
						case -4:
							Log.e(tag, "session超时或者没有提交公钥");
							
							intent = new Intent(ErrorReceiver.USER_NOT_LOGIN_ACTION);
							mContext.sendBroadcast(intent);
							if (session != null) {
								session.close(true);
							}
							
							break;
						}
						
					}

					@Override
					public void readerOrWriterIdleHandler() throws Exception {
						
					}
			
		};
		
		// Registered under ACTION_ERROR so error replies dispatch here; addCallback with the same
		// key replaces it.
		this.acceptors.put(IoConstants.ACTION_ERROR, errorCallback);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		if (IoConstants.DEBUG)
			Log.d(tag, String.format("sent : { action=%s, content=%s }", 
					session.getAttribute(IoConstants.REQUEST_ACTION_KEY), message));
		// The public-key request is never queued, so it can never time out through sessionIdle;
		// every other action is queued once per send, duplicates included.
		if ( ! IoConstants.ACTION_PUBLIC_KEY.equals(session.getAttribute(IoConstants.REQUEST_ACTION_KEY)))
			actionQueues.add((String) session.getAttribute(IoConstants.REQUEST_ACTION_KEY));
	}

	/** 消息监听器.<br>
	 * 服务器消息抵达后, 检测action, 并调用 {@link AcceptorCallback#onResult(Object)} 方法.
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// Remembers the session so the error callback can close it.
		this.session = session;
		
		byte[] srcData = (byte[]) message;
		int index = 0;
		// 是否是异常数据
		byte[] errorAction = Arrays.copyOf(srcData, IoConstants.ACTION_ERROR.length());
		if (IoConstants.ACTION_ERROR.equals(new String(errorAction)))
			session.setAttribute(IoConstants.RESULT_DECODER_KEY, null);
		
		String action = null;
		SimpleData resp = new SimpleData();
		// Decoders are expected as a ResultDecoder[] attribute on the session; if there are none
		// or the array is empty, the raw bytes are wrapped undecoded.
		ResultDecoder[] resultDecoders = (ResultDecoder[]) session.getAttribute(IoConstants.RESULT_DECODER_KEY);
		if (resultDecoders == null || resultDecoders.length == 0) {
			resp.wrapperResult(srcData);
		} else {
			for (ResultDecoder decoder : resultDecoders) {
				// When RSA is among the decoders, the response gets the client private key for
				// decryption.
				if (decoder == ResultDecoder.RSA)
					resp.setRSAPriKey(getPriKey());
			}
			
			resp.wrapperResult(srcData, resultDecoders);
		}
		
		if (index == 0) {
			action = resp.getAction();
		}
		
		// An action with no registered callback is dropped, and its queued entry stays until
		// sessionIdle polls it.
		AcceptorCallback<SimpleData> callback = acceptors.get(action);
		if (IoConstants.DEBUG) {
			Log.d(tag, String.format("received action name is : %s", action));
			Log.d(tag, String.format("received action data is : %s", resp.getJSON()));
		}
		
		if (callback != null) {
			// remove drops only the first matching entry, so two pending requests for the same
			// action need two replies to clear.
			if (actionQueues.contains(action)) {
				if (IoConstants.DEBUG)
					Log.d(tag, String.format("remove action key : %s", action));
				actionQueues.remove(action);
			}
			
			callback.onResult(resp);
		}
	}
	
	/** 异常时调用 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		Log.e(tag, "发送或接收时发生异常 : ", cause);
	}
	
	/** 会话空闲时调用 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		// Each idle event times out only the oldest pending action. With the default connector's
		// 30 s idle time, three pending actions take three idle periods to drain.
		if ( ! actionQueues.isEmpty()) {
			String actionName = actionQueues.poll();
			Log.e(tag, actionName + " idle..");
			
			AcceptorCallback<?> callback = acceptors.get(actionName);
			if (callback != null) {
				if (IoConstants.DEBUG)
					Log.d(tag, "服务端响应超时..");
				callback.readerOrWriterIdleHandler();
			}

		}
	}

	/** 关闭时调用, 例如session空闲过期,调用session.close(true)等 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
        Log.i(tag, "session被关闭.");
        // Clearing the keys means a reconnect needs a new key exchange before RSA data can flow
        // again.
        serverPubKey = null;
        pubKey = null;
        priKey = null;
	}
	
	/** 
	 * 是否采用RSA对数据进行验证, 如果采用, 该方法并不能设置相应的
	 * RSAPublicKey和RSAPrivateKey对象, 请使用{@link ApiConnectorIoHandler#setUseRSA(boolean, PublicKey, PrivateKey)}
	 */
	public void setUseRSA(boolean val) {
		// Disabling also clears both stored client keys; enabling through this overload always
		// throws, because the keys passed are null.
		setUseRSA(val, null, null);
	}
	
	/** 
	 * 是否采用RSA对数据进行验证, 如果采用. 
	 * @param pubKey	客户端公钥, 不可为null.<br>
	 * @param priKey	客户端私钥, 不可为null.<br>
	 */
	public void setUseRSA(boolean val, PublicKey pubKey, PrivateKey priKey) {
		// Keys are required only when enabling; when disabling, whatever is passed is stored.
		if (val && (priKey == null || pubKey == null))
			throw new IllegalArgumentException("If you use RSA encrypt or decrypt datas, please invoked setPrivateKey() and setPublicKey()");
		
		this.useRSA = val;
		this.priKey = priKey;
		this.pubKey = pubKey;
	}
	
	public boolean isUseRSA() {
		return useRSA;
	}
	
	/**
	 * The field is public and may be reassigned, so a null map is rebuilt before use.
	 */
	public void addCallback(String key, AcceptorCallback<SimpleData> callback) {
		if (acceptors == null)
			acceptors = new HashMap<String, AcceptorCallback<SimpleData>>();
		
		acceptors.put(key, callback);
	}

	@Override
	public RSAPublicKey getClientPubKey() {
		// The cast assumes an RSA key was stored; any other key type throws ClassCastException
		// here.
		return (RSAPublicKey) pubKey;
	}

	@Override
	public RSAPrivateKey getPriKey() {
		return (RSAPrivateKey) priKey;
	}

	@Override
	public RSAPublicKey getServerPubKey() {
		return (RSAPublicKey) serverPubKey;
	}

	public void setServerPubKey(PublicKey serverPubKey) {
		if (serverPubKey == null)
			throw new IllegalArgumentException("serverPubKey must cannot be null!");
		// The cast happens on store, so a non-RSA key is rejected here with ClassCastException and
		// not later on read.
		this.serverPubKey = (RSAPublicKey) serverPubKey;
	}
}
