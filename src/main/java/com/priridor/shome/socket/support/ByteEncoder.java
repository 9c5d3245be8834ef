/*
 * Writes a String (as UTF-8) or a byte[] followed by CRLF, the framing ByteDecoder splits on.
 */
package com.priridor.shome.socket.support;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.textline.LineDelimiter;

public class ByteEncoder extends ProtocolEncoderAdapter {
	private static final Charset charset = Charset.forName("UTF-8");

	public ByteEncoder() {
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		IoBuffer buff = IoBuffer.allocate(64).setAutoExpand(true);
		// A message of any other type writes only the CRLF.
		if (message instanceof String) {
			buff.putString(message.toString(), charset.newEncoder());
		}
		if (message instanceof byte[]) {
			buff.put((byte[])message);
		}
		// 消息末尾追加CRLF换行符作为消息分隔
		buff.putString(LineDelimiter.CRLF.getValue(), charset.newEncoder());
		// Flip sets the limit to the bytes written and the position to 0, so the whole message is
		// sent.
		buff.flip();
		out.write(buff);
	}
}
