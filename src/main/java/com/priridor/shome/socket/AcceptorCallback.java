package com.priridor.shome.socket;

import com.priridor.shome.socket.model.ModelWrapper;

/**
 * 		socket消息回调函数
 */
public interface AcceptorCallback<Model extends ModelWrapper> {
	
	/**
	 * 向服务端发送数据，返回结果
	 */
	public void onResult(Model result) throws Exception;
	
	/**
	 * 当前读写器是否空闲
	 */
	public void readerOrWriterIdleHandler() throws Exception;
}
