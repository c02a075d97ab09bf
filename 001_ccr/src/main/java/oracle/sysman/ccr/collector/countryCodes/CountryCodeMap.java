package oracle.sysman.ccr.collector.countryCodes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Singleton class used to encapsulate the set of valid country codes.
 */
public class CountryCodeMap
{
  private final static String FILENAME="country_codes.properties";
  private static CountryCodeMap s_instance = null;
  /**
   * Static map filled by the constructor, keyed exactly as in the file. Lookups are upper-cased,
   * so only upper-case keys can be found.
   */
  private static HashMap s_countryCodes = new HashMap();
  private static Logger s_log = Logger.getInstance( CountryCodeMap.class );
  private static final MessageBundle s_msgBundle = MessageBundle.getInstance( "oracle.sysman.ccr.collector.countryCodes.CountryCode" );
  private static RE    s_parseString = null;

  // parse strings of the format:
  //  <country_code>=<country_numeric>/<country_name>/<country_alternate_name>
  static
  {
    try
    {
      // Group 1 is digits. The greedy group 2 runs to the last slash, so "100/A/B/C" gives "100",
      // "A/B" and "C".
      s_parseString = new RE("^(\\d+)\\/(.*)\\/(.*?)$");
    }
    catch( RESyntaxException rese )
    {
      // should never happen since syntax is hard-coded - but just in case nullpointerexception will get thrown..
    }
  }

  private CountryCodeMap()
    throws CountryCodeException
  {
    // Entries that don't match the pattern are logged and skipped, so the map can hold fewer
    // entries than the file.
    Properties props = load();
    Enumeration enumKeys = props.propertyNames();
    while (enumKeys.hasMoreElements() )
    {
      String countryCode = (String)enumKeys.nextElement();
      String numericCode ="";
      try
      {
        String value = props.getProperty(countryCode);
        // This regexp library counts the whole match as paren 0, so 4 means all three groups.
        if( s_parseString.match(value) && s_parseString.getParenCount() == 4 )
        {
          numericCode = s_parseString.getParen(1);
          String name = s_parseString.getParen(2);
          String altName = s_parseString.getParen(3);

          // Add the country code to the map...
          CountryCode code = new CountryCode(countryCode, numericCode, name, altName);
          s_countryCodes.put(countryCode, code);
        }
        else
        { // country code entry in country_codes.properties file is not matched..
          s_log.warn(CountryCodeMsgID.COUNTRY_CODE_INCOMPLETE, new String[] { countryCode, props.getProperty(countryCode) } );
        }
      }
      catch( NumberFormatException nfe )
      {
        // Country code is invalid
        s_log.warn(CountryCodeMsgID.INV_COUNTRY_CODE, new String[] {countryCode, numericCode});
      }
    }
  }

  /**
   * Return the CountryCode object specified by the country code.
   * @param  countryCode
   * @return CountryCode
   */
  public CountryCode getCountryCode(String countryCode)
    throws NoSuchCountryCodeException
  {
    // A null countryCode throws NullPointerException.
    CountryCode code = (CountryCode)s_countryCodes.get(countryCode.toUpperCase());
    if( code == null )
    {
      String message = s_msgBundle.getMessage(CountryCodeMsgID.NO_SUCH_CODE,false, new String[] { countryCode });
      throw new NoSuchCountryCodeException(message);
    }
    return code;
  }

  /**
   * Return an array of country codes
   * @return the list of CountryCode entries
   */
  public CountryCode[] getCountryCodesList()
  {
    // Array order follows HashMap iteration, not file order.
    Collection values = s_countryCodes.values();
    CountryCode[] codes = new CountryCode[values.size()];
    int ii=0;
    Iterator iter = values.iterator();
    while( iter.hasNext() )
    {
      codes[ii++] = (CountryCode)iter.next();
    }
    return codes;
  }

  /**
   * The factory interface used by the client to create this object.
   */
  public synchronized static CountryCodeMap getInstance()
    throws CountryCodeException
  {
    // Synchronized so concurrent first calls build only one map. If loading fails, s_instance
    // stays null and the next call tries again.
    if( s_instance == null )
    {
      s_instance = new CountryCodeMap();
    }
    return s_instance;
  }

  /**
   * Load the country code mapping database from a properties file
   *<BR>
   * @return java.util.Properties Country Code Mapping table
   * @exception oracle.sysman.ccr.collector.countryCodes.CountryCodeException
   */
  private Properties load()
    throws CountryCodeException
  {
    Properties props = new Properties();

    // ORACLE_HOME is read as a JVM system property, not an environment variable.
    String filePath = FileSpec.catfile(new String[] { System.getProperty( "ORACLE_HOME" ), UplinkPath.DEFAULT_CONFIG_PATH, FILENAME } );
    BufferedInputStream bufferedIn = null;

    try
    {
      File file = new File( filePath );
      FileInputStream fin = new FileInputStream(file);
      bufferedIn = new BufferedInputStream( fin );
      // Properties.load reads the stream as ISO 8859-1.
      props.load(bufferedIn);
      bufferedIn.close();
    }
    catch( java.io.FileNotFoundException fnfe )
    {
      String message = s_msgBundle.getMessage(CountryCodeMsgID.COUNTRY_CODE_DATA_FNF,false, new String[] { filePath });
      throw new CountryCodeException(message, fnfe);
    }
    catch( java.io.IOException ioe )
    {
      String message = s_msgBundle.getMessage( CountryCodeMsgID.COUNTRY_CODE_READERR, false, new String[] { });
      throw new CountryCodeException(message, ioe);
    }
    finally
    {
      if( bufferedIn != null )
      {
        try
        {
          bufferedIn.close();
        }catch( java.io.IOException ioe )
        {
        }
      }
    }
    return props;
  }
}
