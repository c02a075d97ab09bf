package oracle.sysman.ccr.collector.cmd;

import HTTPClient.HTTPConnection;
import HTTPClient.URI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkSystemConfig;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.util.Hostname;

/**
 *  This class is responsible for executing the test command.
 **/
public class TestCmd extends CollectorCmd
{
  static final String COMMAND = "test";

  // The URI we will use to see if a connection to the
  // Oracle Configuration Manager server is possible.
  private static final String TEST_URI = "/em/upload";

  private static final MessageBundle s_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");

  public static final String REGISTER_QUALIFIER = "register";

  public static final String VERBOSE_QUALIFIER = "verbose";
  
  // Constructor
  // This constructor is used to instantiate a TestCmd that will be used internally. 
  public TestCmd(boolean isInternallyInvoked)
  {
    super(isInternallyInvoked);
  }

  /**
   * Construct a TestCmd
   **/
  public TestCmd()
  {
    super();
  }

  /**
   *  Attempt to connect to the CCR content receiver.
   *  @throws TestCmdException
   */
  private EndPoint connect(URI defaultURI)
    throws TestCmdException
  {
    String hostname = Hostname.getHostname();
    String oracleHome = Collector.getOracleHome();
    
    InputStream loadStatusStream = null;
    EndPoint receiverEndpoint = null;

    // Send a HTTP GET request to the provided URI
    
    try
    {
      // Failures are split by step: building the endpoint, sending the request, and the test URI
      // not being found each give their own message.
      receiverEndpoint = new EndPoint(defaultURI, hostname, oracleHome, null, null);
    }
    catch (NetworkException ne)
    {
      throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.SERVER_CONNECT_ERR, false), ne);
    }
    
    try
    {
      // The body is never read; a successful GET of TEST_URI is the whole test. The finally block
      // closes the stream on every path.
      loadStatusStream = receiverEndpoint.getFile(TEST_URI);
    }
    catch (NetworkException ne)
    {
      throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.REQUEST_ERR, false), ne);
    }
    catch (FileNotFoundException ffnfe)
    {
      throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.TEST_URI_GET_ERR, false), ffnfe);
    }
    finally
    {
      // A close failure is ignored so it cannot replace the outcome of the GET.
      try
      {
        if (loadStatusStream != null)
        {
          loadStatusStream.close();
        }
      }
      catch (IOException ie)
      {
        // We don't really care if this happens
      }
    }
    
    return receiverEndpoint;
  }


  /*
   * Performs the Test command.
   * Tries to contact the CCR  and verify that the proxy and server is up
   * and responding.
   */
  private void execute()
    throws CommandException
  {
    URI defaultURI = null;
    
    System.out.println(s_bundle.getMessage(CollectorCmdMsgID.VERIFY_PROXY, false));
    
    // Proxy settings are checked first, so a bad proxy stops the test before the server address is
    // looked up.
    verifyProxy();
    
    try
    {
      defaultURI = getEndpointUri(TEST_URI);
      
      String hostname = defaultURI.getHost();
      
      System.out.println(s_bundle.getMessage(CollectorCmdMsgID.CCR_SERVER, false, new String [] { hostname }));
    }
    catch (CommandException ce)
    {
      throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.SERVER_ADDR_ERR, false), ce);
    }
    
    try
    {
      // With http.proxyHost configured, the server name is not resolved here.
      String skipResolve = UplinkSystemConfig.getInstance().getProperty("http.proxyHost");
      if( skipResolve == null )
      {
        System.out.println(s_bundle.getMessage(CollectorCmdMsgID.RESOLVE_SERVER_ADDR, false));
        // The resolved address is not used; only a lookup failure matters.
        resolveAddr(defaultURI.getHost());
      }
      else
      {
        System.out.println(s_bundle.getMessage(CollectorCmdMsgID.SKIP_SERVER_ADDR_RESOLVE, false));
      }
    }
    catch (UnknownHostException uhe)
    {
      throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.SERVER_ADDR_LOOKUP_ERR, false));
    }
    
    System.out.println(s_bundle.getMessage(CollectorCmdMsgID.CONNECT_SERVER, false));
    
    connect(defaultURI);

    // Registration runs only after every check above has passed, since each failure throws.
    if (Collector.qualifierSpecified(REGISTER_QUALIFIER))
    {
      System.out.println(s_bundle.getMessage(CollectorCmdMsgID.REGISTERING, false));
      
      new RegisterCmd().processRequest();
    }
  }
  
  // This command does not have a response to process
  public int processRequest()
    throws CommandException
  {
    UplinkSystemConfig.getInstance();

    // A mask of -1 has every bit set. It is set before execute so the connections made during the
    // test are logged.
    if (Collector.qualifierSpecified(VERBOSE_QUALIFIER))
    {
      // Enable all HTTPClient logging
      System.setProperty("HTTPClient.log.mask", Integer.toString(-1));
    }
    
    execute();
    
    System.out.println();
    System.out.println(s_bundle.getMessage(CollectorCmdMsgID.CMD_SUCCESS, false));
    
    return 0;
  }

  
  /**
   *  Try to resolve the specified address to an InetAddress.
   *
   *  @param   host The address to resolve
   *
   *  @return  The resolved address.
   */
  private InetAddress resolveAddr(String host)
    throws TestCmdException, UnknownHostException
  {
    // A URI or proxy setting with no host fails here rather than in the lookup.
    if (host == null)
    {
      throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.NO_HOSTNAME, false));
    }

    InetAddress serverAddr = null;

    try
    {
      serverAddr = InetAddress.getByName(host);
    }
    catch (SecurityException se)
    {
      // When lookups are not permitted, a notice is printed, null is returned and the test goes
      // on.
      System.out.println(s_bundle.getMessage(CollectorCmdMsgID.NO_ADDR_LOOKUP_ALLOWED, false));
    }

    return serverAddr;
  }
  
  public String toString()
  {
    return TestCmd.COMMAND;
  }
  
  /**
   * Verify proxy settings
   * @throws TestCmdException
   */
  private void verifyProxy()
    throws TestCmdException
  {
    // The connection is built to read the proxy host and port HTTPClient applies, and it is opened
    // only when a proxy is set.
    HTTPConnection conn = new HTTPConnection("http://www.vendor.example");
    
    String proxyHost = conn.getProxyHost();
    // No proxy host means a direct connection, so nothing is resolved or connected here.
    if (proxyHost != null)
    {
      int proxyPort = conn.getProxyPort();
      System.out.println(s_bundle.getMessage(CollectorCmdMsgID.PROXY_SETTINGS, false, new String [] {proxyHost, String.valueOf(proxyPort)}));

      try
      {
        resolveAddr(proxyHost);
      }
      catch(UnknownHostException uhe)
      {
        throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.PROXY_ADDR_LOOKUP_ERR, false));
      }

      try
      {
        conn.connect();
      }
      catch(Exception e)
      {
        throw new TestCmdException(s_bundle.getMessage(CollectorCmdMsgID.NO_CONNECTIVITY, false), e);
      }
    }
    else
    {
      System.out.println(s_bundle.getMessage(CollectorCmdMsgID.NO_PROXY, false));
    }
  }
} // End of TestCmd class
