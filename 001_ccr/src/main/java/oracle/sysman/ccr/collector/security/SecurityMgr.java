package oracle.sysman.ccr.collector.security;

/**
 * A singleton class that is used to provide access to the authentication key (customer key) that is required
 * by the Oracle Uplink in order to establish a connection with the Collector Servlet. It provides methods to
 * access both the key and the Customer ID (GCID) associated with the key.
 * 
 * 
 */
public class SecurityMgr
{
	/** 
	 * The unique instance of this singleton class 
	 */
	private static SecurityMgr s_instance = null;

	/**
	 * The Customer authentication key that this object stores. This may be null if the Uplink has not yet been
	 * registered for receiving collections.
	 */
	private AuthenticationKey m_authenticationKey;

	/**
	 * Private constructor to construct a single instance of this security manager.
	 */
	private SecurityMgr()
	{
		m_authenticationKey = null;
	}

	/**
	 * Return the Customer authentication key object if the Customer is already registered for connecting to the
	 * Oracle collector servlet.
	 * 
	 * @return authentication key
	 * 
	 * @exception AuthenticationFailure
	 *                thrown if there is no key.
	 */
	public AuthenticationKey getAuthenticationKey() throws AuthenticationFailure
	{
		//
		// m_authenticationKey is not synchronized as the worst case would be that the application attempts to
		// re-load it from the disk. There is no risk of corruption of state of this object
		//
		if (m_authenticationKey == null)
		{
			// This reads the registration file. On failure the field stays null, so the next call
			// tries the read again. In disconnected mode the key holds empty strings.
			m_authenticationKey = new AuthenticationKey();
		}

		return m_authenticationKey;
	}

	/**
	 * Get the authentication key in string format as it is presented to the upload servlet
	 * 
	 * @return the Uplink authentication key or null if the Uplink is not registered yet.
	 */
	public String getAuthenticationKeyString()
	{
		String strKey;

		try
		{
			strKey = getAuthenticationKey().getKey();
		}
		catch (AuthenticationFailure exc)
		{
			// Any load failure, including "not registered", is reported as null.
			strKey = null;
		}

		return strKey;
	}

	/**
	 * Returns the Customer Organization ID value (ID assigned by Oracle) associated with the authentication
	 * (key) that is used to authenticate uploaded data. This may be null if the uplink has not yet been
	 * registered.
	 * 
	 * @return the GCID if the Uplink is already registered
	 */
	public String getCustomerOrgId()
	{
		String strGCID;

		try
		{
			strGCID = getAuthenticationKey().getGCID();
		}
		catch (AuthenticationFailure exc)
		{
			strGCID = null;
		}

		return strGCID;
	}

	/**
	 * Returns an instance of the <code>SecurityMgr</code> class.
	 * 
	 */
	public static SecurityMgr getInstance()
	{
		if (s_instance == null)
		{
			// Synchronize when accessing the instance object to construct the
			// single copy.
			//
			synchronized (SecurityMgr.class)
			{
				if (s_instance == null)
				{
					// The second null check inside the lock keeps two threads that both saw null
					// from each creating an instance.
					s_instance = new SecurityMgr();
				}

			}
		}
		return s_instance;
	}
	
	/**
	 * Sets the authentication key
	 * @param authKey the authentication key to use
	 */
	public void setAuthenticationKey(AuthenticationKey authKey){
	  // Passing null makes the next getAuthenticationKey reload from the file.
	  m_authenticationKey = authKey;
	  
	}
}
