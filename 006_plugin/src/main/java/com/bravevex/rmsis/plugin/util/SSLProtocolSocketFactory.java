/*
 * Creates HTTPS sockets for Commons HttpClient from the JVM's default SSL socket factory. Every
 * socket passes through verifyHost, which sets HTTPS endpoint identification so the handshake
 * checks the server certificate against the host name.
 */
package com.bravevex.rmsis.plugin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets for HttpClient through the JVM's SSL context (its trust store), with the connection timeout applied.
 */
public class SSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory getFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * The parameters are set on the socket before any handshake, so the host name check applies
	 * when the connection is made.
	 */
	private Socket verifyHost(Socket socket) {
		SSLSocket sslSocket = (SSLSocket) socket;
		SSLParameters sslParams = sslSocket.getSSLParameters();
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParams);
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return verifyHost(getFactory().createSocket(host, port, localAddress, localPort));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// When params is null or the timeout is 0, the plain factory call is used, which connects
		// without a time limit.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// An unconnected socket is created first so that connect can take the timeout; it is bound
		// to the local address and then connected.
		Socket socket = verifyHost(getFactory().createSocket());
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return verifyHost(getFactory().createSocket(host, port));
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return verifyHost(getFactory().createSocket(socket, host, port, autoClose));
	}
}
