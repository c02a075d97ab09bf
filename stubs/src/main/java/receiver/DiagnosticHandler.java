/*
 * Stands in for the diagnostic upload server of the content receiver, which takes the diagnostic
 * packages that the collector uploads for a service request (SR).
 */
package receiver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * POST /emccr/uploadDiagnostic. A request without X-ORCL-DIAGSID opens an upload session: it
 * carries the registration key, SR, package name, size and SHA-256 digest as X-ORCL headers and
 * the user's credentials (ML_CRD) as its body. Each following request carries the session id and
 * one piece (PACKAGE_PIECE OFFSET="n", Base64 text); the package is kept as
 * diagnostic/&lt;SR&gt;/&lt;package file name&gt; in the store, and the piece that completes it
 * is checked against the declared size and digest. Every answer is 200 with a
 * DIAG_UPLOAD_RESPONSE element: STATUS, SESSION_ID, RECEIVED (bytes held) or ERROR and MESSAGE.
 */
public class DiagnosticHandler implements HttpHandler
{
    public static final String URI = "/emccr/uploadDiagnostic";

    private static final String PROTOCOL = "2.0.0.0.0";

    private final ContentReceiver m_receiver;

    private final File m_store;

    /** Open sessions: id to { SR, package file name, size, digest }. */
    private final Map<String, String[]> m_sessions = new ConcurrentHashMap<String, String[]>();

    public DiagnosticHandler(ContentReceiver receiver, File store)
    {
        m_receiver = receiver;
        m_store = new File(store, "diagnostic");
    }

    /** A refused request: the error name and its message. */
    private static class Refusal extends Exception
    {
        final String m_error;

        Refusal(String error, String message)
        {
            super(message);
            m_error = error;
        }
    }

    public void handle(HttpExchange ex) throws IOException
    {
        String answer;
        try
        {
            Headers h = ex.getRequestHeaders();
            if (!PROTOCOL.equals(h.getFirst("X-ORCL-CCRDIAGPROT")))
            {
                throw new Refusal("NOT_SUPPORTED", "Protocol version " + h.getFirst("X-ORCL-CCRDIAGPROT"));
            }
            Element body = parse(ex.getRequestBody().readAllBytes());
            String sid = h.getFirst("X-ORCL-DIAGSID");
            answer = sid == null ? open(h, body) : piece(sid, body);
        }
        catch (Refusal r)
        {
            answer = "STATUS=\"FAILURE\" ERROR=\"" + r.m_error + "\" MESSAGE=\"" + escape(r.getMessage()) + "\"";
        }
        byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><DIAG_UPLOAD_RESPONSE " + answer + "/>")
            .getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Open a session for a known key, a whole package description and a user's credentials. */
    private String open(Headers h, Element crd) throws Refusal, IOException
    {
        if (m_receiver.getOrgId(h.getFirst("X-ORCL-REGKEY")) == null)
        {
            throw new Refusal("KEY_MISMATCH", "Unknown registration key");
        }
        String sr = h.getFirst("X-ORCL-SR");
        String name = h.getFirst("X-ORCL-PKGNAME");
        String size = h.getFirst("X-ORCL-PKGSIZE");
        String digest = h.getFirst("X-ORCL-PKGDIGEST");
        if (sr == null || !sr.matches("[0-9]+\\.[0-9]{1,3}"))
        {
            throw new Refusal("INVALID_SR", "Invalid SR " + sr);
        }
        if (name == null || size == null || !size.matches("[0-9]+") || digest == null)
        {
            throw new Refusal("INVALID_REQUEST", "Package name, size and digest are required");
        }
        if (!"ML_CRD".equals(crd.getTagName()) || text(crd, "METALINK_USER").isEmpty()
            || text(crd, "METALINK_PSWD").isEmpty())
        {
            throw new Refusal("INVALID_CREDENTIALS", "A user name and a password are required");
        }
        String sid = UUID.randomUUID().toString();
        String file = name.substring(name.lastIndexOf('/') + 1);
        m_sessions.put(sid, new String[] {sr, file, size, digest});
        return "STATUS=\"SUCCESS\" SESSION_ID=\"" + sid + "\" RECEIVED=\"" + packageFile(sr, file).length() + "\"";
    }

    /** Write a piece at its offset; the piece that completes the package ends the session. */
    private String piece(String sid, Element piece) throws Refusal, IOException
    {
        String[] s = m_sessions.get(sid);
        if (s == null)
        {
            throw new Refusal("INVALID_REQUEST", "Unknown session " + sid);
        }
        byte[] data;
        long offset;
        try
        {
            offset = Long.parseLong(piece.getAttribute("OFFSET"));
            data = Base64.getDecoder().decode(piece.getTextContent());
        }
        catch (IllegalArgumentException e)
        {
            throw new Refusal("MESSAGE_FORMAT", "Bad package piece: " + e.getMessage());
        }
        File f = packageFile(s[0], s[1]);
        f.getParentFile().mkdirs();
        long size = Long.parseLong(s[2]);
        long held;
        try (RandomAccessFile out = new RandomAccessFile(f, "rw"))
        {
            if (offset > out.length() || offset + data.length > size)
            {
                throw new Refusal("INVALID_REQUEST", "Piece at " + offset + " of " + data.length
                                  + " bytes does not follow the " + out.length() + " bytes held");
            }
            out.setLength(offset);
            out.seek(offset);
            out.write(data);
            held = out.length();
        }
        if (held == size)
        {
            m_sessions.remove(sid);
            if (!s[3].equals(digest(f)))
            {
                f.delete();
                throw new Refusal("SERVER_ERROR", "The package received does not match its digest");
            }
        }
        return "STATUS=\"SUCCESS\" SESSION_ID=\"" + sid + "\" RECEIVED=\"" + held + "\"";
    }

    private File packageFile(String sr, String name)
    {
        return new File(new File(m_store, sr), name);
    }

    private static Element parse(byte[] body) throws Refusal
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new Refusal("MESSAGE_FORMAT", "Unreadable request: " + e.getMessage());
        }
    }

    private static String text(Element e, String child)
    {
        return e.getElementsByTagName(child).getLength() == 0 ? ""
            : e.getElementsByTagName(child).item(0).getTextContent();
    }

    private static String digest(File f) throws IOException
    {
        try (InputStream in = new FileInputStream(f))
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                md.update(buf, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : md.digest())
            {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    private static String escape(String s)
    {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
