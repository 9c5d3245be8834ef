package com.priridor.shome.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priridor.shome.api.modules.UserAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.service.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserActionTest {

	@BeforeClass
	public static void startService() {
		ServiceStandIn.start();
	}

	private static SimpleData login(String username, String password) throws Exception {
		final BlockingQueue<SimpleData> replies = new ArrayBlockingQueue<SimpleData>(1);
		UserAction.login(username, password, "00:00:00:00:00:00", new AcceptorCallback<SimpleData>() {
			public void onResult(SimpleData result) {
				replies.add(result);
			}

			public void readerOrWriterIdleHandler() {
			}
		});
		SimpleData reply = replies.poll(20, TimeUnit.SECONDS);
		if (reply == null) throw new AssertionError("no reply to /login");
		return reply;
	}

	@Test
	public void loginAnswersTheAccountOrTheServersMessage() throws Exception {
		SimpleData ok = login("demo", "demo123");
		assertTrue(ok.isSuccess());
		assertEquals("demo", ok.getSingleObject().getString("username"));

		SimpleData wrong = login("demo", "wrong");
		assertFalse(wrong.isSuccess());
		assertEquals("用户名或密码错误", wrong.getMessage());
	}
}
