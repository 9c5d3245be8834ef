/*
 * Shared constants for the socket layer: codec keys, key-storage names, action names the server
 * may send, and the delimiter between an action name and its JSON body.
 */
package com.priridor.shome.socket;

/***
 * 		socket请求常量类
 */
public class IoConstants {
	
	// ======== static fields ================================ //
	
	public static boolean DEBUG = true;// 是否开启调试模式
	public static int UDP_LOCAL_PORT = 18666;// UDP通信本地端口
	
	public final static String RESULT_DECODER_KEY = "resultDecoder";// 数据解码方案键
	public final static String WRITE_ENCODER_KEY = "writeEncoder";// 数据编码方案键
	
	public final static String ACTION_ERROR = "abnormal";// 异常(socket异常)
	public final static String ACTION_NOT_LOGIN = "notLogin";// 未登录
	public final static String ACTION_EXCEPTION = "exception";// 异常(数据异常)
	public final static String ACTION_PUBLIC_KEY = "publicKea";// 公钥传输
	
	/**
	 * SimpleData splits on the first occurrence, so "login:{...}" gives action "login" and the
	 * JSON "{...}".
	 */
	public final static String ACTION_DATA_DELIMITER = ":";// 请求标识和请求JSON字符串的分割线
	
	public final static String REQUEST_ACTION_KEY = "action";// 请求字段
	
	/**服务端公钥*/
	public final static String SERVER_PUBLIC_KEY = "serverPublicKey";
	/**客户端公钥*/
	public final static String CLIENT_PUBLIC_KEY = "clientPublicKey";
	/**客户端私钥*/
	public final static String CLIENT_PRIVATE_KEY = "clientPrivateKey";

}
