/*
 * Builds Thrift server and client sockets, either plain TCP or TLS. Both TLS paths get a new
 * SSLContext from getSSLContext, set up with the key and trust managers of SecurityManagerFactory
 * and the random generator of EncryptionUtil, and then enable every cipher suite the socket
 * supports. The server path wraps the TLS socket in a TServerSocket with a client timeout. The
 * client path connects, completes the handshake and wraps the socket in a TWhisperLinkTransport
 * for the channel. Any failure in either TLS path comes back as a TTransportException of type
 * NOT_OPEN that carries the cause.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.WPSSLTransportParameters;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Plain and TLS sockets. TLS uses the platform's key and trust managers.
 */
public class TransportUtil {
    /**
     * Plain listener with no encryption; the TLS overload below is the secure one.
     */
    public static TServerSocket getTCPServerSocket(int port) throws TTransportException {
        return new TServerSocket(port);
    }

    /**
     * A TLS server socket; without parameters it requires client authentication.
     */
    public static TServerSocket getTCPServerSocket(int port, int clientTimeout,
            WPSSLTransportParameters parameters, PasswordProvider passwordProvider)
            throws TTransportException {
        // A null argument gets defaults with client authentication switched on, so a listener made
        // without parameters turns away clients that present no certificate.
        if (parameters == null) {
            parameters = new WPSSLTransportParameters();
            parameters.requireClientAuth(true);
        }
        try {
            SSLServerSocket socket = (SSLServerSocket) getSSLContext(parameters)
                    .getServerSocketFactory().createServerSocket(port);
            // The supported suites are stored into the parameters, replacing any earlier value,
            // and are then read back from the field to enable them.
            parameters.setCipherSuites(socket.getSupportedCipherSuites());
            socket.setEnabledCipherSuites(parameters.cipherSuites);
            // With true, the handshake fails for any client whose certificate the trust managers
            // do not accept.
            socket.setNeedClientAuth(parameters.clientAuth);
            return new TServerSocket(socket, clientTimeout);
        } catch (Exception e) {
            // Any exception, whether from the context, the cast or the bind, is wrapped, so
            // callers handle only TTransportException.
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Could not create secure server socket on port " + port, e);
        }
    }

    /**
     * An open TLS connection to the host on the channel.
     */
    public static TWhisperLinkTransport getSecureTransport(String host, int port, int timeout,
            String channel) throws TTransportException {
        WPSSLTransportParameters parameters = new WPSSLTransportParameters();
        try {
            // The socket is created unconnected so that its suites can be set before connect.
            SSLSocket socket = (SSLSocket) getSSLContext(parameters).getSocketFactory().createSocket();
            parameters.setCipherSuites(socket.getSupportedCipherSuites());
            socket.setEnabledCipherSuites(parameters.cipherSuites);
            // The one timeout value limits both the connect and, through setSoTimeout, each later
            // read.
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            // Handshaking here makes certificate and protocol failures show up in this call and
            // not on the first read.
            socket.startHandshake();
            return new TWhisperLinkTransport(new TSocket(socket), channel);
        } catch (Exception e) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Could not connect securely to " + host + ":" + port, e);
        }
    }

    /**
     * A new context is built on every call; parameters.protocol names the TLS protocol passed to
     * SSLContext.getInstance.
     */
    private static SSLContext getSSLContext(WPSSLTransportParameters parameters) throws Exception {
        SSLContext context = SSLContext.getInstance(parameters.protocol);
        SecurityManagerFactory managers = SecurityManagerFactory.getInstance();
        context.init(managers.getKeyManagers(), managers.getTrustManagers(),
                EncryptionUtil.randomGenerator);
        return context;
    }
}
