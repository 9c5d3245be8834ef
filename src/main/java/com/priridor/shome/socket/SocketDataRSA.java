package com.priridor.shome.socket;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/***
 * 		RSA保存和获取公钥，私钥的工具类
 */
public interface SocketDataRSA {

	/**
	 * 获取服务端公钥
	 * @return 密钥
	 */
	public RSAPublicKey getServerPubKey();
	
	/**
	 * 获取客户端公钥
	 * @return 密钥
	 */
	public RSAPublicKey getClientPubKey();
	
	/**
	 * 获取客户端私钥
	 * @return 密钥
	 */
	public RSAPrivateKey getPriKey();
	
}
