/*
 * Builds a socket factory from a fresh TLS SSLContext and passes every createSocket call through
 * enableTLS, which adds TLSv1.1 and TLSv1.2 to the socket's enabled protocols where they are
 * supported. Cipher suite lists pass straight through from the delegate. CheckoutImageTask creates
 * one for each upload and sets it on its HttpsURLConnection.
 */
package com.elsadex.libs.spa.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory (default key and trust managers), with TLSv1.1 and TLSv1.2
 * switched on in every socket when the platform supports them: older Android versions support
 * but do not enable them.
 */
public class TLSCompatSocketFactory extends SSLSocketFactory
{
    /**
     * Added in this order after the socket's existing protocols.
     */
    private static final String[] COMPAT_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public TLSCompatSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // The null arguments also leave the random source to the platform's default.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // A TLS socket layered over an already connected socket gets the same protocols.
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // An unconnected socket: protocols set now take effect when its handshake runs later.
        return enableTLS(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /** Adds the supported ones of TLSv1.1 and TLSv1.2 to the socket's enabled protocols. */
    private Socket enableTLS(Socket socket)
    {
        // Non-TLS sockets are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Protocols are only ever added, never removed. With supported {TLSv1, TLSv1.1,
            // TLSv1.2} and enabled {TLSv1}, the result is {TLSv1, TLSv1.1, TLSv1.2}. If only TLSv1
            // is supported, enabled stays {TLSv1}.
            Set<String> supported = new LinkedHashSet<>(Arrays.asList(sslSocket.getSupportedProtocols()));
            Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : COMPAT_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // Sets the union, keeping the original order first.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
