/*
 * Reads a collection file once, in the constructor, with a SAX parser that uses this object as its
 * handler, and keeps the proxy attributes of the UPLOAD element for the getters. The parse
 * finishes before the constructor returns. If a file holds several UPLOAD elements, the values of
 * the last one win; if it holds none, the defaults false and null remain.
 */
package oracle.sysman.ccr.collector.cmd;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the proxy target attributes of the UPLOAD element of a collection file.
 */
public class CollectionXMLFileParser extends DefaultHandler
{
  private static final String UPLOAD_ELEM = "UPLOAD";

  private boolean m_proxyTarget = false;
  private String m_proxyHost = null;
  private String m_proxyHome = null;

  /**
   * Parse the collection file.
   *
   * @param file the collection file
   * @throws SAXException if the file is not well-formed
   * @throws IOException if the file cannot be read
   */
  public CollectionXMLFileParser(File file) throws SAXException, IOException
  {
    try
    {
      SAXParserFactory.newInstance().newSAXParser().parse(file, this);
    }
    catch (ParserConfigurationException pce)
    {
      // A parser setup failure is wrapped so that the constructor declares only SAXException and
      // IOException.
      throw new SAXException(pce);
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    if (qName.equals(UPLOAD_ELEM))
    {
      // An absent IS_PROXY_TARGET gives false, and so does any value other than true in any letter
      // case.
      m_proxyTarget = Boolean.valueOf(attributes.getValue("IS_PROXY_TARGET")).booleanValue();
      m_proxyHost = attributes.getValue("PROXY_TARGET_HOST");
      m_proxyHome = attributes.getValue("PROXY_TARGET_HOME");
    }
  }

  /**
   * @return whether the collection is of a target collected through a proxy
   */
  public boolean isProxyTarget()
  {
    return m_proxyTarget;
  }

  /**
   * @return the proxied host, or null
   */
  public String getProxyHost()
  {
    return m_proxyHost;
  }

  /**
   * @return the configuration home of the proxied host, or null
   */
  public String getProxyHome()
  {
    return m_proxyHome;
  }
}
