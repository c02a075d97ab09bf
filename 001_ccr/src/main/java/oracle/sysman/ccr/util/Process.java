/*
 * Runs an external command and collects its output. The constructor starts one reader thread per
 * output stream, and waitFor waits for the command, then joins those threads to take their text.
 * The class name shadows java.lang.Process, so that type is written out in full here.
 */
package oracle.sysman.ccr.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import oracle.sysman.ccr.common.UplinkHomeConfig;

/**
 * A command run by the collector, with its output gathered.
 */
public class Process
{
  private final java.lang.Process m_process;
  private final Gatherer m_out;
  private final Gatherer m_err;

  private Process(java.lang.Process process)
  {
    m_process = process;
    // The readers start at once and drain both pipes while the command runs, so a command that
    // prints a lot does not block on a full pipe.
    m_out = new Gatherer(process.getInputStream());
    m_err = new Gatherer(process.getErrorStream());
  }

  /**
   * Starts the command with the given environment ("NAME=value" entries).
   */
  public static Process exec(String[] cmd, String[] env) throws IOException
  {
    return new Process(Runtime.getRuntime().exec(cmd, env));
  }

  /**
   * Waits for the command to end, at most ccr.process.timeout seconds when
   * that is set above 0, and fills out with what it printed: its standard
   * output, followed by its error output when it failed.
   *
   * @return the exit code
   * @throws IOException when the command did not end in time
   */
  public int waitFor(StringBuffer out) throws InterruptedException, IOException
  {
    int timeout = UplinkHomeConfig.getInstance().getProperty(UplinkHomeConfig.PROCESS_TIMEOUT_PROP, 0);
    if (timeout > 0)
    {
      if (!m_process.waitFor(timeout, TimeUnit.SECONDS))
      {
        // The command is killed before the exception so that it cannot outlive the timeout; the
        // readers are daemon threads, so they cannot keep the JVM alive.
        m_process.destroyForcibly();
        throw new IOException("The command did not end within " + timeout + " seconds");
      }
    }
    // After a timed wait that succeeded this returns at once; with no timeout it is the only wait.
    int rc = m_process.waitFor();
    out.append(m_out.getText());
    if (rc != 0)
      out.append(m_err.getText());
    return rc;
  }

  /** Reads a stream of the command to its end */
  private static class Gatherer extends Thread
  {
    private final InputStream m_in;
    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    Gatherer(InputStream in)
    {
      m_in = in;
      setDaemon(true);
      start();
    }

    public void run()
    {
      try
      {
        m_in.transferTo(m_bytes);
      }
      catch (IOException e)
      {
        // the stream closed: keep what was read
      }
    }

    String getText() throws InterruptedException
    {
      join();
      return m_bytes.toString();
    }
  }
}
