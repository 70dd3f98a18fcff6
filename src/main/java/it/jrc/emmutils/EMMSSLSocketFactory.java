package it.jrc.emmutils;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Allows avoiding sending the remote host address (SNI) in the SSL negotiation.
 * This SSL Factory uses context attributes to achieve that.
 */
public class EMMSSLSocketFactory extends SSLConnectionSocketFactory {
    
	public static final String ENABLE_SNI = "__enable_sni__";

	// host names are checked here against the real target, since the target handed to the
	// parent class may be empty when SNI is disabled
	private final HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();


	public EMMSSLSocketFactory(final SSLContext sslContext,final String[] supportedProtocols) {
        super(sslContext, supportedProtocols, null, new NoopHostnameVerifier());
    }

    @Override
    public Socket createLayeredSocket(
            final Socket socket,  final String target, final int port, final HttpContext context)
                    throws IOException {
        Boolean enableSniValue = (Boolean) context.getAttribute(ENABLE_SNI);
        boolean enableSni = enableSniValue == null || enableSniValue.booleanValue();

        Socket layered = super.createLayeredSocket(socket, enableSni ? target : "", port, context);
        if (layered instanceof SSLSocket) {
            if (!hostnameVerifier.verify(target, ((SSLSocket) layered).getSession())) {
                layered.close();
                throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
            }
        }
        return layered;
    }
}
