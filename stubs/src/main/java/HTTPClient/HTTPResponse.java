// Stand-in for the HTTPClient library's HTTPResponse: the status, headers and body of a response,
// read from the request's socket when first asked for (after a streamed body is closed).
package HTTPClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Response to a request made through HTTPConnection.
 */
public class HTTPResponse
{
    private final String m_uri;
    private final Socket m_socket;
    private final HttpOutputStream m_body;
    private InputStream m_in = null;
    private int m_status;
    private String m_reason = null;
    private final Map<String, String> m_headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private byte[] m_data = null;

    /**
     * @param uri  the URI asked for
     * @param body the streamed request body, or null
     */
    HTTPResponse(String uri, Socket socket, HttpOutputStream body)
    {
        m_uri = uri;
        m_socket = socket;
        m_body = body;
    }

    /**
     * Reads the status line and headers once. Any status number is taken, so 1001 comes through.
     *
     * @return the status code
     */
    int readHead() throws IOException
    {
        if (m_reason == null)
        {
            if (m_body != null)
            {
                m_body.awaitClose();
            }
            m_in = new BufferedInputStream(m_socket.getInputStream());
            String status = readLine();
            int start = status.indexOf(' ') + 1;
            int end = status.indexOf(' ', start);
            try
            {
                m_status = Integer.parseInt(status.substring(start, end < 0 ? status.length() : end));
            }
            catch (RuntimeException e)
            {
                throw new IOException("Invalid HTTP status line: " + status);
            }
            for (String line = readLine(); line.length() > 0; line = readLine())
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                {
                    m_headers.merge(line.substring(0, colon).trim(), line.substring(colon + 1).trim(),
                                    (a, b) -> a + ", " + b);
                }
            }
            m_reason = end < 0 ? "" : status.substring(end + 1);
            HTTPConnection.log(toString());
        }
        return m_status;
    }

    /** Reads one header line, without its line end. */
    private String readLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = m_in.read(); b != '\n'; b = m_in.read())
        {
            if (b < 0)
            {
                throw new EOFException("Connection closed before the response was complete");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    public int getStatusCode() throws IOException, ModuleException
    {
        return readHead();
    }

    /**
     * @return the reason phrase of the status line
     */
    public String getReasonLine() throws IOException, ModuleException
    {
        readHead();
        return m_reason;
    }

    /**
     * @return the header's value (several joined by ", "), or null
     */
    public String getHeader(String name) throws IOException, ModuleException
    {
        return getHeaderField(name);
    }

    String getHeaderField(String name) throws IOException
    {
        readHead();
        return m_headers.get(name);
    }

    /**
     * @return the status code and reason phrase, once read
     */
    public String toString()
    {
        return m_status + " " + m_reason;
    }

    /**
     * @return the body as it arrives (after getData, a copy of the data)
     */
    public InputStream getInputStream() throws IOException, ModuleException
    {
        readHead();
        return m_data != null ? new ByteArrayInputStream(m_data) : m_in;
    }

    /**
     * Reads the whole body and closes the connection.
     */
    public byte[] getData() throws IOException, ModuleException
    {
        if (m_data == null)
        {
            InputStream in = getInputStream();
            String length = m_headers.get("Content-Length");
            try
            {
                // This stub takes the body exactly as sent, by Content-Length or up to the end of
                // the stream, whereas the library's modules undo chunked Transfer-Encoding and
                // gzip or deflate Content-Encoding.
                m_data = length != null ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes();
            }
            finally
            {
                m_socket.close();
            }
        }
        return m_data;
    }

    /**
     * @return the body in the charset of its Content-Type (ISO-8859-1 when none)
     *
     * @throws ParseException if that charset is unknown
     */
    public String getText() throws IOException, ModuleException, ParseException
    {
        String type = getHeader("Content-Type");
        int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        String charset = at < 0 ? "ISO-8859-1" : type.substring(at + 8).split(";")[0].replace("\"", "").trim();
        try
        {
            return new String(getData(), charset);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ParseException("Unknown charset " + charset);
        }
    }

    /**
     * @throws ModuleException if the URI asked for cannot be parsed
     */
    public URI getEffectiveURI() throws IOException, ModuleException
    {
        readHead();
        try
        {
            // This is always the URI asked for in this stub, since no redirect is followed; the
            // library gives the URI finally reached.
            return new URI(m_uri);
        }
        catch (ParseException e)
        {
            throw new ModuleException(e.getMessage());
        }
    }
}
