/*
 * Decoding steps ModelWrapper.decode applies to received values, in array order.
 */
package com.priridor.shome.socket.support;

public enum ResultDecoder {
	/**byte数组字节转换成JSON时使用*/
	BASE64,
	/**RSA私钥解密使用*/
	RSA
}
