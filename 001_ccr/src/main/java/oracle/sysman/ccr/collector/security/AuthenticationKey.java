package oracle.sysman.ccr.collector.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class encapsulates the Customer authentication key associated with the OracleUplink. The
 * authentication key is unique to the system on which the collector is executing. If the OracleUplink
 * is already registered the AuthenticationKey is initialized from a local copy or it is presumed to
 * have been received during on-line registration.
 */
public class AuthenticationKey
{
	/**
	 * Name of the file in the ORACLE config path that contains the Oracle configuration manager key
	 */
	final static String LIVELINK_REGISTRATION_STORE = "uplinkreg.bin";

	/**
	 * Name of the key that represents the version of registration key that this object represents
	 */
	final static String KEY_VERSION = "key.version";

	/**
	 * Name of the key that represents the 'value' of the key that can be provided to access the uplink
	 */
	final static String KEY_STR = "key.value";

	/**
	 * Name of the key whose value represents the user's unique Customer ID with ORACLE
	 */
	final static String KEY_GCID = "key.id";

	/**
	 * 
	 * Name of the key for timestamp when key was registered on system
	 */
	final static String KEY_DATE = "key.registered";

	/**
	 * Internal logger for this class
	 */
	final static Logger s_log = Logger.getInstance(AuthenticationKey.class);

	/**
	 * 
	 * SimpleDateFormat for the timestamp representing when the registration record was persisted on this
	 * system
	 */
	final static SimpleDateFormat s_dateFormatRegistration = new SimpleDateFormat(
			"dd-MMM-yyyy HH:mm:ss");

	/**
	 * The Identifier associated with the Customer key. This may be used to determine the version of the
	 * manner in which the authentication is persisted or processed.
	 */
	private String m_strKeyID = "";

	/** The Customer Key that is used to authenticate collection information */
	private String m_strKey = "";

	/**
	 * The Customer ID at ORACLE for which this key is valid. Collection is only valid for this customer.
	 */
	private String m_strGCID = "";

	/**
	 * The date when this record was registered in this installation directory
	 */
	private String m_strRegistrationDate = null;

/**
	 * Construct an authentication Key from the Oracle Uplink registration file on the local filesystem.
	 * 
	 * @exception AuthenticationFailure
	 *                Thrown to indicate that the Collector has not been registered.
	 */
	public AuthenticationKey() throws AuthenticationFailure
	{
		// In disconnected mode no file is read: key ID, key and GCID stay "", the registration
		// date stays null, and validateKey is not run.
		if (!Collector.isDisconnected())
		{
			initFromFile();
		}
	}

	/**
	 * Construct an authentication key using the XML stream that contains the Customer ID and the key information
	 * necessary to access OracleUplink
	 * 
	 * @param strXMLKey
	 *            a string in XML format that encodes the Customer Key for access to the OracleUplink
	 * 
	 * @exception AuthenticationFailure
	 *                Thrown if the processing of the XML data results in an error in constructing the key information.
	 * 
	 */
	public AuthenticationKey(String strXMLKey) throws AuthenticationFailure
	{
		AuthenticationKeyParser handler = new AuthenticationKeyParser(this);

		XMLReader parser;

		try
		{
			// The reader is loaded by class name. If that parser class is not available,
			// createXMLReader throws SAXException, which surfaces as the parse failure below.
			parser = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
			parser.setContentHandler(handler);

			// Resolve external entities to empty content so that no external resources are read
			parser.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});

			StringReader sr = new StringReader(strXMLKey);
			InputSource target = new InputSource(sr);
			parser.parse(target);
		}
		catch (SAXException exc)
		{
			throw new AuthenticationFailure("Unable to parse XML Stream to construct key", exc);
		}
		catch (IOException exc1)
		{
			// We can ignore read errors as we already have the string being parsed
		}

		// The version is always "2.0" for keys built from XML. Key or GCID is null when the stream
		// had no Key or Orgid element, or when an IOException cut the parse short.
		// persistKeyFile's validateKey then throws before anything is written.
		m_strKeyID = "2.0";
		m_strKey = handler.getKey();
		m_strGCID = handler.getGCID();

		// The pattern gives a two-digit day, an abbreviated month name in the default locale, a
		// four-digit year and 24-hour time. The value is stored as text and never parsed back.
		m_strRegistrationDate = s_dateFormatRegistration.format(new Date());
		// The file is written as part of construction, so a write failure makes the constructor
		// fail even though parsing succeeded.
		persistKeyFile();
	}

	/**
	 * Returns the GCID information associated with the registration
	 * 
	 * @return GCID information associated with the registration
	 */
	public String getGCID()
	{
		return m_strGCID;
	}

	/**
	 * Returns the Customer key information used to access the collector servlet for data upload
	 * 
	 * @return the Customer Key that can be used to access the OracleUplink collector servlet to upload data
	 */
	public String getKey()
	{
		return m_strKey;
	}

	/**
	 * Create an authentication key from the Customer Key information stored on the local filesystem by loading
	 * the configuration information and initializing the state of the instance variables from that data.
	 * 
	 * @exception AuthenticationFailure
	 *                If there is an error during the process of reading/processing the file.
	 * 
	 */
	private void initFromFile() throws AuthenticationFailure
	{
		Properties p = new Properties();

		FileInputStream fis = null;

		// This must stay the same path that persistKeyFile writes, or a saved registration will
		// not be found.
		String filename = FileSpec.catfile(new String[] { Collector.getOracleHome(),
				UplinkPath.DEFAULT_CONFIG_PATH, LIVELINK_REGISTRATION_STORE });

		try
		{
			fis = new FileInputStream(filename);

			p.load(new BufferedInputStream(fis));

		}
		catch (java.lang.SecurityException exc)
		{
			throw new AuthenticationFailure("Unable to open Oracle Configuration Manager registration file",
					exc);
		}
		catch (FileNotFoundException exc)
		{
			// A missing file means registration has not been done, so the message stands alone
			// without a chained cause.
			throw new AuthenticationFailure(
					"Oracle Configuration Manager registration has not been performed yet. "
							+ "Please register before performing any functions.");
		}
		catch (IOException exc)
		{
			throw new AuthenticationFailure("Unable to read Oracle Configuration Manager registration information",
					exc);
		}
		finally
		{
			// Close the file; a failure to close is ignored
			//
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException exc)
				{
					// Unable to close file but continue as normal
				}
			}
		}

		//
		// Read in all the data from the property object
		//
		m_strKeyID = p.getProperty(KEY_VERSION);
		m_strKey = p.getProperty(KEY_STR);
		m_strGCID = p.getProperty(KEY_GCID);
		// getProperty returns null for an absent entry. The date is not validated, so it may stay
		// null.
		m_strRegistrationDate = p.getProperty(KEY_DATE);

		// A file missing any of the version, key or id entries fails here. Empty values pass.
		validateKey();

	}

	/**
	 * Saves the current state of the AuthenticationKey instance to the system so that it can be re-used in the
	 * future. The data is validated before it is persisted to the file system.
	 * 
	 * @exception AuthenticationFailure
	 *                If the state of the instance variables are not valid or there is an error in persisting the
	 *                data to the file system (such as file access errors).
	 */
	private void persistKeyFile() throws AuthenticationFailure
	{
		// Check validity of key first before writing in the file.
		//
		validateKey();

		// validateKey has already passed, so an incomplete key never opens, and so never
		// truncates, an existing registration file.
		String filename = FileSpec.catfile(new String[] { Collector.getOracleHome(),
				UplinkPath.DEFAULT_CONFIG_PATH, LIVELINK_REGISTRATION_STORE });

		FileOutputStream fos = null;

		Properties p = new Properties();

		p.put(KEY_VERSION, m_strKeyID);
		p.put(KEY_STR, m_strKey);
		p.put(KEY_GCID, m_strGCID);
		// Properties rejects null values, so every field must be non-null here. validateKey
		// guarantees the first three. The registration date is set by the XML constructor just
		// before this method runs.
		p.put(KEY_DATE, m_strRegistrationDate);

		try
		{
			// Opening truncates any existing file, so a failure during store can leave it partly
			// written.
			fos = new FileOutputStream(filename);

			// store flushes the stream after writing, so closing only fos afterwards keeps the
			// buffered bytes.
			p.store(new BufferedOutputStream(fos), "");
		}
		catch (FileNotFoundException fnf)
		{
			throw new AuthenticationFailure("Unable to persist the registration data", fnf);
		}
		catch (java.lang.SecurityException sec)
		{
			throw new AuthenticationFailure("Unable to persist the registration data", sec);
		}
		catch (IOException exc1)
		{
			throw new AuthenticationFailure("Unable to persist the registration data", exc1);
		}
		finally
		{
			// Close the file; a failure to close is ignored
			//
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException exc2)
				{
					// Unable to close file but continue as normal
				}
			}
		}
	}

	/**
	 * Validates the state of the registration information to check if the values of the fields is valid and can
	 * be used as representation of a 'registered' instance
	 * 
	 * @exception AuthenticationFailure
	 *                If the values are invalid
	 */
	private void validateKey() throws AuthenticationFailure
	{
		// Only null is rejected; empty strings pass. The registration date is not checked.
		if (m_strKeyID == null)
		{
			throw new AuthenticationFailure(
					"Incomplete registration. Please register again. Keystate missing KeyID");
		}
		if (m_strKey == null)
		{
			throw new AuthenticationFailure(
					"Incomplete registration. Please register again. Keystate missing key");
		}
		if (m_strGCID == null)
		{
			throw new AuthenticationFailure(
					"Incomplete registration. Please register again. Keystate missing gcid");
		}
	}

	/**
	 * Internal class that implements a SAX handler for the key data.
	 * 
	 */
	static class AuthenticationKeyParser extends DefaultHandler
	{

		/**
		 * Reference to the AuthenticationKey object that needs to be constructed
		 */
		private final AuthenticationKey owner;

		/** Internal storage for the Key value contained in the XML file */
		private String m_strKey;

		/** Internal storage for the GCID value contained in the XML file */
		private String m_strGCID;

		/** Tokens used to identify the architecture of the XML file */
		final static String CLIENT_KEY_ELEM = "ClientKey";

		/**
		 * Names are compared with localName, case-sensitively. The VALUE attribute is looked up by
		 * its qualified name. ClientKey is not matched, so it is ignored like any other element.
		 */
		final static String KEY_ELEM = "Key";

		final static String KEY_ORGID = "Orgid";

		final static String KEY_VALUE_ATTR = "VALUE";

		/**
		 * 
		 * Constructor that takes a reference to the AuthenticationKey class that needs to be initialized by the
		 * parser.
		 * 
		 * @param obj
		 *            the AuthenticationKey instance whose values need to be set by this class
		 */
		AuthenticationKeyParser(AuthenticationKey obj)
		{
			owner = obj;

			m_strKey = null;
			m_strGCID = null;
		}

		/**
		 * Return the GCID value seen in the parsed XML file or null if its not yet seen
		 * 
		 * @return the GCID value stored in the XML file
		 */
		public String getGCID()
		{
			return m_strGCID;
		}

		/**
		 * Return the Key string seen in the parsed XML file
		 * 
		 * @return the Key string seen in the XML file
		 */
		public String getKey()
		{
			return m_strKey;
		}

		/**
		 * Method that overrides the startElement of the DefaultHandler base class.
		 * 
		 * @param uri
		 *            part of the parse state
		 * @param localName
		 *            part of the parse state
		 * @param qName
		 *            the element name
		 * @param attributes
		 *            the attribute list
		 * 
		 * @exception SAXException
		 *                thrown if the state of the parse is invalid or unexpected
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			//
			// If the element is the KEY element then the attributes of that element contain the VALUE. We don't care
			// about the other attributes of this element.
			//
			if (localName.equals(KEY_ELEM) == true)
			{
				// A later Key element overwrites an earlier one, so the last one wins. VALUE="" is
				// accepted.
				m_strKey = attributes.getValue(KEY_VALUE_ATTR);

				if (m_strKey == null)
				{
					// Throwing aborts the parse. The constructor turns this into an
					// AuthenticationFailure.
					throw new SAXException("Missing KEY Value specification");

				}
			}
			else if (localName.equals(KEY_ORGID) == true)
			{
				// As with Key, the last Orgid seen wins and an empty value is accepted.
				m_strGCID = attributes.getValue(KEY_VALUE_ATTR);

				if (m_strGCID == null)
				{
					throw new SAXException("Missing ORGID value specification");
				}
			}

		}
	}

}
