/*
 * Command-line check that this host can reach the registration server over HTTP, optionally
 * through a proxy named in system properties. main copies any proxy host, port, user and password
 * properties into a Properties object and tests a connection to the upload page. It then registers
 * a user from the CSI, METALINK, CC and ORACLE_HOME system properties. Both tests go through
 * connect, which stores the connection properties in a static field and installs an instance of
 * this class as the authorization handler, so later credential prompts read that field. A
 * CCRException is printed as its chained messages and ends the run with status 1.
 */
package oracle.sysman.ccr.netmgr;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.URI;

import java.util.Properties;

import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.util.Hostname;

import org.apache.log4j.PropertyConfigurator;

public final class OuiTestComms implements AuthorizationPrompter {
    private static final String CORPORATE_ENDPOINT = "https://ccr.oracle.com";
    private static final String CCR_ENDPOINT_PROPERTY = "CCR.endPoint";

    private static final String CCR_PROXY_USER = "http.proxyUser";
    private static final String CCR_PROXY_PASSWORD = "http.proxyPassword";

    /**
     * Shared by connect and getUsernamePassword; each connect call replaces it, so prompts answer
     * with the properties of the latest connection.
     */
    private static Properties m_httpConnectionProperties = new Properties();

    static {
        // Sends log output at WARN level and above to the console with timestamp, thread and
        // level; applied once when the class loads.
        Properties props = new Properties();

        props.put("log4j.appender.Console", "org.apache.log4j.ConsoleAppender");
        props.put("log4j.appender.Console.layout",
            "org.apache.log4j.PatternLayout");
        props.put("log4j.appender.Console.layout.ConversionPattern",
            "%d [%t] %-5p - %m%n");
        props.put("log4j.rootCategory", "WARN, Console");

        PropertyConfigurator.configure(props);
    }

    /**
     * Setup a connection to the registration or upload web page.
     * 
     * @param webPage The web page desired (registration or upload)
     * @param oracleHome
     * @param httpConnectionProperties
     * @return An EndPoint value
     * @throws NetworkException
     */
    private static EndPoint connect(String webPage, String oracleHome,
        Properties httpConnectionProperties) throws NetworkException {
        // Stored before the handler is installed, since the handler's getUsernamePassword reads
        // this field.
        m_httpConnectionProperties = httpConnectionProperties;

        EndPoint.setAuthorizationHandler(new OuiTestComms());

        // Set the end point, default is CORPORATE_ENDPOINT.
        //
        String endPoint = System.getProperty(CCR_ENDPOINT_PROPERTY);

        if (endPoint == null) {
            endPoint = CORPORATE_ENDPOINT;
        }

        try {
            URI endPointURI = new URI(endPoint);
            URI uri = new URI(endPointURI.getScheme(), endPointURI.getHost(),
                endPointURI.getPort(), webPage);

            return new EndPoint(uri, Hostname.getHostname(), oracleHome, null,
                null, httpConnectionProperties);
        } catch (ParseException e) {
            // A malformed endpoint surfaces as an unchecked exception rather than a
            // NetworkException.
            throw new RuntimeException("Unable to construct URI for "
                .concat(endPoint));
        }
    }

    public static StringBuffer formatExceptionChain(CCRException exception) {
        StringBuffer messageBuffer = new StringBuffer();
        Throwable throwable = exception;

        while (throwable != null) {
            messageBuffer.append(throwable.getMessage());

            // Follows causes only through CCRException links; the first non-CCR cause has its
            // message appended but its own cause is not read. For example, A caused by IOException
            // B caused by C yields "A\nB", with no trailing newline.
            throwable = throwable instanceof CCRException ? throwable
                .getCause() : null;

            if (throwable != null) {
                messageBuffer.append("\n");
            }
        }

        return messageBuffer;
    }

    public NVPair getUsernamePassword(AuthorizationInfo authInfo,
        boolean forProxy) {
        NVPair upPair = null;
        String username = m_httpConnectionProperties
            .getProperty(CCR_PROXY_USER);
        String pw = m_httpConnectionProperties
            .getProperty(CCR_PROXY_PASSWORD);

        // Returns null, meaning no credentials, unless both proxy user and password are set;
        // authInfo and forProxy are not consulted.
        if (username != null && pw != null) {
            upPair = new NVPair(username, pw);
        }

        return upPair;
    }

    public static void main(String[] args) {

        Properties httpConnectionProperties = new Properties();

        try {
            String httpProxyHost = System.getProperty("http.proxyHost");
            if (httpProxyHost != null) {
                httpConnectionProperties.put("http.proxyHost", httpProxyHost);
            }
            String httpProxyPort = System.getProperty("http.proxyPort");
            if (httpProxyPort != null) {
                httpConnectionProperties.put("http.proxyPort", httpProxyPort);
            }
            String httpProxyUser = System.getProperty("http.proxyUser");
            if (httpProxyUser != null) {
                httpConnectionProperties.put("http.proxyUser", httpProxyUser);
            }
            String httpProxyPasswd = System.getProperty("http.proxyPassword");
            if (httpProxyPasswd != null) {
                httpConnectionProperties.put("http.proxyPassword",
                    httpProxyPasswd);
            }
            System.out.println("Testing connection");
            testConnect(httpConnectionProperties);

            System.out.println("Testing registration");
            String csi = System.getProperty("CSI");
            String mlu = System.getProperty("METALINK");
            String cc = System.getProperty("CC");
            String oracleHome = System.getProperty("ORACLE_HOME");

            // Checked only after testConnect has succeeded, since that call comes first.
            if (csi == null || mlu == null || cc == null || oracleHome == null) {
                System.err
                    .println("CSI, METALINK, CC and ORACLE_HOME are required System Properties.");
                System.exit(1);
            }

            // Registration receives all system properties as its connection properties, not just
            // the proxy subset built above; a non-numeric CC raises NumberFormatException, which
            // is not a CCRException.
            testRegister(csi, mlu, Integer.parseInt(cc), oracleHome,
                System.getProperties());
        } catch (CCRException e) {
            System.err.println(formatExceptionChain(e));
            System.exit(1);
        }
    }

    public static void testConnect(Properties httpConnectionProperties)
        throws NetworkException {

        // The test passes when building the EndPoint for the upload page raises no
        // NetworkException; an empty Oracle home is given.
        EndPoint endPoint = connect("/em/upload", "", httpConnectionProperties);
    }

    public static void testRegister(String csi, String metalinkUsername,
        int cc, String oracleHome, Properties httpConnectionProperties)
        throws NetworkException {
        EndPoint endPoint = connect("/emccr/registerUser", oracleHome,
            httpConnectionProperties);
        // The country code goes back to a string, as registerUser takes it.
        endPoint.registerUser(csi, metalinkUsername, Integer
            .toString(cc));
    }
}
