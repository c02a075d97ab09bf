// Stand-in for the HTTPClient library's HttpOutputStream: a request body of a declared length,
// written by the caller after HTTPConnection.Post has sent the request head.
package HTTPClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Request body streamed to the server with a fixed Content-Length.
 */
public class HttpOutputStream extends OutputStream
{
    /**
     * Only the fixed-length form exists in this stub; the library also has a no-argument
     * constructor for a chunked body of unknown length.
     */
    private final int m_length;
    private int m_written = 0;
    private OutputStream m_out = null;
    private boolean m_closed = false;

    /**
     * @param length the number of bytes that will be written
     */
    public HttpOutputStream(int length)
    {
        m_length = length;
    }

    int getLength()
    {
        return m_length;
    }

    /** Ties the stream to the request's connection. */
    void attach(OutputStream out)
    {
        m_out = out;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * @throws IOException past the declared length, or before the stream is posted
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (m_out == null)
        {
            throw new IOException("Stream not yet posted");
        }
        if (m_written + len > m_length)
        {
            throw new IOException("Tried to write more than the declared " + m_length + " bytes");
        }
        m_out.write(b, off, len);
        m_written += len;
    }

    public void flush() throws IOException
    {
        if (m_out != null)
        {
            m_out.flush();
        }
    }

    /**
     * Ends the body, letting the response be read.
     *
     * @throws IOException if fewer bytes than declared were written; the connection is closed
     */
    public synchronized void close() throws IOException
    {
        if (!m_closed)
        {
            m_closed = true;
            notifyAll();
            if (m_written < m_length)
            {
                if (m_out != null)
                {
                    m_out.close();
                }
                throw new IOException("Only " + m_written + " of the declared " + m_length + " bytes written");
            }
            flush();
        }
    }

    /** Waits until the body is closed. */
    synchronized void awaitClose() throws InterruptedIOException
    {
        try
        {
            while (!m_closed)
            {
                wait();
            }
        }
        catch (InterruptedException e)
        {
            throw new InterruptedIOException("Interrupted waiting for the request body");
        }
    }
}
