/*
 * Parses the emCCR command line, runs the one command it names and turns the outcome into a
 * process exit code. execute checks the command word and each qualifier and fills a static
 * qualifier map. It then obtains the UplinkSystemConfigWriter instance, builds the command and
 * calls processRequest. Commands read their options back through the static accessors, so those
 * accessors reflect only the last command line that execute parsed.
 */
package oracle.sysman.ccr.collector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.ccr.collector.cmd.CollectCmd;
import oracle.sysman.ccr.collector.cmd.CollectorCmd;
import oracle.sysman.ccr.collector.cmd.CollectorCmdMsgID;
import oracle.sysman.ccr.collector.cmd.CommandException;
import oracle.sysman.ccr.collector.cmd.CommandQualifier;
import oracle.sysman.ccr.collector.cmd.DiagnosticCmd;
import oracle.sysman.ccr.collector.cmd.DiagnosticUploadCmd;
import oracle.sysman.ccr.collector.cmd.RegisterCmd;
import oracle.sysman.ccr.collector.cmd.TestCmd;
import oracle.sysman.ccr.collector.cmd.UploadCmd;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;
import oracle.sysman.ccr.common.exception.CCRException;

/**
 * The collector's command line: emCCR &lt;command&gt; [-qualifier[=value]]...
 */
public class Collector
{
  /** The commands */
  private static final String[] COMMANDS = { "test", "register", "upload", "collect" };

  /** The qualifiers of the command line, by name */
  private static final Map s_qualifiers = new HashMap();

  private Collector()
  {
  }

  public static void main(String[] args)
  {
    System.exit(execute(args));
  }

  /**
   * Parses the command line, runs the command and returns its exit code.
   */
  public static int execute(String[] args)
  {
    // Cleared first so that a second call in the same JVM does not see qualifiers from an earlier
    // command line.
    s_qualifiers.clear();
    // The first argument must match one of COMMANDS exactly; an empty command line or any other
    // word prints usage and gives 1.
    if (args.length == 0 || !Arrays.asList(COMMANDS).contains(args[0]))
      return usage();
    for (int i = 1; i < args.length; i++)
    {
      // Each later argument needs a leading '-' and at least one more character, so a bare '-' or
      // a word without a dash also ends in usage.
      if (!args[i].startsWith("-") || args[i].length() < 2)
        return usage();
      int eq = args[i].indexOf('=');
      // Split at the first '=' only: -diagnostic=SR=1.2,FILE=p gives name diagnostic and value
      // SR=1.2,FILE=p, while -silent gives name silent and a null value.
      CommandQualifier qualifier = (eq < 0) ? new CommandQualifier(args[i].substring(1), null)
                                            : new CommandQualifier(args[i].substring(1, eq), args[i].substring(eq + 1));
      // A repeated name keeps only its last occurrence.
      s_qualifiers.put(qualifier.getQualifierName(), qualifier);
    }

    try
    {
      // The instance is not kept; a CCRException from obtaining it ends the run with exit code 1
      // before any command is built.
      UplinkSystemConfigWriter.getInstance();
    }
    catch (CCRException e)
    {
      logExceptionChainToStderr(e);
      return 1;
    }

    CollectorCmd cmd;
    String command = args[0];
    // The word was checked above, so the final else is reached only for collect; upload becomes
    // the diagnostic upload when -diagnostic is present.
    if (command.equals("test"))
      cmd = new TestCmd();
    else if (command.equals("register"))
      cmd = new RegisterCmd();
    else if (command.equals("upload"))
      cmd = qualifierSpecified("diagnostic") ? new DiagnosticUploadCmd() : new UploadCmd();
    else
      cmd = new CollectCmd();

    try
    {
      return cmd.processRequest();
    }
    catch (CommandException e)
    {
      logExceptionChainToStderr(e);
      // A diagnostic command maps the exception to its own exit code; any other command failure
      // gives 1.
      return (cmd instanceof DiagnosticCmd) ? DiagnosticCmd.getDiagExitCode(e) : 1;
    }
  }

  private static int usage()
  {
    System.err.println(MessageBundle.getInstance(CollectorCmdMsgID.FACILITY).getMessage(CollectorCmdMsgID.USAGE, false));
    return 1;
  }

  /**
   * Returns the collector's home, the ORACLE_HOME system property.
   */
  public static String getOracleHome()
  {
    return System.getProperty(UplinkHomeConfig.ORACLE_HOME_PROP);
  }

  public static boolean qualifierSpecified(String name)
  {
    return s_qualifiers.containsKey(name);
  }

  /**
   * Returns the qualifier of that name, or null when it was not given.
   */
  public static CommandQualifier getQualifier(String name)
  {
    return (CommandQualifier) s_qualifiers.get(name);
  }

  /**
   * Returns the qualifiers given, keyed by name.
   */
  public static Map getQualifierMap()
  {
    // The live map is returned, so a caller that changes it changes what qualifierSpecified and
    // getQualifier report.
    return s_qualifiers;
  }

  /**
   * Whether -silent was given.
   */
  public static boolean silentMode()
  {
    return qualifierSpecified("silent");
  }

  /**
   * Whether the first error ends the run (ccr.fail_on_error).
   */
  public static boolean failOnError()
  {
    return UplinkHomeConfig.getInstance().getProperty(UplinkHomeConfig.DEV_FAIL_ON_1ST_ERROR, false);
  }

  /**
   * Whether the collector runs disconnected (ccr.disconnected).
   */
  public static boolean isDisconnected()
  {
    return UplinkHomeConfig.getInstance().getProperty(UplinkHomeConfig.LIVELINK_DISCONNECTED_PROP, false);
  }

  /**
   * Prints the message of the exception and of each cause to stderr, one a
   * line. The chain is followed through CCRExceptions; the first other cause
   * is printed and ends it.
   */
  public static void logExceptionChainToStderr(CCRException exc)
  {
    Throwable t = exc;
    while (t != null)
    {
      System.err.println(t.getMessage());
      t = (t instanceof CCRException) ? t.getCause() : null;
    }
  }
}
