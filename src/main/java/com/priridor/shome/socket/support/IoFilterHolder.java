/*
 * Builds MINA filters and codec factories for the socket chain. The logging filter and both codec
 * factories are made on first use and shared by later calls; these lazy checks are not
 * synchronized. The executor and keep-alive filters are new on every call. The keep-alive filter
 * sends "H:a" as a heartbeat request, answers one with "H:b", and closes the session when no
 * answer arrives in time.
 */
package com.priridor.shome.socket.support;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;

/**
 * Io Server filter Holder(by lazy loading)
 */
public class IoFilterHolder {
	
	// ======== static fields ================================ //

	private static LoggingFilter logFilter;// 打印日志
	private static ByteCodecFactory byteCodec;// byte过滤器
	private static TextLineCodecFactory textLineCodec;// 文本过滤器

	/*
	* 创建文本过滤器
	*/
	public static TextLineCodecFactory textLineCodecFactory() {
		if (textLineCodec == null) {
		    // 使用NUL作为行分隔符
		    textLineCodec  = new TextLineCodecFactory(Charset.forName("UTF-8"), LineDelimiter.NUL, LineDelimiter.NUL);
		    textLineCodec.setDecoderMaxLineLength(1024 * 1024);// 1M
		    textLineCodec.setEncoderMaxLineLength(1024 * 1024);// 1M
		}
		return textLineCodec;
	}
	
	/**
	 * 线程过滤器
	 * @param size 线程大小
	 * @return 过滤器
	 */
	public static ExecutorFilter executorFilter(int size) {
		// Size 0 uses MINA's default pool sizing; any other value is passed on as the maximum pool
		// size.
		if (size == 0) {
			return new ExecutorFilter();
		} else {
			return new ExecutorFilter(size);
		}
	}
	
	/**
	 * 打印日志过滤器
	 * @return 过滤器
	 */
	public static LoggingFilter loggingFilter() {
		if (logFilter == null) {
			logFilter = new LoggingFilter();
			// Only received messages are lowered to DEBUG; other events keep the filter's default
			// levels.
			logFilter.setMessageReceivedLogLevel(LogLevel.DEBUG);
		}
		return logFilter;
	}
	
	/**
	 * 二进制过滤器
	 * @return 过滤器
	 */
	public static ByteCodecFactory byteCodecFactory() {
		if (byteCodec == null) {
			byteCodec = new ByteCodecFactory();
		}
		return byteCodec;
	}
	
	/**
	 * 保持心跳
	 * @return 过滤器
	 */
	public static KeepAliveFilter keepAliveFilter() {
		KeepAliveFilter keepAliveFilter = new KeepAliveFilter(new KeepAliveMessageFactory() {
			private final String REQUEST_MESSAGE = "H:a";// 请求消息
			private final String RESPONSE_MESSAGE = "H:b";// 返回消息

			@Override
			public boolean isResponse(IoSession session, Object message) {
				// A reply may arrive as byte[] from ByteDecoder or as a String from the text
				// codec; both are compared with "H:b".
				if(message instanceof byte[]) {
					return RESPONSE_MESSAGE.equals(new String((byte[]) message));
				} else {
					return RESPONSE_MESSAGE.equals(message);
				}
			}

			@Override
			public boolean isRequest(IoSession session, Object message) {
				// Only a String equal to "H:a" counts as a request; byte[] input is not converted
				// here.
				return REQUEST_MESSAGE.equals(message);
			}

			@Override
			public Object getResponse(IoSession session, Object request) {
				return RESPONSE_MESSAGE;
			}

			@Override
			public Object getRequest(IoSession session) {
				return REQUEST_MESSAGE;
			}

		});
		// Both values are in seconds: a heartbeat is sent after 180 s idle, and the request times
		// out if no reply comes within 300 s.
		keepAliveFilter.setRequestInterval(180); //设置心跳时间间隔
		keepAliveFilter.setRequestTimeout(300);
		keepAliveFilter.setForwardEvent(true); // 空闲事件交给处理器, 未答复的请求才能超时
		keepAliveFilter.setRequestTimeoutHandler(new KeepAliveRequestTimeoutHandler() {
			// close(true) closes the session immediately, without waiting for pending writes.
			@Override
			public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
		    	// 心跳超时，立即关闭会话
		        session.close(true);
			}
		});
		return keepAliveFilter;
	}

}
