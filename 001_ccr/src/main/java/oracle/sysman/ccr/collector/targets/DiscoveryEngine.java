package oracle.sysman.ccr.collector.targets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.DiscoveryCommandException;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * This class encapsulates the execution of the discovery scripts listed in discover.lst. Provides
 * functionality to invoke the external perl based discovery scripts and collect their output into a
 * StringBuffer containing the XML stream that can be wrapped as a target in the generated collection bundle.
 * 
 * 
 */

public class DiscoveryEngine
{
	/** Instance variable holding a reference to the internal logger object */
	private static Logger s_log = Logger.getInstance(DiscoveryEngine.class);

	/** Tokens representing the <b>Environment Variable </b> that is used. */

	/** Location of the CCR home passed to the discovery scripts. */
	private final String ENV_CCR_HOME = "CCR_HOME";

	/** Location of the java home passed to the discovery scripts. */
	private final String ENV_CCR_JAVA_HOME = "CCR_JAVA_HOME";

	private final String ENV_CLUSTER_NAME = "CLUSTER_NAME";

	private final String ENV_CRS_HOME = "CRS_HOME";

	/** Location for saving perl trace. */
	private final String ENV_EMAGENT_PERL_TRACE_DIR = "EMAGENT_PERL_TRACE_DIR";

	/** Perl trace level. */
	private final String ENV_EMAGENT_PERL_TRACE_LEVEL = "EMAGENT_PERL_TRACE_LEVEL";

	private final String ENV_EMDROOT = "EMDROOT";

	private final String ENV_LD_PRELOAD = "LD_PRELOAD";

	/**
	 * Location of the Oracle home of the collector.
	 */
	private final String ENV_LL_ORACLE_HOME = "LL_ORACLE_HOME";

	private final String ENV_ORACLE_HOME = "ORACLE_HOME";

	private final String ENV_ORAINST_LOC = "ORAINST_LOC";

	/** Location of perl modules. */
	private final String ENV_PERL5LIB = "PERL5LIB";

	private final String ENV_SYSTEMROOT = "SYSTEMROOT";

	/** Location of tnsnames.ora. */
	private final String ENV_TNS_ADMIN = "TNS_ADMIN";

	private final String ENV_USER_ORACLE_HOME = "USER_ORACLE_HOME";

	/** Whether CCR is running in grid agent mode ("1") or not ("0"). */
	private final String ENV_AGENT_HOME = "AGENT_HOME";

	private final String PROP_PERLBIN = "perlBin";

	private final String PERL_EXE = "perl";

	private final String EXE_EXT = ".exe";

	/**
	 * Environment variable for the user's home directory
	 */
	private static final String ENV_HOME = "HOME";

	private static final String USER_HOME_PROP = "user.home";

	/** Constant for name of the discovery configuration file */
	private static final String DISCOVERY_LST = "discover.lst";

	/**
	 * Pattern used to parse individual lines of the discovery configuration file. Each valid line matches the
	 * following pattern ('|' represents a literal vertical bar):
	 * 
	 * <pre>
	 * &lt;target-type&gt;|&lt;script-name&gt;|&lt;phase&gt;
	 * </pre>
	 * 
	 * This pattern is used to extract this information from a line of the config file into its subparts (the
	 * three kinds of strings).
	 */
	private static RE m_discoverLstPattern = null;
	static
	{
		// Both groups are reluctant, so the first two fields stop at the first and second '|' and
		// the third takes the rest. For example, "a|b.pl|0|x" gives "a", "b.pl" and "0|x". Lines
		// with fewer than two bars do not match. "||" matches with an empty script name.
		try
		{
			/*
			 * The pattern for discover.lst lines. The pattern has precisely 3 parens.
			 */
			m_discoverLstPattern = new RE("^(.*?)\\|(.*?)\\|(.*?)$");
		}
		catch (RESyntaxException ex)
		{
			// Failing here makes class initialisation fail, so the class can no longer be used.
			throw new RuntimeException("Invalid pattern\n" + ex.getMessage());
		}
	}

	/**
	 * The instance of this singleton class
	 */
	private static DiscoveryEngine m_instance = null;

	/**
	 * Internal constructor for this singleton class. Builds the environment passed to the discovery scripts.
	 */
	private DiscoveryEngine()
	{
		// Get the list of environment variables that will be passed to each of the scripts being executed for
		// discovery.
		//
		m_envVarsArray = getEnvironmentVars();
	}

	/**
	 * Performs discovery by executing all the scripts indicated in the discover.lst configuration
	 * file. The method returns a StringBuffer containing all the XML segments which describe the discovered
	 * objects. If failing on errors is enabled, the failure of any single script results in an exception;
	 * otherwise the failure is logged and the remaining scripts are run.
	 * 
	 * @return StringBuffer containing the XML stream describing the list of discovered targets.
	 * 
	 * @exception DiscoveryCommandException
	 *                Thrown when discovery fails in any of the scripts. The exception chain is included to
	 *                provide information about the errors that caused it to fail.
	 */
	public StringBuffer discover() throws DiscoveryCommandException
	{
		StringBuffer cmdOutputBuf = new StringBuffer();
		Vector discoveryScripts = getDiscoveryScripts();
		String script;

		for (int i = 0; i < discoveryScripts.size(); i++)
		{
			try
			{
				script = (String) discoveryScripts.get(i);

				// Outputs are joined without separators, in discover.lst order.
				cmdOutputBuf.append(discover(script).toString());
			}
			catch (DiscoveryCommandException exc)
			{
				// When failing on errors, the output gathered from earlier scripts is discarded.
				// Otherwise the failed script contributes nothing and the loop continues.
				if (Collector.failOnError())
				{
					// Rethrow the discovery failure
					throw exc;
				}
				else
				{
					Collector.logExceptionChainToStderr(exc);
				}
			}
		}

		return cmdOutputBuf;
	}

	/**
	 * Performs discovery and writes the result, wrapped in a Targets element, to the given file.
	 * 
	 * @param targetsXMLFile
	 *            the file to write the discovered targets to
	 * 
	 * @exception DiscoveryCommandException
	 *                thrown if discovery fails or the file cannot be written
	 */
	public void discover(File targetsXMLFile) throws DiscoveryCommandException
	{
		FileOutputStream fos = null;
		PrintWriter pout = null;
		BufferedWriter writer = null;

		try
		{
			// The file is opened before any script runs, so a failure to create it stops before
			// discovery starts.
			fos = new FileOutputStream(targetsXMLFile);
			pout = new PrintWriter(fos);
			writer = new BufferedWriter(pout);

			writer.write("<Targets>\n");
			StringBuffer discoveryOutput = discover();
			writer.write(discoveryOutput.toString());
			writer.write("</Targets>\n");

			// Closing the BufferedWriter also closes the PrintWriter and the underlying stream.
			writer.close();
		}
		catch (FileNotFoundException fnf)
		{
			// Unable to open file. Just throw a DiscoveryException as a problem occurred in the discovery phase
			throw new DiscoveryCommandException("Unable to create list of discovered targets", fnf);
		}
		catch (IOException exc)
		{
			throw new DiscoveryCommandException("Unable to write the targets.xml file", exc);
		}
		finally
		{
			// Closes the file when discovery or a write throws too; after the close above this has
			// no effect, and a close error here does not replace the exception thrown.
			if (fos != null)
			{
				try { fos.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Implement the basic logic of executing the discovery scripts and returning the output (XML Stream) but
	 * wrapped in a StringBuffer.
	 * 
	 * @param strScriptName
	 *            script to execute for performing the discovery
	 * 
	 * @return StringBuffer containing the XML data returned from executing the indicated discovery script name
	 * 
	 * @exception DiscoveryCommandException
	 *                thrown if the discovery script could not be executed or terminated with a non-zero status
	 */
	private StringBuffer discover(String strScriptName) throws DiscoveryCommandException
	{
		Config configObject = UplinkHomeConfig.getInstance();
		StringBuffer stdOut = new StringBuffer();
		// All commands are run thru 'perl'
		String cmd = "perl";

		String strScriptPath = FileSpec.catfile(new String[] { Collector.getOracleHome(),
				UplinkPath.DISCOVER_PATH, strScriptName });

		//
		// Add the extension to the perl discovery engine
		String perlExt = System.getProperty("os.name").startsWith("Windows") ? EXE_EXT : "";

		//
		// Assume that the scripts are all pure perl so we only run the perl discovery engine across all of
		// them
		String[] cmdarray = new String[] {

		FileSpec.catfile(new String[] { configObject.getProperty(PROP_PERLBIN), cmd + perlExt }),
				strScriptPath,

				FileSpec.catfile(new String[] { Collector.getOracleHome(), UplinkPath.LIVE_LINK_PATH }),
				Hostname.getHostname() };

		try
		{
			oracle.sysman.ccr.util.Process p;

			if (s_log.isEnabledFor(Logger.DEBUG))
			{
				s_log.debug("Executing discovery using cmd: ");
				String cmdStr = "";
				for (int c = 0; c < cmdarray.length; c++)
				{
					cmdStr += cmdarray[c] + " ";
				}
				s_log.debug("  " + cmdStr);
			}
			p = oracle.sysman.ccr.util.Process.exec(cmdarray, m_envVarsArray);

			//
			// The waitFor() method of the Process class returns the return value from the executed process.
			// Synchronous invocation since the discover scripts run in sequence
			//
			if (p.waitFor(stdOut) != 0)
			{
				/*
				 * Throw an exception and include the captured output as well here
				 */
				throw new DiscoveryCommandException("Unable to perform discovery using "
						+ strScriptName + " Terminated with " + stdOut.toString());
			}

			// waitFor filled stdOut. On a non-zero exit the same text goes into the exception
			// message instead.
			return stdOut;
		}
		catch (InterruptedException exc)
		{
			throw new DiscoveryCommandException("Error in performing discovery using " + strScriptName, exc);
		}
		catch (IOException exc1)
		{
			throw new DiscoveryCommandException("Error in performing discovery using " + strScriptName, exc1);
		}

	}

	/**
	 * This method extracts the list of discovery scripts from the discover.lst file available on the local
	 * filesystem. The order of the script names returned from this function matches the order in which these
	 * need to be executed.
	 * 
	 * @return Vector containing the list of scripts to be executed (if the list is non-empty)
	 */
	private Vector getDiscoveryScripts()
	{
		// lets get list of discovery scripts
		// we need the second field as that's the one which contains the names of the discovery scripts
		Vector result = new Vector();
		File discoverLstFile = new File(FileSpec.catfile(new String[] { Collector.getOracleHome(),
				UplinkPath.DISCOVER_PATH, DISCOVERY_LST }));

		BufferedReader br = null;

		try
		{
			FileReader fr = new FileReader(discoverLstFile);
			br = new BufferedReader(fr);

			String eachLine;

			while ((eachLine = br.readLine()) != null)
			{
				// Everything from the first '#' is dropped, so no field can contain '#'. An index
				// of 0 blanks the line; -1 leaves it unchanged.
				int hashIndex = eachLine.indexOf("#");
				//
				// Ignore all characters from the '#' to the end of line
				// If hashIndex is 0 the entire line is a comment, which means we ignore that line.
				//
				if (hashIndex > 0)
					eachLine = eachLine.substring(0, hashIndex);
				else
					//
					// hashIndex == 0
					// hashIndex == -1
					//
					if (hashIndex == 0)
					eachLine = "";

				// Trimming after the cut turns "a|b|c   # note" into "a|b|c".
				eachLine = eachLine.trim();

				if (eachLine.length() != 0)
				{
					if (m_discoverLstPattern.match(eachLine) == true)
					{

						// Only the second field is collected, in file order. Duplicates are kept,
						// so a script listed twice runs twice.
						String strTargetType = m_discoverLstPattern.getParen(1);
						String strScript = m_discoverLstPattern.getParen(2);
						String strPhase = m_discoverLstPattern.getParen(3);

						// Add the discovery script to the list of scripts
						result.add(strScript);
					}

					//
					// If the line does not match the pattern then the line is an invalid line in the config
					// file and it will be just ignored.
					//
				}

			}

			br.close();
		}
		catch (FileNotFoundException ex)
		{
			//
			// If there is no config file, there will be no discovery; an empty list is returned
			//
		}
		catch (IOException ex)
		{
			// On a read error the scripts parsed before it are still returned.
			ex.printStackTrace();
		}
		finally
		{
			// Ensure that the reader stream is closed and there are no resource leaks
			//
			try
			{
				// br may already be closed above. Closing a BufferedReader again has no effect.
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		return result;

	}

	/** Instance storing the environment variable array instance */
	private String[] m_envVarsArray = null;

	/**
	 * Constructs and returns a String array containing <key>=<value> pairs consisting of elements that will
	 * be used as environment variables for the perl discovery scripts. The values are retrieved from Java
	 * system properties. The SHLIB_VAR property is copied as a complete entry.
	 * 
	 * @return String[] containing the list of environment variables that need to be passed to
	 *         the executed process
	 */
	private String[] getEnvironmentVars()
	{
		Vector envVarsVector = new Vector();
		//
		// The environment variables are taken from java system properties
		//
		String ld_preload = null;
		// Values come from Java system properties, not the process environment. An unset property
		// is simply left out.
		if ((ld_preload = System.getProperty(ENV_LD_PRELOAD)) != null)
		{
			envVarsVector.add(ENV_LD_PRELOAD + "=" + ld_preload);
		}

		String tns_admin = null;
		if ((tns_admin = System.getProperty(ENV_TNS_ADMIN)) != null)
		{
			envVarsVector.add(ENV_TNS_ADMIN + "=" + tns_admin);
		}

		String user_oracle_home = null;
		if ((user_oracle_home = System.getProperty(ENV_USER_ORACLE_HOME)) != null)
		{
			envVarsVector.add(ENV_USER_ORACLE_HOME + "=" + user_oracle_home);
		}

		// Add the PERL5LIB path which is used to load PERL modules
		envVarsVector.add(ENV_PERL5LIB + "=" + getPerl5LibPath());

		// Add the trace directory before altering the perl trace level
		envVarsVector.add(ENV_EMAGENT_PERL_TRACE_DIR + "="
				+ FileSpec.catfile(new String[] { Collector.getOracleHome(), UplinkPath.LOG_PATH }));

		/*
		 * Read the CCR_JAVA_HOME property and inject it as CCR_JAVA_HOME
		 */
		String java_home = null;
		if ((java_home = System.getProperty("CCR_JAVA_HOME")) != null)
		{
			envVarsVector.add(ENV_CCR_JAVA_HOME + "=" + java_home);
		}

		envVarsVector.add(ENV_LL_ORACLE_HOME + "=" + Collector.getOracleHome());

		// Set the CCR_HOME to the installation directory ; The local file system location
		// from where all the uplink related libraries are picked up
		//
		envVarsVector.add(ENV_CCR_HOME + "="
				+ FileSpec.catfile(new String[] { Collector.getOracleHome(), UplinkPath.LIVE_LINK_PATH }));

		/**
		 * Support old CRSHOME
		 */
		String oldCrsHome = System.getProperty("CRS_HOME");
		// For CRS_HOME, CLUSTER_NAME, ORAINST_LOC and SYSTEMROOT an empty value is also left out.
		// The earlier properties pass an empty value through as "NAME=".
		if (oldCrsHome != null)
		{
			if (oldCrsHome.length() > 0)
			{
				envVarsVector.add(ENV_CRS_HOME + "=" + oldCrsHome);
			}
		}

		/**
		 * CLUSTER_NAME
		 */
		String clusterName = System.getProperty("CLUSTER_NAME");
		if (clusterName != null)
		{
			if (clusterName.length() > 0)
			{
				envVarsVector.add(ENV_CLUSTER_NAME + "=" + clusterName);
			}
		}

		/**
		 * See if ORAINST_LOC is set
		 */
		String oraInstLoc = System.getProperty("ORAINST_LOC");
		if (oraInstLoc != null)
		{
			if (oraInstLoc.length() > 0)
			{
				envVarsVector.add(ENV_ORAINST_LOC + "=" + oraInstLoc);
			}

		}

		/**
		 * See if SYSTEMROOT is set
		 */
		String systemroot = System.getProperty("SYSTEMROOT");
		if (systemroot != null)
		{
			if (systemroot.length() > 0)
			{
				envVarsVector.add(ENV_SYSTEMROOT + "=" + systemroot);
			}

		}

		/**
		 * Set HOME from the user.home property
		 */
		String home;
		if ((home = System.getProperty(USER_HOME_PROP)) != null)
		{
			envVarsVector.add(ENV_HOME + "=" + home);
		}

		String perlTraceLevel = null;
		if ((perlTraceLevel = System.getProperty(ENV_EMAGENT_PERL_TRACE_LEVEL)) != null)
		{
			envVarsVector.add(ENV_EMAGENT_PERL_TRACE_LEVEL + "=" + perlTraceLevel);
		}

		// SHLIB_VAR holds a complete name=value entry
		String shlib_var = System.getProperty("SHLIB_VAR");
		// SHLIB_VAR is appended verbatim, so it must already have the form "NAME=value".
		if (shlib_var != null)
		{
			envVarsVector.add(shlib_var);
		}

		// AGENT_HOME is always present: "1" in grid agent mode, otherwise "0".
		String agent_home = "0";
		if (UplinkPath.gridAgentMode() == true)
		{
			agent_home = "1";
		}
		envVarsVector.add(ENV_AGENT_HOME + "=" + agent_home);

		// Copy the contents of the vector into a String[] to be passed into the method
		String[] envarray = new String[envVarsVector.size()];
		envVarsVector.copyInto(envarray);

		if (s_log.isEnabledFor(Logger.DEBUG))
		{
			int index;
			s_log.debug("Discovery environment array is:");
			for (index = 0; index < envarray.length; index++)
			{
				s_log.debug("\t" + envarray[index]);
			}
			return envarray;
		}

		return envarray;
	}

	/**
	 * Returns an instance of the <code>DiscoveryEngine</code> class.
	 * 
	 */
	public static DiscoveryEngine getInstance()
	{
		if (m_instance == null)
		{
			// Synchronize when accessing the 'm_instance' object to construct
			// the single copy.
			//
			synchronized (DiscoveryEngine.class)
			{
				if (m_instance == null)
				{
					// The environment is built once, in the constructor. System property changes
					// made after this call do not reach the scripts.
					m_instance = new DiscoveryEngine();
				}

			}
		}
		return m_instance;
	}

	/**
	 * This method returns the value of the PERL5LIB environment variable, taken from the PERL5LIB system
	 * property.
	 * 
	 * @return String representing the value of the PERL5LIB environment variable
	 */
	private String getPerl5LibPath()
	{
		return java.lang.System.getProperty(ENV_PERL5LIB);
	}

	/**
	 * Main method used for testing the discovery scripts in a standalone mode
	 */
	public static final void main(String[] args)
	{
		DiscoveryEngine instance = DiscoveryEngine.getInstance();

		try
		{
			System.out.println(instance.discover().toString());
		}
		catch (DiscoveryCommandException dce)
		{
			//
			// Print the entire exception chain
			Throwable exc = dce;
			while (exc != null)
			{
				System.err.println(exc.getMessage());
				// The chain is followed only through CCRException causes. The first other
				// exception ends the printout.
				if (exc instanceof CCRException)
				{
					exc = ((CCRException) exc).getCause();
				}
				else
				{
					//
					// Stop when we run into a non-CCR exception. A non-CCR exception is always the root cause
					// and terminates the chain successfully
					//
					break;
				}

			}
		}

	}

}
