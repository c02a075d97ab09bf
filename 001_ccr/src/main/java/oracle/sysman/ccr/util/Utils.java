/*
 * Static helpers for the collector: hex SHA-1 digests and hex decoding, file copy, and reading and
 * decrypting credential values.
 */
package oracle.sysman.ccr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import oracle.sysman.ccr.common.exception.CredentialsNotFoundException;
import oracle.sysman.util.crypt.Crypt;

/**
 * Assorted helpers.
 */
public class Utils
{
  private static final String HEX = "0123456789abcdef";

  private Utils()
  {
  }

  /**
   * Returns the SHA-1 digest of the text (its UTF-8 bytes) in hex.
   */
  public static String getDigest(String text) throws NoSuchAlgorithmException, DigestException
  {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    md.update(text.getBytes(StandardCharsets.UTF_8));
    // SHA-1 gives 20 bytes, so the hex text is always 40 characters long.
    byte[] digest = new byte[md.getDigestLength()];
    md.digest(digest, 0, digest.length);

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < digest.length; i++)
      sb.append(HEX.charAt((digest[i] >> 4) & 0xf)).append(HEX.charAt(digest[i] & 0xf));
    return sb.toString();
  }

  /**
   * Returns the bytes that the hex text (two digits a byte) stands for.
   */
  public static byte[] asciiStringToByteArray(String hex)
  {
    // Each byte takes two digits, so an odd trailing digit is ignored. "0aff" gives 2 bytes, 0x0a
    // and 0xff, which the cast stores as -1. A non-hex pair throws NumberFormatException.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }

  /**
   * Copies the file, replacing the target.
   */
  public static void copyFile(File from, File to) throws IOException
  {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Reads the credentials file (a properties file).
   *
   * @throws CredentialsNotFoundException when it cannot be read
   */
  public static Properties getCredInfo(String path) throws CredentialsNotFoundException
  {
    Properties props = new Properties();
    try
    {
      InputStream in = new FileInputStream(path);
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      // A missing file arrives here as FileNotFoundException, so every read failure becomes this
      // one exception.
      throw new CredentialsNotFoundException("Unable to read the credentials file " + path, e);
    }
    return props;
  }

  /**
   * Returns the value decrypted with the seed.
   */
  public static char[] decryptValue(String value, String seed)
  {
    return new Crypt().decrypt(value, seed).toCharArray();
  }
}
