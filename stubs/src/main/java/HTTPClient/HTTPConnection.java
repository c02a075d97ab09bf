// Stand-in for the HTTPClient library's HTTPConnection: requests to one server, directly or
// through a proxy, written as HTTP/1.0 over JDK sockets (the JDK's HTTP clients take a status such
// as the registration server's 1001 for "100 Continue"); https through the SSL socket factory set.
package HTTPClient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.sun.security.cert.internal.x509.X509V1CertImpl;

/**
 * Connection to an http or https server. Each request opens its own socket.
 */
public class HTTPConnection
{
    private static final Pattern s_realm = Pattern.compile("realm=\"([^\"]*)\"");

    private static boolean s_allowUserInteraction = false;
    private static int s_defaultTimeout = 0;
    private static int s_defaultConnTimeout = 0;

    /** The last Proxy-Authorization the prompter gave, by proxy "host:port"; sent up front. */
    private static final Map<String, String> s_proxyAuth = new HashMap<String, String>();

    private final String m_protocol;
    private final String m_host;
    private final int m_port;
    private String m_proxyHost = System.getProperty("http.proxyHost");
    private int m_proxyPort = Integer.getInteger("http.proxyPort", 80);
    private int m_timeout = s_defaultTimeout;
    private int m_connTimeout = s_defaultConnTimeout;
    private SSLSocketFactory m_sslFactory = null;
    private SSLSession m_session = null;

    /**
     * An http connection to the host's port 80.
     */
    public HTTPConnection(String host)
    {
        this("http", host, 80);
    }

    /**
     * @throws ProtocolNotSuppException unless the URL is http or https
     */
    public HTTPConnection(URL url) throws ProtocolNotSuppException
    {
        this(url.getProtocol(), url.getHost(), url.getPort());
        if (!m_protocol.equals("http") && !isHttps())
        {
            throw new ProtocolNotSuppException("Unsupported protocol '" + m_protocol + "'");
        }
    }

    private HTTPConnection(String protocol, String host, int port)
    {
        m_protocol = protocol;
        m_host = host;
        m_port = port != -1 ? port : protocol.equals("https") ? 443 : 80;
    }

    /** Whether the prompter may be asked for authorization. */
    public static void setDefaultAllowUserInteraction(boolean allow)
    {
        s_allowUserInteraction = allow;
    }

    /** Read timeout in milliseconds (0: none) for connections created afterwards. */
    public static void setDefaultTimeout(int millis)
    {
        s_defaultTimeout = millis;
    }

    /** Connect timeout in milliseconds (0: none) for connections created afterwards. */
    public static void setDefaultConnectionTimeout(int millis)
    {
        s_defaultConnTimeout = millis;
    }

    public void setTimeout(int millis)
    {
        m_timeout = millis;
    }

    public void setConnectionTimeout(int millis)
    {
        m_connTimeout = millis;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    /**
     * @return the proxy host (by default the http.proxyHost system property), or null for none
     */
    public String getProxyHost()
    {
        return m_proxyHost;
    }

    /**
     * @return the proxy port (by default the http.proxyPort system property, else 80)
     */
    public int getProxyPort()
    {
        return m_proxyPort;
    }

    /**
     * @param host the proxy host, or null to connect directly
     */
    public void setCurrentProxy(String host, int port)
    {
        m_proxyHost = host;
        m_proxyPort = port;
    }

    /** Socket factory for https. */
    public void setSSLSocketFactory(SSLSocketFactory factory)
    {
        m_sslFactory = factory;
    }

    /**
     * Opens and closes a connection to the proxy, or to the server when there is none; for https
     * the TLS handshake with the server is made, giving getSSLSession.
     */
    public void connect() throws IOException
    {
        open().close();
    }

    /**
     * @return the session of the last https connection, its peer chain also readable as
     *         javax.security.cert certificates; null before one
     */
    public SSLSession getSSLSession()
    {
        final SSLSession session = m_session;
        if (session == null)
        {
            return null;
        }
        return (SSLSession) Proxy.newProxyInstance(HTTPConnection.class.getClassLoader(), new Class<?>[] { SSLSession.class },
            (proxy, method, args) ->
            {
                if (method.getName().equals("getPeerCertificateChain"))
                {
                    return getPeerCertificateChain(session);
                }
                try
                {
                    return method.invoke(session, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            });
    }

    private static javax.security.cert.X509Certificate[] getPeerCertificateChain(SSLSession session)
        throws SSLPeerUnverifiedException
    {
        Certificate[] certs = session.getPeerCertificates();
        javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
        {
            chain[i] = new X509V1CertImpl((java.security.cert.X509Certificate) certs[i]);
        }
        return chain;
    }

    public HTTPResponse Get(String file) throws IOException, ModuleException
    {
        return request("GET", file, new NVPair[0], null, null);
    }

    /**
     * Posts the pairs as a form (application/x-www-form-urlencoded); pairs without a value are
     * left out.
     */
    public HTTPResponse Post(String file, NVPair[] form) throws IOException, ModuleException
    {
        StringBuilder body = new StringBuilder();
        for (NVPair pair : form)
        {
            if (pair.getValue() != null)
            {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
            }
        }
        NVPair[] headers = { new NVPair("Content-Type", "application/x-www-form-urlencoded") };
        return request("POST", file, headers, body.toString().getBytes(StandardCharsets.US_ASCII), null);
    }

    /**
     * Posts the data, with the pairs as request headers (those without a value left out).
     */
    public HTTPResponse Post(String file, byte[] data, NVPair[] headers) throws IOException, ModuleException
    {
        return request("POST", file, headers, data, null);
    }

    /**
     * Sends the request head with the pairs as headers; the caller then writes the body to the
     * stream and closes it before reading the response.
     */
    public HTTPResponse Post(String file, HttpOutputStream body, NVPair[] headers) throws IOException, ModuleException
    {
        return request("POST", file, headers, null, body);
    }

    /**
     * Sends a request; an http proxy's 407 is answered once through the prompter, unless the body
     * is streamed.
     */
    private HTTPResponse request(String method, String file, NVPair[] headers, byte[] data, HttpOutputStream stream)
        throws IOException
    {
        String uri = m_protocol + "://" + m_host + ":" + m_port + file;
        log(method + " " + uri + (m_proxyHost != null ? " through proxy " + m_proxyHost + ":" + m_proxyPort : ""));
        boolean toProxy = m_proxyHost != null && !isHttps();
        if (stream != null && toProxy)
        {
            // a streamed body can't be sent again after a 407, so the proxy is answered up front
            authorize(null);
        }
        for (int attempt = 0; ; attempt++)
        {
            Socket socket = open();
            // Only a proxy's Basic 407 is retried here, and any other status is returned as it is;
            // the library's modules also follow redirects, keep cookies and answer a server's 401.
            HTTPResponse response = send(socket, method, toProxy ? uri : file, headers, data, stream, toProxy);
            if (stream != null || !toProxy || response.readHead() != 407 || attempt > 0 || !authorize(response))
            {
                return response;
            }
            socket.close();
        }
    }

    /**
     * Opens a socket to the proxy or the server. For https, it is tunnelled through the proxy
     * (whose 407 is answered once through the prompter) and handshaken with the socket factory.
     */
    private Socket open() throws IOException
    {
        boolean viaProxy = m_proxyHost != null;
        for (int attempt = 0; ; attempt++)
        {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(viaProxy ? m_proxyHost : m_host, viaProxy ? m_proxyPort : m_port), m_connTimeout);
            socket.setSoTimeout(m_timeout);
            if (!isHttps())
            {
                return socket;
            }
            HTTPResponse tunnel = null;
            if (viaProxy)
            {
                log("CONNECT " + m_host + ":" + m_port + " through proxy " + m_proxyHost + ":" + m_proxyPort);
                tunnel = send(socket, "CONNECT", m_host + ":" + m_port, new NVPair[0], null, null, true);
            }
            if (tunnel == null || tunnel.readHead() / 100 == 2)
            {
                SSLSocketFactory factory = m_sslFactory != null ? m_sslFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket ssl = (SSLSocket) factory.createSocket(socket, m_host, m_port, true);
                ssl.startHandshake();
                m_session = ssl.getSession();
                return ssl;
            }
            socket.close();
            if (tunnel.readHead() != 407 || attempt > 0 || !authorize(tunnel))
            {
                throw new IOException("Proxy " + m_proxyHost + ":" + m_proxyPort + " refused the tunnel to "
                                      + m_host + ":" + m_port + ": " + tunnel);
            }
        }
    }

    /**
     * Writes a request head (and the body, unless streamed) to the socket.
     *
     * @param toProxy whether the request is read by the proxy, which gets the Proxy-Authorization
     */
    private HTTPResponse send(Socket socket, String method, String target, NVPair[] headers, byte[] data,
                              HttpOutputStream stream, boolean toProxy) throws IOException
    {
        // In this stub each request goes out as HTTP/1.0 on its own socket, whereas the library
        // speaks HTTP/1.1 and keeps connections open for reuse.
        StringBuilder head = new StringBuilder(method + " " + target + " HTTP/1.0\r\nHost: " + m_host + ":" + m_port + "\r\n");
        String auth;
        synchronized (s_proxyAuth)
        {
            auth = toProxy ? s_proxyAuth.get(m_proxyHost + ":" + m_proxyPort) : null;
        }
        if (auth != null)
        {
            head.append("Proxy-Authorization: ").append(auth).append("\r\n");
        }
        for (NVPair header : headers)
        {
            if (header.getValue() != null)
            {
                head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        if (data != null || stream != null)
        {
            head.append("Content-Length: ").append(data != null ? data.length : stream.getLength()).append("\r\n");
        }
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (stream != null)
        {
            stream.attach(out);
        }
        else
        {
            if (data != null)
            {
                out.write(data);
            }
            out.flush();
        }
        return new HTTPResponse(target.startsWith("/") ? m_protocol + "://" + m_host + ":" + m_port + target : target,
                                socket, stream);
    }

    /**
     * Asks the prompter for the proxy user and password to answer a Basic challenge (or, without
     * a response, the one expected) with.
     *
     * @return whether an answer was given
     */
    private boolean authorize(HTTPResponse response) throws IOException
    {
        AuthorizationPrompter prompter = DefaultAuthHandler.getAuthorizationPrompter();
        String challenge = response != null ? response.getHeaderField("Proxy-Authenticate") : "Basic";
        // Only Basic is answered in this stub; the library's default handler also answers Digest
        // challenges.
        if (!s_allowUserInteraction || prompter == null || challenge == null || !challenge.regionMatches(true, 0, "Basic", 0, 5))
        {
            return false;
        }
        Matcher realm = s_realm.matcher(challenge);
        AuthorizationInfo info = new AuthorizationInfo(m_proxyHost, m_proxyPort, "Basic", realm.find() ? realm.group(1) : null);
        log("proxy authorization asked: " + info);
        NVPair answer = prompter.getUsernamePassword(info, true);
        if (answer == null)
        {
            return false;
        }
        String auth = "Basic " + Base64.getEncoder().encodeToString((answer.getName() + ":" + answer.getValue())
                                                                    .getBytes(StandardCharsets.UTF_8));
        synchronized (s_proxyAuth)
        {
            s_proxyAuth.put(m_proxyHost + ":" + m_proxyPort, auth);
        }
        return true;
    }

    private boolean isHttps()
    {
        return m_protocol.equals("https");
    }

    /**
     * Prints to stderr when the HTTPClient.log.mask system property is not 0.
     */
    static void log(String msg)
    {
        if (Integer.getInteger("HTTPClient.log.mask", 0) != 0)
        {
            System.err.println("HTTPClient: " + msg);
        }
    }
}
