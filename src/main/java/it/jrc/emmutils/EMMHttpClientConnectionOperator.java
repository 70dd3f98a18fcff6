/*
 * Opens pooled HTTP connections through the default operator. When a TLS handshake fails because
 * the server rejected the SNI host name, it retries once with SNI turned off. The switch is the
 * ENABLE_SNI attribute of the shared HttpContext, which EMMSSLSocketFactory reads when layering
 * TLS. Once set to false, it stays false for later connections that use the same context.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpHost;
import org.apache.http.config.Lookup;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EMMHttpClientConnectionOperator extends DefaultHttpClientConnectionOperator {

	private static Logger logger = LogManager.getLogger("EMMHttpClientConnectionOperator");

	public EMMHttpClientConnectionOperator(final Lookup<ConnectionSocketFactory> socketFactoryRegistry) {
		super(socketFactoryRegistry, null, null);
	}

	@Override
	public void connect(final ManagedHttpClientConnection conn, final HttpHost host,
			final InetSocketAddress localAddress, final int connectTimeout, final SocketConfig socketConfig,
			final HttpContext context) throws IOException {
		try {
			super.connect(conn, host, localAddress, connectTimeout, socketConfig, context);
		} catch (SSLProtocolException e) {
			// The failed socket is closed before any retry or rethrow, and the retry opens a new
			// one.
			Socket socket = conn.getSocket();
			if (socket != null) {
				socket.close();
			}
			Boolean enableSniValue = (Boolean) context.getAttribute(EMMSSLSocketFactory.ENABLE_SNI);
			// A missing attribute counts as enabled, the same rule EMMSSLSocketFactory applies.
			boolean enableSni = enableSniValue == null || enableSniValue.booleanValue();
			if (enableSni && e.getMessage() != null
					&& e.getMessage().equals("handshake alert:  unrecognized_name")) {
				logger.warn("Server saw wrong SNI host, retrying without SNI");
				context.setAttribute(EMMSSLSocketFactory.ENABLE_SNI, false);
				// This call runs outside the try, so a failure here propagates and there is at
				// most one retry.
				super.connect(conn, host, localAddress, connectTimeout, socketConfig, context);
			} else {
				throw e;
			}
		}
	}
}
