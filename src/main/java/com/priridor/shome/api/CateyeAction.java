/*
 * Wraps a connector bound to an address and port given by the caller, kept apart from ApiAction's
 * static connector; gatherDatas recreates a missing connector or reconnects one that is down.
 */
package com.priridor.shome.api;

import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.udp.api.ApiConnector;

import java.io.Serializable;

public class CateyeAction {
	
	private ApiConnector client;
	private String address;
	private int port;
	
	public CateyeAction(String address,int port) {
		this.address = address;
		this.port = port;
		client = new ApiConnector(address, port);
	}
	
	public void gatherDatas(String id,AcceptorCallback<?extends Serializable> callback) {
		if(client == null) {
			client = new ApiConnector(address, port);
		} else if(!client.isConnected()) {
			client.connect(null);
		}
	}
}
