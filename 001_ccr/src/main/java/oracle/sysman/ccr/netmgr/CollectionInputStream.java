/*
 * Wraps a collection file in a stream that opens it lazily, holding no file handle until the
 * upload first reads. It releases the handle itself once the data runs out.
 */
package oracle.sysman.ccr.netmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream over a collection file being uploaded. The file is opened at the first read and
 * closed when its end is reached.
 */
public class CollectionInputStream extends InputStream
{
    private File m_file;

    private InputStream m_in = null;

    public CollectionInputStream(File file)
    {
        m_file = file;
    }

    /**
     * @return the collection file this stream reads
     */
    public File getCollectionFile()
    {
        return m_file;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        // Delegates to the array read so opening and closing stay in one place; & 0xff turns a
        // byte such as -1 into 255, keeping it apart from the -1 end marker.
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (m_in == null)
        {
            m_in = new FileInputStream(m_file);
        }
        int n = m_in.read(b, off, len);
        if (n < 0)
        {
            // Closing at end of data frees the file even when the caller never calls close.
            close();
        }
        return n;
    }

    public void close() throws IOException
    {
        if (m_in != null)
        {
            m_in.close();
        }
    }
}
