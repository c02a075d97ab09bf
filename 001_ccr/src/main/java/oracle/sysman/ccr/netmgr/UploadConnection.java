package oracle.sysman.ccr.netmgr;

import HTTPClient.NVPair;
import HTTPClient.URI;

import java.io.IOException;
import java.util.ArrayList;

import oracle.sysman.ccr.collector.cmd.DiagnosticCmd;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.exception.KeyMismatchException;
import oracle.sysman.ccr.common.exception.network.InvalidResponseException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.diagnostic.uploader.Request;
import oracle.sysman.ccr.diagnostic.uploader.UploadResponse;
import oracle.sysman.ccr.diagnostic.uploader.UploaderMsgID;
import oracle.sysman.ccr.util.Hostname;

public class UploadConnection {
    private String m_hostName = null;
    private String m_oracleHome = null;
    private String m_orgID = null;
    private String m_regKey = null;
    private EndPoint m_endPoint = null;
    private URI m_uri = null;

    private String m_SRNumber = null;
    private String m_packageName = null;
    private long m_packageSize = -1;
    private String m_packageDigest = null;

    private String m_sessionID = null;

    private static Logger s_logger = Logger
        .getInstance(UploadConnection.class);
    private static MessageBundle s_msgBundle = MessageBundle
        .getInstance("oracle.sysman.ccr.diagnostic.uploader.Uploader");

    /**
     * Constructor.
     * 
     * @param uri
     *            URI to the server to which the upload request is to be
     *            sent.
     * @param hostName
     *            Current host's network name.
     * @param oracleHome
     *            Oracle home directory.
     * @param orgID
     *            Customer's organization ID.
     * @param regKey
     *            Customer's registration key.
     * @param SRNumber
     *            SR# associated with the diagnostic packages being
     *            uploaded.
     * @param packageName
     *            Full pathname to the file to be uploaded to the
     *            diagnostic server.
     * @param packageSize
     *            Package size in bytes.
     * @param packageDigest
     *            Package digest.
     * 
     * @throws NetworkException
     *             Something went wrong with the network.
     * @throws ServerAccessException
     *             Could not access the diagnostic server.
     * @throws KeyMismatchException
     *             Registration key is missing.
     */
    public UploadConnection(
        URI uri,
        String hostName,
        String oracleHome,
        String orgID,
        String regKey,
        String SRNumber,
        String packageName,
        long packageSize,
        String packageDigest)
        throws NetworkException, ServerAccessException,
        KeyMismatchException {
        // A null or empty registration key fails with KeyMismatchException before any field is set
        // or any EndPoint is built.
        if (regKey != null && regKey.length() > 0) {
            // The debug check keeps the message from being built when debug logging is off.
            if (s_logger.isDebugEnabled() == true) {
                s_logger.debug(DiagnosticCmd.prefixMsg(
                    "Establishing connection to diagnostic server: "
                        .concat(uri.toExternalForm()),
                    SRNumber,
                    packageName));
            }
            m_hostName = hostName;
            m_oracleHome = oracleHome;
            m_orgID = orgID;
            m_regKey = regKey;

            m_SRNumber = SRNumber;
            m_packageName = packageName;
            m_packageSize = packageSize;
            m_packageDigest = packageDigest;

            m_uri = uri;

            try {
                m_endPoint = new EndPoint(m_uri, m_hostName, m_oracleHome,
                    m_orgID, m_regKey);
            } catch (NetworkException e) {
                // Network failures while creating the EndPoint are rewritten into the diagnostic
                // error forms, prefixed with the SR number and package name.
                throw convertToDiagnosticException(e);
            }
        } else {
            String msg = s_msgBundle.getMessage(
                UploaderMsgID.MISSING_REG_KEY, false);

            throw new KeyMismatchException(DiagnosticCmd.prefixMsg(
                msg,
                SRNumber,
                packageName));
        }
    }

    /**
     * A ServerAccessException is returned through a NetworkException return type, so that class
     * must extend NetworkException.
     */
    private NetworkException convertToDiagnosticException(
        NetworkException e) {
        NetworkException rc = null;

        String msg = e.getMessage();

        // Every message on the chain is both logged and printed to stderr, starting with the top
        // exception.
        s_logger.error(UploaderMsgID.EXIT_ERROR_WRAPPER,
            new String[]
            {msg});
        System.err.println(msg);

        Throwable innerException = null;

        // Walks the cause chain only through CCRException, and the first cause of another type
        // decides the result and ends the walk. An IOException there maps to NetworkException, and
        // anything else maps to ServerAccessException naming the server URI.
        for (Throwable exception = e.getCause(); exception != null;) {
            msg = exception.getMessage();

            s_logger.error(UploaderMsgID.EXIT_ERROR_WRAPPER,
                new String[]
                {msg});
            System.err.println(msg);

            if (exception instanceof CCRException) {
                exception = exception.getCause();
            } else {
                if (exception instanceof IOException) {
                    msg = s_msgBundle.getMessage(
                        UploaderMsgID.NETWORK_ACCESS_ERR, false);
                    rc = new NetworkException(DiagnosticCmd.prefixMsg(
                        msg,
                        m_SRNumber,
                        m_packageName));
                } else {
                    msg = s_msgBundle.getMessage(
                        UploaderMsgID.SERVER_ACCESS_ERR,
                        false,
                        new Object[]
                        {m_uri.toExternalForm()});
                    rc = new ServerAccessException(DiagnosticCmd
                        .prefixMsg(msg, m_SRNumber, m_packageName));
                }

                break;
            }
        }

        // Reached when there is no cause or every cause is a CCRException, so the server access
        // error is the default.
        if (rc == null) {
            msg = s_msgBundle.getMessage(
                UploaderMsgID.SERVER_ACCESS_ERR,
                false,
                new Object[]
                {m_uri.toExternalForm()});
            rc = new ServerAccessException(DiagnosticCmd.prefixMsg(
                msg,
                m_SRNumber,
                m_packageName));
        }

        return rc;
    }

    /**
     * Send an upload request to the diagnostic server.
     * 
     * @param uploadRequestString
     *            Upload request string.
     * @param uploadRequestXML
     *            Upload request object.
     * @param sessionID
     *            Upload session ID.
     * 
     * @return UploadResponse Object encapsulating the response received
     *         from the diagnostic upload server for this request.
     * 
     * @throws NetworkException
     *             Something went wrong with the network.
     * @throws ServerAccessException
     *             Could not access the diagnostic server.
     * @throws InvalidResponseException
     *             Returned response could not be parsed.
     */
    public UploadResponse send(
        String uploadRequestString,
        Request uploadRequestXML,
        String sessionID)
        throws NetworkException, ServerAccessException,
        InvalidResponseException {
        byte[] rawResp = null;
        NVPair[] headers = null;

        // Without a session ID, the full identity headers from setupHeaders are sent; with one,
        // only the session ID and protocol version are sent.
        if (sessionID == null) {
            headers = setupHeaders();
        } else {
            // This protocol version matches the one setupHeaders sends, and the two must change
            // together.
            headers = new NVPair[]
                {
                    new NVPair("X-ORCL-DIAGSID", sessionID),
                    new NVPair(
                        "X-ORCL-CCRDIAGPROT",
                        "2.0.0.0.0")};
        }

        try {
            // The request body is the toString of the request object, encoded with the platform
            // default charset.
            rawResp = m_endPoint.sendDiagnosticRequest(
                uploadRequestString,
                uploadRequestXML.toString().getBytes(),
                headers);

            return new UploadResponse(rawResp);
        } catch (NetworkException e) {
            throw convertToDiagnosticException(e);
        }
    }

    /**
     * Builds the full header set for a request without a session ID, and every value comes from
     * fields set in the constructor.
     */
    private NVPair[] setupHeaders() {
        ArrayList headers = new ArrayList();
        String userAgent = Hostname.getHostname();

        headers.add(new NVPair("X-ORCL-HOST", m_hostName));
        headers.add(new NVPair("X-ORCL-ORGI", m_orgID));
        headers.add(new NVPair(
            "X-ORCL-HOME",
            m_oracleHome));
        headers.add(new NVPair(
            "X-ORCL-REGKEY",
            m_regKey));

        headers.add(new NVPair(
            "X-ORCL-CCRDIAGPROT",
            "2.0.0.0.0"));

        // The package name below swaps only the first character of file.separator. For example,
        // "dir\pkg.zip" becomes "dir/pkg.zip" where the separator is a backslash.
        headers.add(new NVPair("X-ORCL-SR", m_SRNumber));

        // Package name is sent with '/' as the separator
        headers.add(new NVPair(
            "X-ORCL-PKGNAME",
            m_packageName.replace(System.getProperty("file.separator")
                .charAt(0), '/')));
        headers.add(new NVPair(
            "X-ORCL-PKGSIZE",
            Long.toString(m_packageSize)));
        headers.add(new NVPair(
            "X-ORCL-PKGDIGEST",
            m_packageDigest));

        NVPair[] rc = new NVPair[headers.size()];

        headers.toArray(rc);

        return rc;
    }
}
