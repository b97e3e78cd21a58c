package encoding;

import com.solrator.identityGuard.mobile.sdk.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Custom SSL SocketFactory that restricts sockets to a configured set of TLS ciphers and protocols.
 * <p>
 * To use, simply call {@link HttpsURLConnection#setSSLSocketFactory} with {@link TlsSocketFactory#TlsSocketFactory()}.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private static final String logTag = "b";

    /**
     * Default TLS protocols (ordered by preference).
     */
    public static final String[] defaultProtocols = new String[] {
            "TLSv1.2",
            "TLSv1.3"
    };

    /**
     * Default TLS cipher suites (ordered by preference).
     */
    public static final String[] defaultCipherSuites = new String[] {
            // TLS 1.3
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",

            "TLS_CHACHA20_POLY1305_SHA256",

            // TLS 1.2
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", // 0xC02B
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",   // 0xC02F

            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", // 0xC02C
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",   // 0xC030

            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", // 0xCCA9
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",   // 0xCCA8

            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",  // 0x009E
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",  // 0x009F

            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",  // 0x0067
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",  // 0x006B

            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", // 0xC023
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", // 0xC024
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",   // 0xC027
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"    // 0xC028
    };

    /**
     * Static, so setter calls affect every instance and every socket created afterwards. An empty
     * array means no custom choice has been made, and the getters then return the defaults.
     */
    private static String[] customProtocols = new String[0];
    private static String[] customCipherSuites = new String[0];

    public TlsSocketFactory() { }

    /**
     * Applies the configured lists to a newly created socket, narrowed to what the platform
     * supports. Support is checked again for every socket. The log reads the lists back from the
     * socket, so it shows what was actually enabled.
     */
    private void configureSocket(SSLSocket socket) throws IOException {
        final var protocols = filterProtocols(getProtocols());
        socket.setEnabledProtocols(protocols);

        final var ciphers = filterCipherSuites(getCipherSuites());
        socket.setEnabledCipherSuites(ciphers);

        Logger.debug(logTag, "Enabled {} TLS protocols: {}", socket.getEnabledProtocols().length, String.join(", ", socket.getEnabledProtocols()));
        Logger.debug(logTag, "Enabled {} TLS ciphers: {}", socket.getEnabledCipherSuites().length, String.join(", ", socket.getEnabledCipherSuites()));
    }

    /**
     * Returns the configured cipher suites.
     *
     * @return cipher suites
     */
    public static String[] getCipherSuites() {
        // An empty custom list falls back to the defaults. This includes a list left empty because
        // setCipherSuites found no supported suite.
        if (customCipherSuites.length > 0) {
            return customCipherSuites;
        }

        return defaultCipherSuites;
    }

    /**
     * Filters a list of SSL cipher suites by removing suites that aren't supported by this device.
     *
     * @param cipherSuites SSL cipher suites
     * @return supported cipher suites
     */
    private static String[] filterCipherSuites(String[] cipherSuites) {
        final var userRequestedCipherSuites = new ArrayList<>(Arrays.asList(cipherSuites));

        // Support is judged by the platform default factory, which is the same factory that
        // creates the sockets here.
        final var supportedCipherSuites = new ArrayList<>(Arrays.asList(HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites()));

        // retainAll keeps the caller's order, so the preference order survives filtering.
        // Duplicate names in the input are kept.
        userRequestedCipherSuites.retainAll(supportedCipherSuites);

        return userRequestedCipherSuites.toArray(new String[0]);
    }

    /**
     * Returns the configured protocols.
     *
     * @return protocols
     */
    public static String[] getProtocols() {
        return customProtocols.length == 0
                ? defaultProtocols
                : customProtocols;
    }

    /**
     * Filters a list of SSL/TLS protocols by removing protocols that aren't supported by this device.
     *
     * @param protocols SSL/TLS protocols to filter
     * @return supported protocols
     */
    private static String[] filterProtocols(String[] protocols) throws IOException {
        // Supported protocols are read from an unconnected socket, because SSLSocketFactory offers
        // no getSupportedProtocols.
        final var defaultSocket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();

        final var supportedProtocols = new ArrayList<>(Arrays.asList(defaultSocket.getSupportedProtocols()));

        final var userRequestedProtocols = new ArrayList<>(Arrays.asList(protocols));

        userRequestedProtocols.retainAll(supportedProtocols);

        return userRequestedProtocols.toArray(new String[0]);
    }

    /**
     * Sets one or more cipher suites to enable by default.
     *
     * @param cipherSuites cipher suites
     */
    public static void setCipherSuites(String[] cipherSuites) {
        final var requested = new ArrayList<>(Arrays.asList(cipherSuites));

        final var filtered = new ArrayList<>(Arrays.asList(filterCipherSuites(cipherSuites)));

        // Leaves only the names the platform rejected, for the error log. The filtered list is
        // what gets stored. For example, requesting A and B when only B is supported logs A and
        // stores [B].
        requested.removeAll(filtered);

        if (requested.size() != 0) {
            Logger.error(logTag, "Unsupported TLS cipher suites: {} ", String.join(", ", requested.toArray(new String[0])));
        }

        customCipherSuites = filtered.toArray(new String[filtered.size()]);
    }

    /**
     * Configures one or more SSL/TLS protocols to enable for the custom SSL socket factory.
     *
     * @param protocols SSL/TLS protocols
     */
    public static void setProtocols(String[] protocols) throws IOException {
        final var requested = new ArrayList<>(Arrays.asList(protocols));

        final var filtered = new ArrayList<>(Arrays.asList(filterProtocols(protocols)));

        requested.removeAll(filtered);

        if (requested.size() != 0) {
            Logger.error(logTag, "Unsupported TLS protocols: {} ", String.join(", ", requested.toArray(new String[0])));
        }

        // If no requested protocol is supported, this stores an empty array, and getProtocols
        // returns the defaults again.
        customProtocols = filtered.toArray(new String[filtered.size()]);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Creation is delegated to the platform default factory, and the socket is then narrowed.
        // This factory must not be installed as that default, or each create call would end up
        // calling itself.
        final var socket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();

        configureSocket(socket);

        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        final var socket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);

        configureSocket(socket);

        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        final var socket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port, localHost, localPort);

        configureSocket(socket);

        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        final var socket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);

        configureSocket(socket);

        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        final var socket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(address, port, localAddress, localPort);

        configureSocket(socket);

        return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        final var socket = (SSLSocket)HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(s, host, port, autoClose);

        configureSocket(socket);

        return socket;
    }

    /**
     * Returns the default cipher suites supported by the Android device.
     *
     * @return cipher suites
     */
    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the platform's defaults, not the configured list. Only sockets made by
        // createSocket are narrowed.
        return HttpsURLConnection.getDefaultSSLSocketFactory().getDefaultCipherSuites();
    }

    /**
     * Returns the cipher suites supported by the Android device.
     *
     * @return cipher suites
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites();
    }
}
