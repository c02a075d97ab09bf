/*
 * Runs a shell command taken from the metric arguments and turns its captured output into a metric
 * result through the subclass's getFromString. Every failure comes out as a FetchletException: a
 * missing argument, a command that cannot be started, a non-zero exit, or a parse error.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.util.Properties;

import oracle.sysman.ccr.common.MessageBundle;

/**
 * Runs the OS command given in the "command" argument through /bin/sh and
 * hands what it prints to the subclass to turn into rows.
 */
public abstract class OSFetchlet implements Fetchlet
{
  /** argument name */
  static final String COMMAND_NAME = "command";

  /**
   * Shared by all instances; used only to build the missing-argument message.
   */
  private static MessageBundle s_bundle = MessageBundle.getInstance(FetchletMsgID.FACILITY);

  /**
   * Gets the metrics from the output of the command.
   * @param stringToParse what the command printed.
   * @param args properties object containing the arguments
   * @return a result object containing the metrics.
   */
  protected abstract MetricResult getFromString(String stringToParse, Properties args) throws Exception;

  /**
   * Runs the command and parses its output.
   *
   * @throws FetchletException when the argument is missing, or the command
   *         cannot be run or ends with a non-zero exit code
   */
  public MetricResult getMetric(Properties args) throws FetchletException
  {
    String command = args.getProperty(COMMAND_NAME);
    if (command == null)
    {
      throw new FetchletException(s_bundle.getMessage(FetchletMsgID.MISSING_ARGS, false,
                                                      new Object[] {COMMAND_NAME}));
    }

    StringBuffer out = new StringBuffer();
    int rc;
    try
    {
      // The whole command is passed to sh -c as one argument, so the shell interprets pipes and
      // redirections in it. waitFor fills out with what the process printed and returns its exit
      // code.
      rc = oracle.sysman.ccr.util.Process.exec(new String[] {"/bin/sh", "-c", command}, null).waitFor(out);
    }
    catch (Exception e)
    {
      throw new FetchletException("Unable to run " + command, e);
    }
    // A non-zero exit fails before any parsing, and the captured output is added to the message.
    if (rc != 0)
    {
      throw new FetchletException("Command " + command + " ended with " + rc + ": " + out);
    }

    try
    {
      // Any exception from the subclass, a FetchletException included, is wrapped, so callers get
      // the parse failure with its cause.
      return getFromString(out.toString(), args);
    }
    catch (Exception e)
    {
      throw new FetchletException("Unable to parse the output of " + command, e);
    }
  }
}
