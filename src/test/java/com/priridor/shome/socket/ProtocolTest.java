package com.priridor.shome.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.socket.support.ByteDecoder;
import com.priridor.shome.socket.support.ResultDecoder;
import com.priridor.shome.utils.RSAHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.util.Base64;
import org.junit.Test;

/** Framing and reply decoding as ApiConnectorIoHandler uses them. */
public class ProtocolTest {

	@Test
	public void framesEndAtCrlfEvenWhenSplitAcrossReads() throws Exception {
		ByteDecoder decoder = new ByteDecoder();
		DummySession session = new DummySession();
		final List<Object> frames = new ArrayList<Object>();
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, org.apache.mina.core.session.IoSession s) {
			}

			@Override
			public void write(Object message) {
				frames.add(message);
			}
		};
		decoder.decode(session, IoBuffer.wrap("H:b\r\n/login:{\"a\"".getBytes(StandardCharsets.UTF_8)), out);
		decoder.decode(session, IoBuffer.wrap(":1}\r".getBytes(StandardCharsets.UTF_8)), out);
		assertEquals(1, frames.size());
		decoder.decode(session, IoBuffer.wrap("\n".getBytes(StandardCharsets.UTF_8)), out);
		assertEquals(2, frames.size());
		assertArrayEquals("H:b".getBytes(StandardCharsets.UTF_8), (byte[]) frames.get(0));
		assertArrayEquals("/login:{\"a\":1}".getBytes(StandardCharsets.UTF_8), (byte[]) frames.get(1));
	}

	@Test
	public void repliesAreBase64DecodedThenDecryptedAcrossBlocksAndSplitAtTheFirstColon() throws Exception {
		KeyPair keys = RSAHelper.generateKey();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 40; i++) names.append(",{\"name\":\"门").append(i).append("\"}");
		String reply = "/door/doorlist:{\"success\":true,\"message\":\"a:b\",\"datas\":[" + names.substring(1) + "]}";
		byte[] sent = Base64.encodeBase64(RSAHelper.encrypt(keys.getPublic(), reply.getBytes(StandardCharsets.UTF_8)));

		SimpleData data = new SimpleData();
		data.setRSAPriKey((RSAPrivateKey) keys.getPrivate());
		data.wrapperResult(sent, new ResultDecoder[] {ResultDecoder.BASE64, ResultDecoder.RSA});
		assertEquals("/door/doorlist", data.getAction());
		assertTrue(data.isSuccess());
		assertEquals("a:b", data.getMessage());
		assertEquals(40, data.getList().length());
		assertEquals("门39", data.getList().getJSONObject(39).getString("name"));

		SimpleData error = new SimpleData();
		error.wrapperResult("abnormal:{\"code\":-2}".getBytes(StandardCharsets.UTF_8));
		assertEquals("abnormal", error.getAction());
		assertFalse(error.isSuccess());
		assertNull(error.getSingleObject());
	}
}
