/*
 * Exercises the socket and HTTP layers against the service that TestSupport.service() starts.
 * ByteDecoder must cut the byte stream into frames at CRLF however reads split it. SimpleData must
 * undo Base64 and then RSA, and split the action from the body at the first colon.
 * ApiConnector.connect must report the outcome of the key exchange, an unanswered request must
 * reach the idle callback, and ApiHttpClient must keep working after repeated error replies.
 */
package com.priridor.shome.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priridor.shome.TestSupport;
import com.priridor.shome.api.ApiAction;
import com.priridor.shome.api.ApiHttpClient;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.entity.page.PageRequest;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.socket.support.ByteDecoder;
import com.priridor.shome.socket.support.ResultDecoder;
import com.priridor.shome.socket.udp.api.ApiConnector;
import com.priridor.shome.utils.RSAHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.service.ServiceStandIn;

/** Framing and reply decoding as ApiConnectorIoHandler uses them, connecting, and the HTTP client. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void framesEndAtCrlfEvenWhenSplitAcrossReads() throws Exception {
		ByteDecoder decoder = new ByteDecoder();
		DummySession session = new DummySession();
		final List<Object> frames = new ArrayList<Object>();
		// Collects every frame the decoder emits, so the test can count them after each read.
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, org.apache.mina.core.session.IoSession s) {
			}

			@Override
			public void write(Object message) {
				frames.add(message);
			}
		};
		// The first chunk holds one complete frame and the start of a second, so exactly one frame
		// comes out of it.
		decoder.decode(session, IoBuffer.wrap("H:b\r\n/login:{\"a\"".getBytes(StandardCharsets.UTF_8)), out);
		// A lone CR does not end a frame; the decoder has to keep the partial bytes across reads
		// until the LF arrives.
		decoder.decode(session, IoBuffer.wrap(":1}\r".getBytes(StandardCharsets.UTF_8)), out);
		assertEquals(1, frames.size());
		decoder.decode(session, IoBuffer.wrap("\n".getBytes(StandardCharsets.UTF_8)), out);
		assertEquals(2, frames.size());
		// Frames come out without their trailing CRLF.
		assertArrayEquals("H:b".getBytes(StandardCharsets.UTF_8), (byte[]) frames.get(0));
		assertArrayEquals("/login:{\"a\":1}".getBytes(StandardCharsets.UTF_8), (byte[]) frames.get(1));
	}

	@Test
	public void repliesAreBase64DecodedThenDecryptedAcrossBlocksAndSplitAtTheFirstColon() throws Exception {
		KeyPair keys = RSAHelper.generateKey();
		StringBuilder names = new StringBuilder();
		// Forty entries with non-ASCII names make the plaintext longer than one RSA block, so
		// decryption has to join several blocks and keep multi-byte characters whole.
		for (int i = 0; i < 40; i++) names.append(",{\"name\":\"门").append(i).append("\"}");
		// The message field itself contains a colon, so only the first colon may separate the
		// action from the JSON.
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
		// With no decoders the bytes are parsed as they are; a body without a success flag gives
		// false and no single object.
		error.wrapperResult("abnormal:{\"code\":-2}".getBytes(StandardCharsets.UTF_8));
		assertEquals("abnormal", error.getAction());
		assertFalse(error.isSuccess());
		assertNull(error.getSingleObject());
	}

	@Test
	public void connectSucceedsOnlyWhenTheKeyExchangeDoesAndThenStopsQueueingReads() throws Exception {
		TestSupport.service();
		ApiConnector client = new ApiConnector(ApiAction.API_SERVER_ADDRESS, ServiceStandIn.PORT);
		assertTrue(client.connect());
		// After connect the session no longer uses read operations, so later replies go only to
		// the handler.
		assertFalse(client.getSession().getConfig().isUseReadOperation());
		client.getSession().close(true);

		// a server that answers the client's key with its error line instead of its own key
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads the client's key line and answers with an error line. The drain loop
					// keeps the socket open until the client closes, so the refusal comes from the
					// reply and not from a dropped connection.
					in.readLine();
					s.getOutputStream().write("abnormal:{\"code\":-4,\"message\":\"no public key\"}\r\n".getBytes());
					while (in.read() != -1) ;
				} catch (Exception e) {
				}
			}
		}.start();
		ApiConnector refused = new ApiConnector("127.0.0.1", server.getLocalPort());
		assertFalse(refused.connect());
		server.close();
	}

	@Test
	public void aRequestLeftUnansweredTimesOut() throws Exception {
		TestSupport.service();
		ApiConnector client = new ApiConnector(ApiAction.API_SERVER_ADDRESS, ServiceStandIn.PORT);
		assertTrue(client.connect());
		final CountDownLatch idle = new CountDownLatch(1);
		client.addAcceptorCallback("/no/such/action", new AcceptorCallback<SimpleData>() {
			public void onResult(SimpleData model) {
			}

			public void readerOrWriterIdleHandler() {
				idle.countDown();
			}
		});
		client.sent("/no/such/action", "{}");// the service answers only with its "abnormal" line
		// Reaching the latch within the bound means the callback registered for this action got
		// the idle notice.
		assertTrue(idle.await(45, TimeUnit.SECONDS));
		client.getSession().close(true);
	}

	@Test
	public void httpRequestsAnsweredWithAnErrorGiveTheirPooledConnectionBack() throws Exception {
		TestSupport.service();// it has no visitor-image pages, so it answers 404
		// Three rounds of two requests each exceed two connections per host, so every error reply
		// must release its connection for the later rounds to get one.
		for (int i = 0; i < 3; i++) {// the pool holds two connections per host
			assertNull(ApiHttpClient.getVisitorImages("demo", new PageRequest(1, 10)));
			assertNull(ApiHttpClient.removeVisitorPictoureByIds("1"));
		}
	}
}
