/*
 * Writes changes to ccr.properties in the user override directory while keeping the proxy password
 * encrypted on disk and plain in memory. On creation the single instance reads the override
 * properties and runs processSensitiveProperties(true). That call either decrypts a stored
 * encrypted password with its saved seed, or encrypts a plain one through encryptSave and saves
 * the file straight away. setProperty and removeProperty keep the override set and the merged
 * configuration in step, and persistProperties reruns the password handling before writing.
 */
package oracle.sysman.ccr.common;

import java.security.SecureRandom;
import java.util.Properties;

import oracle.sysman.util.crypt.Crypt;

public class UplinkSystemConfigWriter extends ConfigWriter
{

  private Properties m_systemUserProps = null;
  
  private UplinkSystemConfigWriter() throws FileReadException, FileWriteException
  {
    super(UplinkSystemConfig.getInstance());
    
    m_systemUserProps = loadProperties(UplinkSystemConfig.USER_OVERRIDE_PATH, 
                                   UplinkSystemConfig.FILENAME);
    
    processSensitiveProperties(true);
  }

  /**
   * Encrypts only when forced or when the parent reports changed settings, and each time it uses a
   * fresh seed drawn from SecureRandom instead of the stored one.
   */
  private void encryptSave(String propValue, boolean encryptNow) 
    throws FileWriteException
  {
    Crypt crypt = new Crypt();
    String seed = m_systemUserProps.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED);

    if(encryptNow || super.getSettingsChanged())
    {
      seed = Long.toString(java.lang.Math.abs(new SecureRandom().nextLong()));
      String encrPswd = crypt.encrypt(propValue, seed);
      // set encrypted password
      m_systemUserProps.setProperty(UplinkSystemConfig.PROXY_PASSWORD, encrPswd);
      // our password is encrypted now
      m_systemUserProps.setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED,
                                    String.valueOf(true)); 
      // Unlike the password, the seed goes through setProperty, so it also reaches the merged
      // configuration whenever the parent accepts it.
      setProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED, seed);
      // mark settings as changed
      super.setSettingsChanged(true);
      
      // save properties, so we do not leave altered config file
      super.persistProperties(UplinkSystemConfig.USER_OVERRIDE_PATH, 
                              UplinkSystemConfig.FILENAME,
                              m_systemUserProps);
      
      //Now, when user properties are saved, we can safely replace current values
      //with decrypted password
      
      setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED,
                  String.valueOf(false));
      
      // keep the plain password in memory
      m_systemUserProps.setProperty(UplinkSystemConfig.PROXY_PASSWORD, propValue);
    }    
    
  }
  
  private static volatile UplinkSystemConfigWriter m_instance = null;
  
  public static ConfigWriter getInstance() throws FileReadException, 
                                                  FileWriteException
  {
    
    if (m_instance == null)
    {
      synchronized (UplinkSystemConfig.class)
      {
        if (m_instance == null)
        {
          m_instance = new UplinkSystemConfigWriter();
        }
      }
    }
    return m_instance;
  }
    
  public void persistProperties() throws FileWriteException
  {
    // Runs with encryptNow false, so encryptSave encrypts again only if the parent reports
    // settings changed since the last password processing.
    processSensitiveProperties(false);
    super.persistProperties(UplinkSystemConfig.USER_OVERRIDE_PATH, 
                            UplinkSystemConfig.FILENAME,
                            m_systemUserProps);
  }

  public void processSensitiveProperties(boolean encryptNow) throws FileWriteException
  {
    String password = 
    m_systemUserProps.getProperty(UplinkSystemConfig.PROXY_PASSWORD);
    if (password == null)
    {
      this.removeProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED);
      this.removeProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED);
      return;
    }

    // Boolean.valueOf counts only a case-insensitive "true" as set. A missing flag defaults to
    // "false", so a password without the flag is taken as plain and sent to encryptSave.
    boolean needEncryption = 
     !Boolean.valueOf(m_systemUserProps.getProperty(
                   UplinkSystemConfig.PROXY_PSWD_ENCRYPTED,"false"));
    if (!needEncryption)
    {
      // password decryption is simple a decryption of the property
      Crypt crypt = new Crypt();
      String seed = 
      m_systemUserProps.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED);
      // Decryption needs the seed saved with the encrypted value. The plain result then replaces
      // the password, and the flag is set to false.
      String decrPswd = crypt.decrypt(password, seed);    
      this.setProperty(UplinkSystemConfig.PROXY_PASSWORD, decrPswd);
      this.setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED,
                     String.valueOf(false));
    }
    else
    {
      // we have to encrypt password
      encryptSave(password, encryptNow); 
    }
    // Cleared last so that the password handling itself does not count as a pending change at the
    // next encryptSave check.
    super.setSettingsChanged(false);
  }
  
  public void removeProperty(String name)
  {
    // remove property from configuration properties (incl. default)
    super.remove(name, true);
    // remove property from user properties
    m_systemUserProps.remove(name);
  }

  public void setProperty(String name, String value)
  { 
    if (super.setProperty(name, value, true))
    {
      // set property in user properties
      m_systemUserProps.setProperty(name, value);
    }
  }
  
}
