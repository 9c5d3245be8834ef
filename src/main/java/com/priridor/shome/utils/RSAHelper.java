package com.priridor.shome.utils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA密钥生成、公钥解析与分段加解密(PKCS#1 padding)
 */
public class RSAHelper {
	private static final String ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final int KEY_SIZE = 1024;
	/** PKCS#1 v1.5 padding takes 11 bytes of each block */
	private static final int PADDING_SIZE = 11;

	/** 生成RSA密钥对 */
	public static KeyPair generateKey() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
		generator.initialize(KEY_SIZE);
		return generator.generateKeyPair();
	}

	/** 由X.509编码还原公钥 */
	public static RSAPublicKey decodePublicKey(byte[] encoded) {
		try {
			return (RSAPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid public key", e);
		}
	}

	/** 公钥分段加密 */
	public static byte[] encrypt(PublicKey key, byte[] data) {
		int blockSize = ((RSAKey) key).getModulus().bitLength() / 8;
		return doFinal(Cipher.ENCRYPT_MODE, key, data, blockSize - PADDING_SIZE);
	}

	/** 私钥分段解密 */
	public static byte[] decrypt(PrivateKey key, byte[] data) {
		return doFinal(Cipher.DECRYPT_MODE, key, data, ((RSAKey) key).getModulus().bitLength() / 8);
	}

	private static byte[] doFinal(int mode, Key key, byte[] data, int blockSize) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int offset = 0; offset < data.length; offset += blockSize) {
				out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
		}
	}
}
