/*
 * Wraps another SSLSocketFactory and limits each socket it returns to TLS 1.2 and 1.3. Every
 * createSocket overload forwards its arguments to the delegate and passes the result through
 * enableTls, while the cipher-suite lists come straight from the delegate. setContext swaps the
 * delegate, so only sockets created after that call use the new context.
 */
package com.mivivio.helpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that hands out TLS sockets with only TLS 1.2 and later enabled, using the
 * default trust. It works as built, on the platform's default TLS context; setContext switches
 * it to another context.
 */
public class TLSSocketFactory extends SSLSocketFactory {
	/**
	 * Enabled in this order, and a version the socket does not support is dropped; a socket
	 * supporting TLSv1, TLSv1.1 and TLSv1.2 ends with only TLSv1.2 enabled.
	 */
	private static final String[] PROTOCOLS = { "TLSv1.2", "TLSv1.3" };

	/**
	 * Replaced by setContext; sockets already handed out keep the settings of the factory that
	 * made them.
	 */
	private SSLSocketFactory delegate;

	public TLSSocketFactory() {
		delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public void setContext(SSLContext context) {
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTls(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Keeps the supported protocols among TLS 1.2 and 1.3.
	 */
	private Socket enableTls(Socket socket) {
		// Any socket that is not an SSLSocket is returned unchanged.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			List<String> enabled = new ArrayList<String>();
			for (String protocol : PROTOCOLS) {
				if (supported.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			// When the socket supports neither version, its enabled protocols stay as the delegate
			// set them rather than being emptied.
			if (!enabled.isEmpty()) {
				sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
			}
		}
		return socket;
	}
}
