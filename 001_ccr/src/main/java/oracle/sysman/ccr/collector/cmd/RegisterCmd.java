package oracle.sysman.ccr.collector.cmd;

import HTTPClient.URI;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.countryCodes.CountryCodeException;
import oracle.sysman.ccr.collector.countryCodes.CountryCodeMap;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.AuthenticationKey;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkSystemConfig;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.util.Hostname;

/**
 *  This class is responsible for executing the register command.
 **/
public class RegisterCmd extends CollectorCmd
{
  static final String COMMAND = "register";

  private final static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");
  
  // Constructor
  // This constructor is used to instantiate a RegisterCmd that will be used internally. 
  public RegisterCmd(boolean isInternallyInvoked)
  {
    super(isInternallyInvoked);
  }


  public RegisterCmd()
  {
    super();
  }

  /**
   * Get Country Code
   * @throws CountryCodeException
   * @return string with country code
   */
  private String getCountryCode() throws CountryCodeException
  {
    // A missing country code fails registration with a message asking for a reinstall.
    String code = UplinkSystemConfig.getInstance().getProperty("ccr.country_code");
    if( code == null )
    {
      throw new CountryCodeException("Country Code not present in properties file for registration. Reinstall the collector.");
    }
    CountryCodeMap cm = CountryCodeMap.getInstance();
    // The configured code is mapped through CountryCodeMap and sent as its numeric value in
    // decimal.
    return Integer.toString(cm.getCountryCode(code).getValue());
  }
  
  /**
   *  Get the initial connection URI
   *
   *  @return  HTTPClient.URI
   *  @throws  RegisterCmdException
   */
  private URI getRegistrationURI() throws RegisterCmdException
  {
    try
    {
      return getEndpointUri("/emccr/registerUser");
    }
    catch (CommandException ce)
    {
      throw new RegisterCmdException("Unable to Determine Oracle Configuration Manager content receiver endpoint", ce);
    }
  }
  
  /**
   *  Entry point for the Register command.
   *  Registers with the server, stores the returned authentication key
   *  and clears out previous collection data.
   *
   *  @return exit code   int
   *  @throws CommandException
   */
  public int processRequest() throws CommandException
  {
    Config config = UplinkSystemConfig.getInstance();
    String hostname = Hostname.getHostname();
    String oracleHome = Collector.getOracleHome();
    
    // This call is outside the try, so a URI failure propagates as is and bypasses the handlers
    // below.
    URI registrationURI = getRegistrationURI();
    
    EndPoint receiverEndpoint;
    
    try
    {
      // getCountryCode runs while the registerUser arguments are built. A missing code therefore
      // fails after the endpoint exists but before any registration call.
      receiverEndpoint = new EndPoint(registrationURI, hostname, oracleHome, null, null);
      
      // perform registration
      String key = receiverEndpoint.registerUser(config.getProperty("ccr.support_id"), 
                                                 config.getProperty("ccr.metalink_id"),
                                                 getCountryCode());
      // The new key is stored before the old collection state, review files and scheduled uploads
      // are cleared. A failure before this line leaves all of them as they were.
      SecurityMgr.getInstance().setAuthenticationKey(new AuthenticationKey(key));

      CollectionMgr cm = CollectionMgr.getInstance();
      // clear out previous collection data
      cm.clearCollectionState();
      cm.clearCollectionReviewFiles();
      
      // clear out previous scheduled collection upload data
      cm.clearCollectionUpload();

    }
    catch (NetworkException ne)
    {
      throw new RegisterCmdException("Failure in registering with Oracle Configuration Manager server", ne);
    }
    catch (AuthenticationFailure af )
    {
      throw new RegisterCmdException("Registration failure", af);
    }
    catch (CountryCodeException ne)
    {
      throw new RegisterCmdException("Unable to complete registration with Oracle.", ne);
    }
    // Only success returns; each failure leaves as a RegisterCmdException with its cause kept.
    return 0;
  }

  public String toString()
  {
    return RegisterCmd.COMMAND;
  }

} // End of RegisterCmd class
