/*
 * Wraps a Thrift socket as a transport tagged with a channel name. It passes reads, writes, flush
 * and close straight through, and opens the socket only when it is not already open. Both key
 * getters cast the underlying socket to SSLSocket, so they need a TLS socket. Each returns the
 * base64 of the encoded public key of the first certificate in the session's local or peer chain.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.util.EncryptionUtil;

import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A connection between two devices over TLS on a channel. The public keys are those of the TLS
 * session's own and peer certificates, base64.
 */
public class TWhisperLinkTransport extends TTransport {
    private final TSocket socket;
    private final String channel;

    public TWhisperLinkTransport(TSocket socket, String channel) {
        this.socket = socket;
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public String getLocalPublicKey() {
        // A missing or empty local chain gives null; a socket that is not TLS makes the cast throw
        // ClassCastException.
        return publicKey(((SSLSocket) socket.getSocket()).getSession().getLocalCertificates());
    }

    public String getRemotePublicKey() {
        try {
            return publicKey(((SSLSocket) socket.getSocket()).getSession().getPeerCertificates());
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /**
     * The first entry of a chain is the end certificate, so its key is the one reported.
     */
    private static String publicKey(Certificate[] chain) {
        return (chain == null || chain.length == 0) ? null
                : EncryptionUtil.base64Encode(chain[0].getPublicKey().getEncoded());
    }

    @Override
    public boolean isOpen() {
        return socket.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        // The isOpen check lets open be called on a socket that is already connected, such as one
        // returned by accept, without reopening it.
        if (!socket.isOpen()) {
            socket.open();
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return socket.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        socket.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        socket.flush();
    }
}
