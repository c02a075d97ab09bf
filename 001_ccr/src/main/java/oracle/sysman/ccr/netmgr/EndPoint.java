package oracle.sysman.ccr.netmgr;

import HTTPClient.AuthorizationPrompter;
import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;
import HTTPClient.http.Handler;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

import oracle.sysman.ccr.collector.cmd.CollectionXMLFileParser;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.TrustedKeystore;
import oracle.sysman.ccr.util.TrustedKeystoreException;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.xml.sax.SAXException;

/**
 * HTTP(S) connection to an Oracle Configuration Manager server endpoint.
 */
public class EndPoint
{
    private static Logger s_logger = Logger.getInstance(EndPoint.class);

    private static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.netmgr.NetMgr");

    /** Response header carrying the upload result. */
    private static final String UPLOAD_RESPONSE_HEADER_NAME = "EM_UPLOAD_NOTIF_RESPONSE";

    /** Block size - 4K. */
    private static final int PACKAGE_SIZE = 4096;

    public static final String REGISTRATION_URI = "/emccr/registerUser";

    private static final String HTTP_PROTOCOL = "http";

    private static final String HTTPS_PROTOCOL = "https";

    /** Collection URL. */
    private URL                 m_URL = null;

    /** HTTPClient connection. */
    private HTTPConnection      m_connection = null;

    /** Size of the collection file being sent. */
    private long                m_collFileSize = 0;

    /**
     * This version is sent as X-ORCL-CCRCOLLPROT with getUpdates, registerUser and collection
     * uploads.
     */
    private static final String COLLECTOR_PROTOCOL_VER = "10.2.2.0.0";

    /**
     * Declare what HTTP 500-level error code  means.
     *
     */
    private static final int HTTP_INTERNAL_ERROR = 500;

    private String m_strOrgId = null;
    private String m_strHostname = null;
    private String m_strHomePath = null;
    private String m_strRegistrationKey = null;

    /**
     * This is written only by sslInit. The context it guards is shared by every https EndPoint.
     */
    private static boolean s_bSSLInitialized = false;
    private static java.security.SecureRandom s_secureRandom = null;
    private static KeyStore s_caKeystore = null;

    private static SSLContext s_sslContext = null;
    private static TrustManager[] s_trustManagers = null;
    private static RE s_unknownHostRE = null;
    private static RE s_portOutOfRangeRE = null;

    private static RE s_patternCN = null;
    private static RE s_patternDot = null;
    private static RE s_patternWildcard = null;

    private static int DEFAULT_CONNECT_TIMEOUT = 0;  // default connect timeout in milliseconds
    private static int DEFAULT_READ_TIMEOUT = 0;     // default read timeout in milliseconds
    /**
     * 60000 ms is 60 seconds. It is used only when ccr.netmgr.timeout.register is not set or the
     * configuration is not initialized.
     */
    private static int DEFAULT_REGISTER_TIMEOUT = 60000; // default register timeout in milliseconds - 60 sec

    /*
     * static code block to register the providers etc.
     * Errors compiling the regular expressions are ignored.
     */
    static
    {
        // This registers the provider that sslInit uses for the SSL context.
        Security.addProvider(new Provider());

        // This selects the X.509 v1 implementation behind javax.security.cert, the certificate
        // type that verifyConnection reads the peer chain as.
        Security.setProperty("cert.provider.x509v1", "com.sun.security.cert.internal.x509.X509V1CertImpl");

        // User interaction is allowed so that the prompter installed below is consulted when
        // authorization is requested.
        HTTPConnection.setDefaultAllowUserInteraction(true);

        // This prompter applies process-wide until setAuthorizationHandler replaces it.
        DefaultAuthHandler.setAuthorizationPrompter(new CCRProxyAuthorization());

        // no cookie policy handler
        CookieModule.setCookiePolicyHandler(null);

        /*
         * Set read timeout to default
         */
        HTTPConnection.setDefaultTimeout(getReadTimeout());
        // The timeouts are read once, at class load. If UplinkHomeConfig is not initialized by
        // then, the defaults of 0 become the library defaults for connections created afterwards.
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Setting default read timeout to " + getReadTimeout() + "ms.");
        }

        /*
         * Set connection timeout to default
         */
        HTTPConnection.setDefaultConnectionTimeout(getConnectionTimeout());
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Setting default connection timeout to " + getConnectionTimeout() + "ms.");
        }

        try
        {
            // Group 1 is the text before the first colon, so "proxy.local: Name not known" gives
            // "proxy.local". connect compares it with the proxy host to decide which configuration
            // the message names.
            s_unknownHostRE = new RE("^(.*?)(:.*)?$");
            // This captures the rejected number: "port out of range:70000" gives 70000.
            s_portOutOfRangeRE = new RE("^port out of range:(\\d+)$");
            s_patternCN = new RE("^CN=(.*?),\\s*(OU|O|L|S|C)=");
            s_patternDot = new RE("([.])");
            s_patternWildcard = new RE("([*])");
        }
        catch (RESyntaxException rese)
        {
            ;
        }
    }

    /**
     * Create and connect an endpoint without proxy overrides.
     *
     * @throws NetworkException if the connection cannot be established
     */
    public EndPoint(URI uri, String strHostname, String strHomePath,
                    String strOrgId, String strRegistrationKey) throws NetworkException
    {
        initialize(uri, strHostname, strHomePath, strOrgId, strRegistrationKey, new Properties());
    }

    /**
     * Create and connect an endpoint.
     *
     * @param  config  may contain http.proxyHost and http.proxyPort
     *
     * @throws NetworkException if the connection cannot be established
     */
    public EndPoint(URI uri, String strHostname, String strHomePath,
                    String strOrgId, String strRegistrationKey,
                    Properties config) throws NetworkException
    {
        initialize(uri, strHostname, strHomePath, strOrgId, strRegistrationKey, config);
    }

    /**
     * Check whether the CN of the certificate subject matches the URL host,
     * allowing wildcards in the CN.
     *
     * @throws NetworkException if the CN cannot be turned into a pattern
     */
    private boolean DNequalURLhost(String subjectString, String host) throws NetworkException
    {
        String cn = extractCName(subjectString);
        String escapedCN = escapePeerChars(cn);
        boolean retval = false;
        if (escapedCN == null)
        {
            // A subject whose CN the pattern does not find gives null here, and the certificate
            // then counts as not matching.
            return retval;
        }
        try
        {
            retval = (new RE("^" + escapedCN.toLowerCase() + "$").match(host.toLowerCase()));
        }
        catch (RESyntaxException e)
        {
            // This is thrown when the escaped CN still contains characters that do not form a
            // valid expression.
            throw new NetworkException("Invalid characters in the server certificate CNAME (" +
                                      cn + ").");
        }

        return retval;
    }

    /**
     * Open the connection, applying the given proxy overrides.
     *
     * @throws NetworkException if the connection fails
     */
    private void connect(URL url, String proxyHost, String proxyPort) throws NetworkException
    {
        try
        {
            m_connection = new HTTPConnection(url);
            int port = m_connection.getProxyPort();

            if (proxyPort != null)
            {
                // A port given alone is still parsed, so a non-numeric value fails even without a
                // proxy host. It takes effect only when http.proxyHost is also set.
                port = Integer.parseInt(proxyPort);
            }

            if (proxyHost != null)
            {
                m_connection.setCurrentProxy(proxyHost, port);
            }

            // https connections use the socket factory of the initialized SSL context
            if (m_connection.getProtocol().equals(HTTPS_PROTOCOL))
            {
                // s_sslContext is set only by sslInit, which initialize calls for https URLs
                // before connecting. The factory must be installed before connect opens the
                // socket.
                m_connection.setSSLSocketFactory(s_sslContext.getSocketFactory());
            }

            if (s_logger.isEnabledFor(Logger.INFO))
            {
                final String setProxyHost = m_connection.getProxyHost();
                if (setProxyHost != null)
                {
                    s_logger.info(NetMgrMsgID.PROXY_CONFIG,
                                  new Object[] { setProxyHost, new Long(m_connection.getProxyPort()) });
                }
            }

            m_connection.connect();

            // for https, verify the server certificate against the URL host
            if (m_connection.getProtocol().equals(HTTPS_PROTOCOL))
            {
                // The name check runs after the handshake and compares against the URL host, never
                // the proxy host.
                verifyConnection();
            }
        }
        catch (UnknownHostException e)
        {
            String eMsg = e.getMessage();
            String errMsg = null;
            if (s_unknownHostRE.match(eMsg))
            {
                String ccrEndPtConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_ENDPOINT_CONFIG, false);
                String statedHost = s_unknownHostRE.getParen(1);

                // If the user specifically used proxy settings - then we must report it.
                String configuredProxyHost = m_connection.getProxyHost();

                // The proxy configuration is named only when the unresolved name equals the
                // configured proxy host, ignoring case. Otherwise the endpoint configuration is
                // named.
                if (configuredProxyHost != null && statedHost.equalsIgnoreCase(configuredProxyHost))
                {
                    ccrEndPtConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_PROXY_CONFIG, false);
                }
                errMsg = s_msgBundle.getMessage(NetMgrMsgID.UNKNOWN_HOST, false,
                                                new String[] { ccrEndPtConfig, statedHost});
            }
            else
            {
                errMsg = s_msgBundle.getMessage(NetMgrMsgID.UNKNOWN_HOST_UNCATEGORIZED, false,
                                                new String[] { eMsg });
            }
            throw new NetworkException(errMsg);
        }
        catch (IllegalArgumentException iae)
        {
            String errMsg = null;
            String eMsg = iae.getMessage();

            // A non-numeric http.proxyPort raises NumberFormatException, which is an
            // IllegalArgumentException, and lands here. Its message does not match the pattern, so
            // it is reported as illegal connection information.
            if (s_portOutOfRangeRE.match(eMsg))
            {
                String ccrEndPtConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_ENDPOINT_CONFIG, false);
                // A rejected port equal to the current proxy port points the message at the proxy
                // configuration.
                long stated = Long.parseLong(s_portOutOfRangeRE.getParen(1));

                // If the user specifically used proxy settings - then we must report it.
                if (stated == m_connection.getProxyPort())
                {
                    ccrEndPtConfig = s_msgBundle.getMessage(NetMgrMsgID.CCR_PROXY_CONFIG, false);
                }

                errMsg = s_msgBundle.getMessage(NetMgrMsgID.INVALID_PORT, false,
                                                new Object[]
                                                {
                                                    ccrEndPtConfig,
                                                    new Long(stated)
                                                });
            }
            else
            {
                errMsg = s_msgBundle.getMessage(NetMgrMsgID.ILLEGAL_CONNECT_INFO, false,
                                                new String[] { eMsg });
            }

            throw new NetworkException(errMsg);
        }
        catch (ProtocolNotSuppException e)
        {
            throw new NetworkException("ProtocolNotSuppException caught : " + e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new NetworkException("Error connecting to server", e);
        }
    }

    /**
     * Turn a certificate name into a regular expression: dots are escaped
     * and wildcards match any characters within a single name label.
     */
    private String escapePeerChars(String input)
    {
        String retVal = null;

        if (input != null)
        {
            // Dots become a literal "\.", so "a.b" cannot match "axb". Each "*" then becomes
            // "[^.]*", which matches within one name label and never across a dot.
            String pass1 = s_patternDot.subst(input, "\\.");
            retVal = s_patternWildcard.subst(pass1, "[^.]*");
        }
        return retVal;
    }

    /**
     * Extract the CN value from a subject DN, or null if there is none.
     */
    private String extractCName(String subjectDN)
    {
        String retVal = null;
        if (s_patternCN.match(subjectDN))
        {
            // The CN must be the first attribute of the DN and must be followed by OU, O, L, S or
            // C. For example, "CN=host.example.com, OU=Ops, O=Org" gives "host.example.com". A DN
            // holding only a CN gives null.
            retVal = s_patternCN.getParen(1);
        }
        return retVal;
    }

    /**
     * Return the configured connection timeout.
     * <P>
     * The timeout value is obtained through UplinkHomeConfig.
     * The property is read using the key "ccr.netmgr.timeout.connect".
     * If the property is not specified or UplinkHomeConfig is not yet
     * initialized, then a default connection timeout is returned.
     *
     * @return the connection timeout in milliseconds.
     * @see UplinkHomeConfig
     */
    static int getConnectionTimeout()
    {
        int timeout;
        try
        {
            timeout = UplinkHomeConfig.getInstance().getProperty("ccr.netmgr.timeout.connect", DEFAULT_CONNECT_TIMEOUT);
        }
        catch (IllegalStateException ex)
        {
            // UplinkHomeConfig signals that it is not yet initialized with IllegalStateException,
            // and the default is used in that case.
            timeout = DEFAULT_CONNECT_TIMEOUT;
        }
        return timeout;
    }

    /**
     * Download a file from the server.
     *
     * @return the response stream
     *
     * @throws FileNotFoundException if the server returns 404
     * @throws NetworkException on other failures
     */
    public InputStream getFile(String strFilename) throws FileNotFoundException, NetworkException
    {
        InputStream retVal = null;

        try
        {
            HTTPResponse response = m_connection.Get(strFilename);
            int rc = response.getStatusCode();
            String errMsg = null;
            switch (rc)
            {
            case 404:
                errMsg = "Unable to download file - " + response.getEffectiveURI().toExternalForm();
                throw new FileNotFoundException(errMsg);

            case HTTP_INTERNAL_ERROR:
                errMsg = "Error encountered in retrieving update. Oracle Configuration Manager Server is unavailable (" + rc + ")";
                throw new NetworkException(errMsg);

            default:
                // Any status of 300 or above that has no case of its own fails, with the code in
                // the message.
                if (rc >= 300)
                {
                    errMsg = "Unable to download file - " + response.getEffectiveURI().toExternalForm() + " (error " + rc + ")";
                    throw new NetworkException(errMsg);
                }
            }

            retVal = response.getInputStream();
        }
        catch (IOException e)
        {
            String eMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                 new Object[]
                                                 {
                                                     m_URL.toString(),
                                                     e.getMessage()
                                                 });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new Object[]
                          {
                              m_URL.toString(),
                              e.getMessage()
                          });

            throw new NetworkException(eMsg);
        }
        catch (ModuleException e)
        {
            String eMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                 new String[]
                                                 {
                                                     m_URL.toString(),
                                                     e.getMessage()
                                                 });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new String[]
                          {
                              m_URL.toString(),
                              e.getMessage()
                          });

            throw new NetworkException(eMsg, e);
        }

        return retVal;
    }

    /**
     * Return the configured read timeout.
     * <P>
     * The timeout value is obtained through UplinkHomeConfig.
     * The property is read using the key "ccr.netmgr.timeout.read".
     * If the property is not specified or UplinkHomeConfig is not yet
     * initialized, then a default read timeout is returned.
     *
     * @return the read timeout in milliseconds.
     * @see UplinkHomeConfig
     */
    static int getReadTimeout()
    {
        int timeout;
        try
        {
            timeout = UplinkHomeConfig.getInstance().getProperty("ccr.netmgr.timeout.read", DEFAULT_READ_TIMEOUT);
        }
        catch (IllegalStateException ex)
        {
            timeout = DEFAULT_READ_TIMEOUT;
        }
        return timeout;
    }

    /**
     * Build the trust managers for the given CA keystore.
     *
     * @throws SSLInitializationException if the trust manager factory fails
     */
    private static TrustManager[] getTrustManagers(KeyStore ks) throws SSLInitializationException
    {
        TrustManagerFactory tmf;

        try
        {
            // These "SunX509" trust managers are built from the given keystore and decide which
            // server certificates are accepted.
            tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new SSLInitializationException("Unable to initialize TrustManagerFactory for CA Keystore", ex);
        }
        catch (KeyStoreException kse)
        {
            throw new SSLInitializationException("Unable to initialize the TrustManager", kse);
        }

        return tmf.getTrustManagers();
    }

    /**
     * Return the trusted CA keystore.
     *
     * @throws SSLInitializationException if the keystore cannot be loaded
     */
    private static KeyStore getTrustedCAKeystore() throws SSLInitializationException
    {
        KeyStore ks = null;
        try
        {
            ks = TrustedKeystore.getInstance();
        }
        catch (TrustedKeystoreException tke)
        {
            throw new SSLInitializationException("Unable to initialize SSL connection", tke);
        }
        return ks;
    }

    /**
     * Form the query string from the NVPair array, skipping pairs without a value.
     * This String is appended to the file name in doing a post.
     *
     * @param  params the request parameters
     *
     * @return the inferred Params String in doing the post
     */
    private String getURLParamString(NVPair[] params)
    {
        StringBuffer paramStr = new StringBuffer();

        int i;

        // Pairs with a null value are left out, and "&" goes only between kept pairs. For example,
        // a=1, b=null, c=2 gives "a=1&c=2". An empty result tells callers not to add "?".
        for (i = 0; i < params.length; i++)
        {
            if (params[i].getValue() != null)
            {
                if (paramStr.length() > 0)
                {
                    paramStr.append("&");
                }

                paramStr.append(params[i].getName());
                paramStr.append("=");
                paramStr.append(params[i].getValue());
            }
        }

        return paramStr.toString();
    }

    /**
     * Post a getUpdates request with the given NVPair parameters.
     *
     * @return the response text, or null if the response could not be parsed
     *
     * @throws NetworkException on communication or HTTP failures
     */
    public String getUpdates(Vector params) throws NetworkException
    {
        String errMsg = null;
        String strResult = null;

        try
        {
            // One extra slot holds the protocol version pair, which always comes last. Every
            // element of params must be an NVPair, or copyInto throws ArrayStoreException.
            NVPair[] paramsFull = new NVPair[params.size() + 1];
            params.copyInto(paramsFull);
            paramsFull[paramsFull.length - 1] = new NVPair("X-ORCL-CCRCOLLPROT", COLLECTOR_PROTOCOL_VER);

            if (s_logger.isDebugEnabled())
            {
                StringBuffer paramAsSeen = new StringBuffer();
                for (int i = 0; i < paramsFull.length; i++)
                {
                    if (i > 0)
                    {
                        paramAsSeen.append("&");
                    }
                    paramAsSeen.append(paramsFull[i].getName());
                    paramAsSeen.append("=");
                    paramAsSeen.append(paramsFull[i].getValue());
                }

                s_logger.debug("Sending getUpdates request to " + m_URL.toExternalForm());
                s_logger.debug("\tParams = " + paramAsSeen.toString());
            }

            // The pairs are sent as form data in the request body, not in the query string.
            HTTPResponse response = m_connection.Post(m_URL.getFile(), paramsFull);

            int rc = response.getStatusCode();
            switch (rc)
            {
            case HTTP_INTERNAL_ERROR:
                errMsg = "Error encountered in retrieving update. Oracle Configuration Manager Server is unavailable (" + rc + ")";
                throw new NetworkException(errMsg);

            default:
                if (rc >= 300)
                {
                    StringBuffer csb = new StringBuffer();
                    csb.append("HTTP Failure ").append(rc).append("\n");
                    csb.append("Received Error: ").append(response.getReasonLine()).append("\n");
                    csb.append(response.getText());

                    errMsg = csb.toString();
                    throw new NetworkException(errMsg);
                }
            }

            strResult = response.getText();
            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Result from the getUpdates() request is: " + strResult);
            }
        }
        catch (IOException e)
        {
            errMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                            new String[]
                                            {
                                                m_URL.toString(),
                                                e.getMessage()
                                            });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new String[]
                          {
                              m_URL.toString(),
                              e.getMessage()
                          });

            throw new NetworkException(errMsg);
        }
        catch (ModuleException e)
        {
            errMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                            new String[]
                                            {
                                                m_URL.toString(),
                                                e.getMessage()
                                            });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new String[]
                          {
                              m_URL.toString(),
                              e.getMessage()
                          });

            throw new NetworkException(errMsg, e);
        }
        catch (ParseException e)
        {
            // When the response text cannot be parsed, no exception is raised and null is
            // returned.
            ;
        }

        return strResult;
    }

    private void initialize(URI uri, String strHostname, String strHomePath,
                            String strOrgId, String strRegistrationKey,
                            Properties config) throws NetworkException
    {
        m_strOrgId = strOrgId;
        m_strHostname = strHostname;
        m_strHomePath = strHomePath;

        // An empty registration key is stored as null, so setupHeaders leaves out X-ORCL-EMAK.
        if ((strRegistrationKey != null) && (strRegistrationKey.length() > 0))
        {
            m_strRegistrationKey = strRegistrationKey;
        }
        else
        {
            m_strRegistrationKey = null;
        }

        try
        {
            // setup supported protocol handlers for URL connection
            m_URL = registerURLHandlers(uri);

            // if the connecting URL is HTTPS://.... - check for initialization of SSL
            if (m_URL.getProtocol().equals(HTTPS_PROTOCOL))
            {
                // SSL must be ready before connect, which takes its socket factory from the shared
                // context.
                sslInit();
            }

            // Only http.proxyHost and http.proxyPort are read, and they apply to https URLs as
            // well.
            String proxyHost = config.getProperty("http.proxyHost");
            String proxyPort = config.getProperty("http.proxyPort");
            connect(m_URL, proxyHost, proxyPort);
        }
        catch (MalformedURLException e)
        {
            throw new NetworkException("Unable to convert connection URL", e);
        }
        catch (ProtocolNotSuppException e)
        {
            throw new NetworkException("Unable to convert connection URL", e);
        }
    }

    /**
     * Setup the connection to support the HTTP and HTTPS protocols.
     * @param uri
     * @return the URL using the HTTPClient protocol handler
     */
    private URL registerURLHandlers(URI uri) throws MalformedURLException, ProtocolNotSuppException
    {
        URL url = null;

        // The scheme comparison is case-sensitive, so only "http" and "https" are accepted. The
        // HTTPClient handlers make the resulting URL use that library.
        if (uri.getScheme().equals(HTTP_PROTOCOL))
        {
            url = new URL(null, uri.toExternalForm(),
                            new Handler());
        }
        else if (uri.getScheme().equals(HTTPS_PROTOCOL))
        {
            url = new URL(null, uri.toExternalForm(),
                            new HTTPClient.https.Handler());
        }
        else
        {
            String eMsg = "Unsupported protocol in \"" + uri.toExternalForm() + "\"";

            // initialize wraps this in a NetworkException.
            throw new MalformedURLException(eMsg);
        }

        return url;
    }

    /**
     * Register the user with the registration server.
     *
     * @param  strUserId   the end user id
     * @param  strEmailId  the end user e-mail
     * @param  customerId  the end user country
     *
     * @return the server response
     *
     * @throws NetworkException on communication or registration failures
     */
    public String registerUser(String strUserId, String strEmailId, String customerId)
            throws NetworkException
    {
        String strResponse = "";

        NVPair[] params =
        {
            new NVPair("X-ORCL-CUST", strUserId), // the end user id
            new NVPair("X-ORCL-META", strEmailId), // the end user email
            new NVPair("X-ORCL-CTRY", customerId),  // the end user country
            new NVPair("X-ORCL-HOST", m_strHostname), // local hostname of the central agent
            new NVPair("X-ORCL-HOME", m_strHomePath), // local home path of the central agent
            new NVPair("X-ORCL-CCRCOLLPROT", COLLECTOR_PROTOCOL_VER)
        };

        if (s_logger.isDebugEnabled())
        {
            StringBuffer paramAsSeen = new StringBuffer();
            for (int i = 0; i < params.length; i++)
            {
                if (i > 0)
                {
                    paramAsSeen.append("&");
                }
                paramAsSeen.append(params[i].getName());
                paramAsSeen.append("=");
                paramAsSeen.append(params[i].getValue());
            }

            s_logger.debug("Sending registerUser request to " + m_URL.toExternalForm());
            s_logger.debug("\tParams = " + paramAsSeen.toString());
        }

        /*
         * Set the read timeout for registration
         */
        int readTimeout;
        try
        {
            readTimeout = UplinkHomeConfig.getInstance().getProperty("ccr.netmgr.timeout.register", DEFAULT_REGISTER_TIMEOUT);
        }
        catch (IllegalStateException ex)
        {
            readTimeout = DEFAULT_REGISTER_TIMEOUT;
        }
        // These timeouts are set on this connection and stay in force for any later request made
        // through the same EndPoint.
        m_connection.setTimeout(readTimeout);
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Registering with a read timeout of " + readTimeout + "ms.");
        }

        /*
         * Set the connection timeout for registration
         */
        m_connection.setConnectionTimeout(getConnectionTimeout());

        HTTPResponse responseIS = null;
        try
        {
            responseIS = m_connection.Post(m_URL.getFile(), params);
            int rc = responseIS.getStatusCode();
            String errMsg = null;
            switch (rc)
            {
            // Codes 1001 to 1004 are application codes from the registration server. They are
            // checked before the general rule that any status of 300 or above fails.
            case 1001:
                throw new NetworkException("Invalid credentials specified");

            // The RegistrationServlet also returns a 1002 message IF
            // there's a SQLExeption condition
            case 1002:
                throw new NetworkException("Registration Server encountered a SQL Exception\n"
                                           + responseIS.getReasonLine());

            // This is a trouble condition; we report as opaque an error as
            // is possible from the client side of things
            case 1003:
                throw new NetworkException("Internal Error: Duplicate ID detected - please contact Oracle Support");

            // The host, org-id or home path wasn't supplied
            case 1004:
                throw new NetworkException("Internal Error: Insufficient arguments specified.");

            // There was a non-SQL problem
            case HTTP_INTERNAL_ERROR:
                errMsg = "Error encountered in registering. RegistrationService is unavailable (" + rc + ")";
                throw new NetworkException(errMsg);

                // Check if there was a 3xx, 4xx or 5xx HTTP error
            default:
                if (rc >= 300)
                {
                    StringBuffer csb = new StringBuffer();
                    csb.append("HTTP Failure ").append(rc).append("\n");
                    csb.append("Received Error: ").append(responseIS.getReasonLine()).append("\n");
                    csb.append(responseIS.getText());

                    errMsg = csb.toString();
                    throw new NetworkException(errMsg);
                }
            }

            strResponse = responseIS.getText();
            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Result from the registerUser() request is: " + strResponse);
            }
        }
        catch (InterruptedIOException iioe)
        {
            // InterruptedIOException is caught before IOException, its superclass, so a timed-out
            // registration closes the response stream before the error is thrown.
            try
            {
                if (responseIS != null)
                {
                    InputStream is = responseIS.getInputStream();
                    if (is != null)
                    {
                        is.close();
                    }
                }
            }
            catch (Exception e)
            {
                ; // errors while closing are ignored
            }

            throw new NetworkException("Error communicating with the Oracle Configuration Manager registration server", iioe);
        }
        catch (IOException e)
        {
            throw new NetworkException("Error communicating with the Oracle Configuration Manager registration server", e);
        }
        catch (ModuleException e)
        {
            throw new NetworkException("Error in establishing link with server", e);
        }
        catch (ParseException e)
        {
            throw new NetworkException("Error interpretting response from Oracle Configuration Manager registration server", e);
        }

        return strResponse;
    }

    /**
     * Upload a collection file.
     *
     * @param  fileXml the collection file
     *
     * @throws NetworkException on communication failures or a rejected upload
     */
    public void sendContent(File fileXml) throws NetworkException
    {
        // The file length is recorded before the stream is opened, because the streamed overload
        // sizes its output stream from this field.
        m_collFileSize = fileXml.length();
        sendContent(new CollectionInputStream(fileXml));
    }

    /**
     * Stream the collection to the server and check the response headers.
     *
     * @param  is the collection stream
     *
     * @throws NetworkException
     */
    private void sendContent(CollectionInputStream is) throws NetworkException
    {
        try
        {
            String eMsg = null;
            String eCode = null;
            HttpOutputStream os = null;
            HTTPResponse response = null;
            NVPair[] httpParams = null;
            String URIwithParams = null;

            byte[] buffer = new byte[PACKAGE_SIZE];

            os = new HttpOutputStream((int) m_collFileSize);
            // The same collection file is parsed to decide whether setupHeaders adds the proxy
            // target headers.
            CollectionXMLFileParser collParser = new CollectionXMLFileParser(is.getCollectionFile());

            httpParams = setupHeaders(collParser);

            String paramString = getURLParamString(httpParams);
            URIwithParams = m_URL.getFile();
            if (paramString.length() > 0)
            {
                URIwithParams = URIwithParams + "?" + paramString;
            }

            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Sending load request to " + m_URL.toExternalForm());
                s_logger.debug("\tParams = " + URIwithParams);
            }

            // This Post call ties the output stream to the request before any byte is written, so
            // the body is streamed afterwards. The parameters go both into the query string and,
            // as the third argument, into the request headers.
            response = m_connection.Post(URIwithParams, os, httpParams);

            int nRead;
            // The collection is copied in 4K blocks. A read that returns zero ends the upload the
            // same way end of stream does.
            while ((nRead = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, nRead);
            }
            // Closing ends the streamed request body. The response headers are read only after
            // this point, so they describe the whole upload.
            os.flush();
            os.close();

            // expecting the server to set the response header X-ORCL-EMRS to "SUCCESS"
            eCode = response.getHeader("X-ORCL-EMRS");

            // don't proceed if the header is not set to "SUCCESS"
            if ((eCode != null) && !eCode.equalsIgnoreCase("SUCCESS"))
            {
                // The handshake fails only when an X-ORCL-EMRS header is present and is not
                // SUCCESS, compared ignoring case. If the header is absent, the upload result
                // check still runs.
                eMsg = s_msgBundle.getMessage(NetMgrMsgID.HANDSHAKE_FAILED, false,
                                              new Object[]
                                              {
                                                  m_URL.toString(),
                                                  eCode
                                              });

                s_logger.error(NetMgrMsgID.HANDSHAKE_FAILED,
                              new Object[]
                              {
                                  m_URL.toString(),
                                  eCode
                              });

                throw new NetworkException(eMsg);
            }

            // Unlike the handshake header, the upload result header must be present and must start
            // with "SUCCESS" in upper case. For example, "SUCCESS: 12 rows" passes, but "success"
            // or a missing header is reported as an invalid response.
            eCode = response.getHeader(UPLOAD_RESPONSE_HEADER_NAME);

            if ((eCode != null) && eCode.startsWith("SUCCESS"))
            {
                // return after successfull completion
                return;
            }

            eMsg = null;

            // When the result header is missing, the HTTP reason line becomes the detail of the
            // error.
            if (eCode == null)
            {
                eMsg = response.getReasonLine();
            }
            else
            {
                eMsg = eCode;
            }

            // eCode is reused here to hold the formatted message that is thrown.
            eCode = s_msgBundle.getMessage(NetMgrMsgID.INVALID_RESPONSE, false,
                                           new Object[]
                                           {
                                               m_URL.toString(),
                                               eMsg
                                           });

            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new Object[]
                          {
                              m_URL.toString(),
                              eMsg
                          });

            throw new NetworkException(eCode);
        }
        catch (final SAXException e)
        {
            throw new NetworkException(e.toString());
        }
        catch (IOException e)
        {
            final String eCode = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                        new Object[]
                                                        {
                                                            m_URL.toString()
                                                            ,e.getMessage()
                                                        });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new Object[]
                          {
                              m_URL.toString()
                              ,e.getMessage()
                          });

            throw new NetworkException(eCode);
        }
        catch (ModuleException e)
        {
            final String eCode = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                        new String[]
                                                        {
                                                            m_URL.toString()
                                                            ,e.getMessage()
                                                        });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new String[]
                          {
                              m_URL.toString()
                              ,e.getMessage()
                          });

            throw new NetworkException(eCode, e);
        }
        finally
        {
            // The stream closes itself at end of file; this also closes it when the upload stops
            // early. A close error here does not replace the exception thrown.
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Send a generic request to the diagnostic servlet.
     *
     * @param   uri        Request URI.
     * @param   data       Data.
     * @param   reqParams  HTTP parameters.
     *
     * @return  The response.
     *
     * @throws  NetworkException  If there was a connection error.
     */
    public byte[] sendDiagnosticRequest(String uri,
                                        byte[] data, NVPair[] reqParams)
            throws NetworkException
    {
        String uriWithParams = null;

        /*
         * Send request to server.
         */
        uriWithParams = uri;
        HTTPResponse response = null;
        byte[] result = null;

        try
        {
            String paramString = getURLParamString(reqParams);
            if ((paramString != null) && (paramString.length() > 0))
            {
                uriWithParams = uri + "?" + paramString;
            }

            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Sending upload request to diagnostic server. ");
                s_logger.debug("URI: " + uriWithParams);
            }

            // reqParams go both into the query string built above and, as the third argument, into
            // the request headers.
            response = m_connection.Post(uriWithParams, data, reqParams);
            int httpRC = response.getStatusCode();

            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Server response code for diagnostic request:  " + httpRC);
            }

            // Any status of 300 or above fails without the response body being read.
            if (httpRC >= 300)
            {
                // http connection error
                String eMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                     new Object[]
                                                     {
                                                         m_URL.toString()
                                                     });
                NetworkException ne = new NetworkException(eMsg);
                s_logger.error(NetMgrMsgID.ERROR_SENDING,
                              new Object[]
                              {
                                  m_URL.toString()
                              });
                throw ne;
            }

            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Response received from server: ");
                s_logger.debug(new String(response.getData()));
            }
            result = response.getData();
        }
        catch (IOException e)
        {
            String eMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                 new Object[]
                                                 {
                                                     m_URL.toString()
                                                     ,e.getMessage()
                                                 });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new Object[]
                          {
                              m_URL.toString()
                              ,e.getMessage()
                          });

            throw new NetworkException(eMsg);
        }
        catch (ModuleException e)
        {
            String eMsg = s_msgBundle.getMessage(NetMgrMsgID.ERROR_SENDING, false,
                                                 new String[]
                                                 {
                                                     m_URL.toString()
                                                     ,e.getMessage()
                                                 });
            s_logger.error(NetMgrMsgID.INVALID_RESPONSE,
                          new String[]
                          {
                              m_URL.toString()
                              ,e.getMessage()
                          });

            throw new NetworkException(eMsg, e);
        }


        return result;
    }

    static void setAuthorizationHandler(AuthorizationPrompter ap)
    {
		  // This replaces the process-wide prompter set at class load, so it affects every
		  // EndPoint.
		  DefaultAuthHandler.setAuthorizationPrompter(ap);
    }

    /**
     * Build the request parameters for a collection upload.
     *
     * @param  parser         parser of the collection file
     *
     * @return the upload parameters
     *
     * @throws NetworkException
     */
    private NVPair[] setupHeaders(CollectionXMLFileParser parser) throws NetworkException
    {
        // Pairs left null here, such as an unset org id or home path, are dropped from the query
        // string by getURLParamString.
        ArrayList listParams = new ArrayList();

        String hostname = Hostname.getHostname();

        // X-ORCL-EMCV - Collector version (e.g., 4.0.0.0.0)
        // X-ORCL-EMSV - Version of Collector plug-in used to generate the content of the collection file (e.g., 4.0.0.0.0)
        // X-ORCL-EMOV - Oracle Home version (e.g., 4.0.0.0.0)
        // EMD_URL - URL of the Collector which originated the collection
        // X-ORCL-EMUR - EM upload receiver URL - Same as EMD_URL
        listParams.add(new NVPair("type", "data"));
        listParams.add(new NVPair("X-ORCL-EMCV", "4.0.0.0.0"));
        listParams.add(new NVPair("X-ORCL-EMSV", "4.0.0.0.0"));
        listParams.add(new NVPair("X-ORCL-EMOV", "4.0.0.0.0"));
        listParams.add(new NVPair("EMD_URL", HTTP_PROTOCOL + "://" + hostname + "/CCR/"));
        listParams.add(new NVPair("X-ORCL-EMUR", HTTP_PROTOCOL + "://" + hostname + "/CCR/"));

        // this is to support the collector protocol versioning
        listParams.add(new NVPair("X-ORCL-CCRCOLLPROT", COLLECTOR_PROTOCOL_VER));

        // X-ORCL-HOST - configured hostname of the Collector
        listParams.add(new NVPair("X-ORCL-HOST", m_strHostname));

        // Oracle customer id - sent to the back-end for validation
        listParams.add(new NVPair("X-ORCL-ORGI", m_strOrgId));

        // local configuration home of the Collector
        listParams.add(new NVPair("X-ORCL-HOME", m_strHomePath));

        // below set of headers are set when the target is collected from a proxy Collector
        // X-ORCL-PROXY - proxy for the host (TRUE|FALSE)
        // X-ORCL-PHOST - proxied host
        // X-ORCL-PHOME - proxied host configuration home
        if (parser.isProxyTarget())
        {
            // X-ORCL-PROXY is added only for proxy targets, so its value is always "true".
            listParams.add(new NVPair("X-ORCL-PROXY", new Boolean(parser.isProxyTarget()).toString()));
            listParams.add(new NVPair("X-ORCL-PHOST", parser.getProxyHost()));
            listParams.add(new NVPair("X-ORCL-PHOME", parser.getProxyHome()));
        }

        // registration Key for the upload from the Collector
        if (m_strRegistrationKey != null)
        {
            // initialize turns an empty key into null, so an empty key is never sent.
            listParams.add(new NVPair("X-ORCL-EMAK", m_strRegistrationKey));
        }

        NVPair[] params = new NVPair[listParams.size()];
        listParams.toArray(params);

        return params;
    }

    /**
     * Initialize the shared SSL context once, using the trusted CA keystore.
     *
     * @throws SSLInitializationException if the SSL context cannot be set up
     */
    final static void sslInit() throws SSLInitializationException
    {
        // The flag is set only after the context is fully initialized. Any exception leaves it
        // false, so the next call repeats the whole setup.
        if (!s_bSSLInitialized)
        {
            synchronized (EndPoint.class)
            {
                if (!s_bSSLInitialized)
                {
                    try
                    {
                        // If the SUN SHA1PRNG generator is not available, the platform default
                        // generator is used.
                        s_secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
                    }
                    catch (NoSuchAlgorithmException nsae)
                    {
                        s_secureRandom = new SecureRandom();
                    }
                    catch (NoSuchProviderException nsae)
                    {
                        s_secureRandom = new SecureRandom();
                    }

                    s_caKeystore = getTrustedCAKeystore();
                    s_trustManagers = getTrustManagers(s_caKeystore);

                    try
                    {
                        s_sslContext = SSLContext.getInstance("SSL", new Provider());
                    }
                    catch (NoSuchAlgorithmException ex)
                    {
                        throw new SSLInitializationException("Unable to construct SSLContext", ex);
                    }

                    try
                    {
                        // No key managers are given, so no client certificate is offered. Server
                        // certificates are judged only against the trust managers built from the
                        // trusted keystore.
                        s_sslContext.init(null, s_trustManagers, s_secureRandom);
                    }
                    catch (KeyManagementException ex)
                    {
                        throw new SSLInitializationException("Unable to initialize SSLContext", ex);
                    }

                    s_bSSLInitialized = true;
                }
            }
        }
    }

    /**
     * Verify that the server certificate matches the host of the URL.
     *
     * @throws NetworkException if the certificate name does not match
     * @throws SSLPeerUnverifiedException if the certificate cannot be examined
     */
    private void verifyConnection() throws NetworkException, SSLPeerUnverifiedException
    {
        SSLSession session = null;

        // Without an SSL session the verification fails instead of being skipped.
        if ((session = m_connection.getSSLSession()) != null)
        {
            // The first certificate of the chain is the server's own. An empty chain fails before
            // it is indexed.
            X509Certificate[] pCerts = session.getPeerCertificateChain();

            if (pCerts.length == 0)
            {
                throw new SSLPeerUnverifiedException("Peer Certificates not found for SSL Connection");
            }
            // Now fetch the servers Certificate from the chain
            // the Subject is the site certificate itself
            Principal subject = pCerts[0].getSubjectDN();

            if (subject == null)
            {
                throw new SSLPeerUnverifiedException("Unable to determine Subject from target SSL Certificate");
            }
            else
            {
                String subjectString = subject.getName();

                if (subjectString == null)
                {
                    throw new SSLPeerUnverifiedException("Unable to getName of the Principal Certificate.");
                }
                else
                {
                    if (!(DNequalURLhost(subjectString, m_URL.getHost())))
                    {
                        throw new NetworkException("The name on the security certificate does not match the name of the site.");
                    }
                }
            }
        }
        else
        {
            throw new SSLPeerUnverifiedException("Unable to verify SSL Connection - No SSL Session established.");
        }
    }
}
