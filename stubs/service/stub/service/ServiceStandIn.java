/*
 * Stand-in for the smart-home service (not the real server): it speaks the app's TCP protocol on
 * port 1455 (CRLF frames, "publicKea:" key exchange, RSA + Base64 requests and replies, plain
 * "abnormal:" errors, "H:a" -> "H:b") and serves images over HTTP on port 8280. Its data lives in
 * memory (Store), seeded from the JSON files in stubs/data. Tests start it once per JVM with
 * start(); `main` runs it on its own.
 */
package stub.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class ServiceStandIn {
	public static final int PORT = 1455;
	public static final int HTTP_PORT = 8280;

	/** One request: the JSON the client sent and the connection it came on. */
	public interface Action {
		JSONObject handle(Connection connection, JSONObject request) throws Exception;
	}

	private static ServiceStandIn instance;

	public final Store store = new Store();
	private final Map<String, Action> actions = new HashMap<String, Action>();
	/** Actions a client may call before it has logged in. */
	private final java.util.Set<String> open = new java.util.HashSet<String>();
	private final KeyPair keyPair;

	/** Starts the stand-in once per JVM and returns it. */
	public static synchronized ServiceStandIn start() {
		if (instance == null) {
			try {
				instance = new ServiceStandIn();
				instance.listen();
				WeatherStandIn.start(instance.store);
			} catch (Exception e) {
				throw new IllegalStateException("service stand-in did not start", e);
			}
		}
		return instance;
	}

	private ServiceStandIn() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keyPair = generator.generateKeyPair();
		AccountActions.register(this);
		HomeActions.register(this);
		HouseActions.register(this);
		SmartHomeActions.register(this);
		AlarmActions.register(this);
		DoorActions.register(this);
		AuthorityActions.register(this);
		HistoryActions.register(this);
		EnvActions.register(this);
		CameraActions.register(this);
		MessageActions.register(this);
	}

	/** Registers an action that needs a logged-in connection. */
	public void on(String action, Action handler) {
		actions.put(action, handler);
	}

	/** Registers an action that a connection may call before logging in. */
	public void onOpen(String action, Action handler) {
		actions.put(action, handler);
		open.add(action);
	}

	private void listen() throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								new Connection(socket).serve();
							}
						}, "stand-in connection");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stand-in acceptor");
		acceptor.setDaemon(true);
		acceptor.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		http.createContext("/sip-service/image/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/sip-service/image/".length());
			byte[] body = store.images.get(name);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
	}

	/** One client connection and what the stand-in knows of it. */
	public class Connection {
		private final Socket socket;
		private PublicKey clientKey;
		/** The logged-in account, or null. */
		public JSONObject account;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try (Socket s = socket) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				byte[] frame;
				while ((frame = readFrame(in)) != null) {
					String reply = answer(new String(frame, StandardCharsets.UTF_8));
					if (reply != null) {
						out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
			} catch (IOException e) {
				// the client went away
			}
		}

		private String answer(String text) {
			if (text.equals("H:a")) return "H:b";
			if (text.startsWith("publicKea:")) {
				try {
					clientKey = KeyFactory.getInstance("RSA").generatePublic(
							new X509EncodedKeySpec(Base64.getDecoder().decode(text.substring("publicKea:".length()).trim())));
				} catch (Exception e) {
					return "abnormal:{\"code\":-4,\"message\":\"bad public key\"}";
				}
				return "publicKea:" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
			}
			if (clientKey == null) return "abnormal:{\"code\":-4,\"message\":\"no public key\"}";
			String request;
			try {
				request = new String(rsa(Cipher.DECRYPT_MODE, keyPair.getPrivate(), Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return "abnormal:{\"code\":-1,\"message\":\"undecodable request\"}";
			}
			int colon = request.indexOf(':');
			String action = colon < 0 ? request : request.substring(0, colon);
			Action handler = actions.get(action);
			if (handler == null) return "abnormal:{\"code\":-3,\"message\":\"no such action\"}";
			if (account == null && !open.contains(action)) return "abnormal:{\"code\":-2,\"message\":\"not logged in\"}";
			JSONObject result;
			try {
				String body = colon < 0 ? "" : request.substring(colon + 1).trim();
				synchronized (store) {
					result = handler.handle(this, new JSONObject(body.isEmpty() ? "{}" : body));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "abnormal:{\"code\":-1,\"message\":\"" + e + "\"}";
			}
			String reply = action + ":" + result;
			if (action.equals("/pic/catchpic")) return reply;
			return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, clientKey, reply.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private static byte[] readFrame(InputStream in) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int previous = -1, b;
		while ((b = in.read()) >= 0) {
			if (previous == '\r' && b == '\n') {
				byte[] bytes = frame.toByteArray();
				return java.util.Arrays.copyOf(bytes, bytes.length - 1);
			}
			frame.write(b);
			previous = b;
		}
		return null;
	}

	/** RSA/PKCS#1 over as many blocks as the data needs. */
	static byte[] rsa(int mode, Key key, byte[] data) {
		try {
			int block = ((RSAKey) key).getModulus().bitLength() / 8 - (mode == Cipher.ENCRYPT_MODE ? 11 : 0);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += block) {
				out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A reply with success and message. */
	public static JSONObject reply(boolean success, String message) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("success", success);
			if (message != null) reply.put("message", message);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}
}
