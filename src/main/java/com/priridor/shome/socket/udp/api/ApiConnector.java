/*
 * Opens a MINA client connection to one server and runs a public-key exchange before reporting
 * success. connect builds or accepts a NioSocketConnector and waits for it. It then turns on read
 * operations so sendAndAcceptPubKey can read the server's reply synchronously, and after that
 * leaves later messages to the shared ApiConnectorIoHandler. The useRSA flag is set only when the
 * exchange completes, and it decides both what connect returns and whether sent encrypts outgoing
 * text with the server key. connect must run before sent or getSession, since session stays null
 * until a connection succeeds.
 */
package com.priridor.shome.socket.udp.api;

import android.util.Log;

import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.IoConstants;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.socket.support.IoFilterHolder;
import com.priridor.shome.utils.RSAHelper;
import com.priridor.shome.utils.ValidatorUtils;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.apache.mina.util.Base64;

/**
 * Api连接器<br>
 * 封装连接和初始化连接的配置
 *
 */
public class ApiConnector {
	private static final String tag = ApiConnector.class.getSimpleName();
	
	private String serverAddress; 
	private int serverPort;  
	private NioSocketConnector connector;
	/**
	 * Result of the latest connect attempt, read again by connect's return value and by
	 * isConnected; null before the first connect.
	 */
	private ConnectFuture connectFuture;
	/**
	 * Null until a connect succeeds, and not cleared when that session later closes.
	 */
	private IoSession session = null;
	/**
	 * True only after the key exchange finished; while true, sent encrypts and connect reports
	 * success.
	 */
	private boolean useRSA;
	
	/**
	 * One handler serves every connector built by this object, so registered callbacks survive
	 * reconnects while sessionClosed clears the keys.
	 */
	private ApiConnectorIoHandler handler = new ApiConnectorIoHandler();
	
	/**
	 * 创建一个Api连接器
	 * @param serverAddress		服务器地址
	 * @param serverPort		服务器端口号, 必须大于0
	 */
	public ApiConnector(String serverAddress, int serverPort) {
		// The address must pass either the domain or the IP check; the port is only checked to be
		// positive, with no upper bound.
		if (!ValidatorUtils.isDomain(serverAddress)
				&& !ValidatorUtils.isIp(serverAddress)) {
			throw new IllegalArgumentException("serverAddress is a incorrect expression!");
		}
		if (serverPort <= 0) {
			throw new IllegalArgumentException("serverPort must > 0");
		}
		
		this.serverAddress = serverAddress;  
		this.serverPort = serverPort;
	}

	/**
	 * 创建一个简单的{@link NioSocketConnector}连接器, 用于连接服务端.连接器默认包含以下对象:<br>
	 * 1. sessionConf 包含最小、最大缓冲区以及空闲时间的配置<br>
	 * 2. filterChain 包含解码器，log，以及keepAlive, 多线程处理过滤器<br>
	 * 3. setHandler 设置消息处理器<br>
	 * @return 返回{@link NioSocketConnector}对象
	 **/
	private NioSocketConnector buildSimpleConnector () {
		NioSocketConnector connector = new NioSocketConnector();
		
		// The read buffer starts at 1048576 bytes (1 MiB) and may adapt between 65536 (64 KiB) and
		// 1048576.
		connector.getSessionConfig().setMinReadBufferSize(65536);
		connector.getSessionConfig().setMaxReadBufferSize(1048576);
		connector.getSessionConfig().setReadBufferSize(1048576);
		connector.getSessionConfig().setReceiveBufferSize(1048576);
		
		connector.getSessionConfig().setReuseAddress(true);
		// After 30 seconds with no reads or writes, the handler's sessionIdle times out the oldest
		// pending action.
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 30);
		
		// Incoming data passes the filters in insertion order, so the executor hands codec,
		// logging and handler work off the I/O thread.
		connector.getFilterChain().addLast("executor", IoFilterHolder.executorFilter(0));
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(IoFilterHolder.byteCodecFactory()));
		connector.getFilterChain().addLast("logger", IoFilterHolder.loggingFilter());
		connector.getFilterChain().addLast("keepAlive", IoFilterHolder.keepAliveFilter());
		
		connector.setHandler(handler);
		return connector;
	}
	
	/**
	 * 连接服务器.
	 * @return true-连接成功, false-连接失败
	 */
	public boolean connect() {
		return connect(null);
	}
	
	/**
	 * 连接服务器.
	 * @param clientConnector 通信连接器, 该连接器可使用{@link ApiConnector#buildSimpleConnector()},<br>
	 * 若传递null值, 将invoke {@link ApiConnector#buildSimpleConnector()} 生成一个连接器
	 * @return true-连接成功, false-连接失败
	 */
	public boolean connect(NioSocketConnector clientConnector) {
		if (clientConnector == null) {
			connector = buildSimpleConnector();
		} else {
			connector = clientConnector;
		}
		
		try {
			// Blocks until the connect succeeds or fails; thread interrupts do not end the wait.
			connectFuture = connector.connect(new InetSocketAddress(serverAddress, serverPort)).awaitUninterruptibly();
			if ( ! connectFuture.isConnected()) {
				// A failed connector is disposed here because no close listener has been attached
				// yet to do it.
				connector.dispose();
				return false;
			}
			
			session = connectFuture.getSession();
			// Read operations must be on before the exchange so that session.read() in
			// sendAndAcceptPubKey can receive the server's reply.
			session.getConfig().setUseReadOperation(true);
			// 关闭的是本次连接的连接器, 而不是之后重连时新建的连接器
			final NioSocketConnector sessionConnector = connector;
			// Disposes this attempt's connector once its session closes, and clears the field only
			// if no later connect has replaced it.
			session.getCloseFuture().addListener(new IoFutureListener<IoFuture>(){
				@Override
				public void operationComplete(IoFuture future) {
					if (future.getSession().isClosing()) {
						sessionConnector.dispose();
						if (connector == sessionConnector) connector = null;
					}
				}
			});
			sendAndAcceptPubKey();
			// 公钥只读取一次, 之后的消息由handler处理, 不再排入读取队列
			session.getConfig().setUseReadOperation(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 公钥交换未完成(超时、发送失败或公钥无法解析)时关闭会话, 连接失败
		if ( ! useRSA && session != null) session.close(true);
		// Success needs both a live connection and a completed key exchange.
		return connectFuture.isConnected() && useRSA;
	}
	
	/**
	 * 向服务器发送客户端公钥, 并接收服务器端公钥.<br>
	 */
	private void sendAndAcceptPubKey() {
		try {
			// Cleared first so the key request below goes out as plain text and not encrypted.
			setUseRSA(false);
			
			KeyPair kPair = RSAHelper.generateKey();
			RSAPublicKey pubKey = (RSAPublicKey) kPair.getPublic();
			
			// The request text is ACTION_PUBLIC_KEY, the delimiter, then the client's encoded
			// public key in Base64; messageSent leaves this action out of its queue.
			WriteFuture writeFuture = sent(IoConstants.ACTION_PUBLIC_KEY, new String(Base64.encodeBase64(pubKey.getEncoded())));
			writeFuture.awaitUninterruptibly();
			if ( ! writeFuture.isWritten()) return;
			
			ReadFuture read = session.read();
			// Waits at most 30000 ms (30 s); the outcome is judged by isRead below.
			read.awaitUninterruptibly(30000);
			
			if (!read.isRead()) {
				Log.e(tag, "连接超时, 请重新连接.");
				session.close(true);
				return;
			}
			
			Object message = read.getMessage();
			if (message == null) {
				// A null message restarts the exchange with a freshly generated key pair.
				sendAndAcceptPubKey();
			} else {
				byte[] srcData = (byte[]) message;
				// The reply is taken to start with the same ACTION_PUBLIC_KEY plus delimiter
				// prefix as the request; the bytes after it are the server key in Base64.
				byte[] pubKeyBytes = Arrays.copyOfRange(srcData, (IoConstants.ACTION_PUBLIC_KEY + IoConstants.ACTION_DATA_DELIMITER).length(), srcData.length);
				
				RSAPublicKey serverPubKey = RSAHelper.decodePublicKey(Base64.decodeBase64(pubKeyBytes));
				setServerPubKey(serverPubKey);
				
				// Enabled last, so useRSA turns true only once the server key is stored; an
				// exception before this point leaves it false and connect closes the session.
				setUseRSA(true, pubKey, (RSAPrivateKey) kPair.getPrivate());			
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			session.close(true);
		}
			
	}
	
	/** 将请求数据发送至服务端 */
	public WriteFuture sent(String action, String message) {
		WriteFuture writeFuture = null;
		// Stored on the session so messageSent can log and queue the action that awaits a
		// response; each call overwrites the previous action.
		session.setAttribute(IoConstants.REQUEST_ACTION_KEY, action);
		
		String text = action + IoConstants.ACTION_DATA_DELIMITER + message;
		if (useRSA) {
			session.setAttribute(IoConstants.CLIENT_PUBLIC_KEY, handler.getClientPubKey().getEncoded());
			
			if (handler.getServerPubKey() == null)
				throw new RuntimeException("ServerPubKey为空,请向服务器发送请求拿取公钥!");
			// The whole action, delimiter and message string is encrypted with the server key and
			// sent as Base64 bytes; unencrypted sends write the String itself.
			byte[] encryptData = RSAHelper.encrypt(handler.getServerPubKey(), text.getBytes());
			
			byte[] base64Data = Base64.encodeBase64(encryptData);
			System.out.println(new String(base64Data));
			System.out.println(base64Data.length);
			
			writeFuture = session.write(base64Data);
		} else {
			writeFuture = session.write(text);
		}
		return writeFuture;
	}
	
	/** 获得当前连接器持有的session */
	public IoSession getSession() {
		return session;
	}
	
	/** 查询session是否可用 */
	public boolean isConnected() {
		// Needs both the current session and the connect result to be live; false before any
		// connect.
		return session != null && connectFuture != null &&
				session.isConnected() && connectFuture.isConnected();
	}

	/** 
	 * 是否采用RSA对数据进行验证, 如果采用, 该方法并不能设置相应的
	 * RSAPublicKey和RSAPrivateKey对象, 请使用{@link ApiConnector#setUseRSA(boolean, PublicKey, PrivateKey)}
	 */
	public void setUseRSA(boolean val) {
		this.useRSA = val;
	}
	
	/** 
	 * 是否采用RSA对数据进行验证. 
	 * @param pubKey	客户端公钥, 不可为null.<br>
	 * @param priKey	客户端私钥, 不可为null.<br>
	 */
	public void setUseRSA(boolean val, PublicKey pubKey, PrivateKey priKey) {
		// Keeps this flag and the handler's in step; the handler rejects null keys when val is
		// true.
		this.useRSA = val;
		handler.setUseRSA(val, pubKey, priKey);		
	}
	
	/**
	 * 设置服务器公钥. <br>
	 * 客户端发送到服务端的数据只能由服务端公钥加密, 而公钥信息来自于服务器.
	 * @param serverPubKey 服务器端公钥, 不为null. 服务器响应返回的数据将成为公钥
	 * @throws IllegalArgumentException if serverPubKey is null
	 */
	public void setServerPubKey(PublicKey serverPubKey) {
		handler.setServerPubKey(serverPubKey);
	}
	
	/** 添加当前连接的服务回调处理方法. 若key为action, 则根据action来更新 */
	public void addAcceptorCallback(String key, AcceptorCallback<SimpleData> callback) {
		// Callbacks are keyed by action, so a second call with the same key replaces the first,
		// including the built-in error callback under ACTION_ERROR.
		handler.addCallback(key, callback);
	}
	
}
