/*
 * Splits an incoming stream into CRLF-terminated messages and emits each one's bytes without the
 * CRLF. Bytes of an unfinished message are kept in the session attribute "context" between calls,
 * so one message may span several reads. A message reaching MAX_LENGTH bytes drops that buffer and
 * fails with ProtocolDecoderException.
 */
package com.priridor.shome.socket.support;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class ByteDecoder extends ProtocolDecoderAdapter {

	private static final int MAX_LENGTH = 1024 * 1024;// 单条消息最大长度 1M

	@Override
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// 取出会话中缓存的未完成消息
		IoBuffer buff = (IoBuffer) session.getAttribute("context");
		if (buff == null) {
			buff = IoBuffer.allocate(64).setAutoExpand(true);
		}
		
		// 保存之前的标识符; '\r' 可能是上次读取的最后一个字节
		byte pre = buff.position() > 0 ? buff.get(buff.position() - 1) : 0x00;
		while (in.hasRemaining()) {
			byte current = in.get();
			// A lone '\n', or a '\r' not followed by '\n', stays part of the message.
			if (pre == '\r' && current == '\n') {// 如果前一个和这一个均是'\r'和'\n'，表明这一整个字符串读取完成
				// 将buffer翻转，用于读取
				buff.flip();
				// 获取buffer数据
				byte[] bytes = new byte[buff.limit() - 1];// 因为最后一个字节是"\r"所以要丢弃，故此处-1
				buff.get(bytes);
				// 清空缓存
				buff = IoBuffer.allocate(64).setAutoExpand(true);
				out.write(bytes);// 写Buffer
			} else {
				// 保存未保存完的字节到context中
				if (buff.position() >= MAX_LENGTH) {
					session.removeAttribute("context");
					throw new ProtocolDecoderException("Message length exceeds " + MAX_LENGTH + " bytes");
				}
				buff.put(current);
			}
			pre = current;
		}
		session.setAttribute("context", buff);
	}
}
