/*
 * Gives MINA a new ByteEncoder and ByteDecoder on each request, for CRLF-framed byte messages; the
 * session argument is ignored.
 */
package com.priridor.shome.socket.support;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ByteCodecFactory implements ProtocolCodecFactory {

	public ByteCodecFactory() {
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return new ByteEncoder();
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return new ByteDecoder();
	}
}
