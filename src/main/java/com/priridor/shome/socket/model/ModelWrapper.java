/*
 * Base class for a received socket message. wrapperResult stores the raw message, runs it through
 * the given decoders in array order, then calls the subclass parseResult, which reads the result
 * through getValue. The RSA step needs setRSAPriKey called first; without a key it is skipped.
 */
package com.priridor.shome.socket.model;

import com.priridor.shome.socket.support.ResultDecoder;
import com.priridor.shome.utils.RSAHelper;

import java.io.Serializable;
import java.security.interfaces.RSAPrivateKey;

import org.apache.mina.util.Base64;

/***
 * 		JSON包装器
 */
public abstract class ModelWrapper implements Serializable {
	
	// ======== static fields ================================ //
	
	private static final long serialVersionUID = 1942736663291587090L;
	
	// ======== non-static fields ============================ //
	
	private Object value;// 服务器返回的结果
	private RSAPrivateKey mRsaPri;// RSA 私钥
	
	/**
	 * 包装服务器返回结果
	 */
	public void wrapperResult(Object readMessage) {
		// With no decoders, the value stays exactly as received.
		wrapperResult(readMessage, null);
	}
	
	/**
	 * 包装服务器返回结果
	 * @param readMessage 返回的结果
	 * @param resultDecoders 结果解码方案
	 */
	public void wrapperResult(Object readMessage, ResultDecoder[] resultDecoders) {
		// A null message leaves any earlier value in place, and parseResult is not called.
		if(readMessage == null) {
			return;
		}
		// 处理结果
		this.value = readMessage;// 设置最初结果
		// Each decoder rewrites this.value, so steps chain: with {BASE64, RSA} the text is
		// base64-decoded first and the resulting bytes are then decrypted.
		decode(readMessage, resultDecoders);// 根据解码方案解码
		// 解码完成后，解析结果
		parseResult();
	}
	
	/**
	 * 根据解码方案解码
	 * @param readMessage 未解码的数据
	 * @param resultDecoders 解码方案
	 */
	private void decode(Object readMessage, ResultDecoder[] resultDecoders) {
		if(resultDecoders == null || resultDecoders.length == 0) {
			return;
		}
		for (ResultDecoder decoder : resultDecoders) {
			switch (decoder) {
			case BASE64:
				// Values that are neither byte[] nor String pass through this step unchanged.
				if(value instanceof byte[]) {// 如果返回的是二进制数据，则通过BASE64解码
					this.value = Base64.decodeBase64((byte[]) value);
				} else if(value instanceof String) {
					this.value = Base64.decodeBase64(((String)value).getBytes());
				}
				break;
			case RSA:
				/*
				 * 私钥解密
				 */
				if(mRsaPri == null) {
					// With no private key, RSA decryption is skipped and later decoders still run.
					break;
				}
				if(value instanceof byte[]) {
					this.value = RSAHelper.decrypt(mRsaPri, (byte[]) value);
				} else if(value instanceof String) {
					this.value = RSAHelper.decrypt(mRsaPri, ((String)value).getBytes());
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * 设置RSA私钥
	 * @param priKey 私钥
	 */
	public void setRSAPriKey(RSAPrivateKey priKey) {
		this.mRsaPri = priKey;
	}
	
	/**
	 * 解析result
	 */
	public abstract void parseResult();

	/**
	 * 获取结果对象，已经解析成可识别的数据对象
	 */
	public Object getValue() {
		return value;
	}
}
