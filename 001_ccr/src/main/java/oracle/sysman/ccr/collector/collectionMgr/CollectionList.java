/*
 * Builds itself, a Vector of Collection objects, by parsing a target type's default collection
 * file in the constructor. An anonymous SAX handler calls this list's add, isEmpty and
 * lastElement, so every Metric name goes to the Collection started most recently. Metric elements
 * that come before any Collection are dropped, and a missing NAME attribute is stored as null.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The default collections of a target type (a list of Collection objects),
 * read from ccr/sysman/admin/default_collection/&lt;type&gt;.xml:
 * &lt;Collections&gt;&lt;Collection NAME=&gt;&lt;Metric NAME=/&gt;...&lt;/Collection&gt;...&lt;/Collections&gt;
 */
public class CollectionList extends Vector
{
  private static final long serialVersionUID = -1287603429950326742L;

  /**
   * Reads the default collections of a target type.
   *
   * @exception FileNotFoundException the type has no default collection file
   * @exception SAXException the file cannot be read or parsed
   */
  public CollectionList(String targetType) throws FileNotFoundException, SAXException
  {
    // For type host this opens host.xml under the default collection directory of the home; a
    // missing file throws before any parsing starts.
    FileInputStream fis = new FileInputStream(FileSpec.catfile(new String[]
      { Collector.getOracleHome(), UplinkPath.DEFAULT_COLLECTION_PATH, targetType + ".xml" }));
    try
    {
      // The parser is chosen by class name, so that class must be loadable or this throws
      // SAXException.
      XMLReader parser = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
      parser.setContentHandler(new DefaultHandler()
      {
        public void startElement(String uri, String localName, String qName, Attributes attrs)
        {
          if (qName.equals("Collection"))
            add(new Collection(attrs.getValue("NAME")));
          else if (qName.equals("Metric") && !isEmpty())
            ((Collection) lastElement()).getMetrics().add(attrs.getValue("NAME"));
        }
      });
      parser.parse(new InputSource(fis));
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
    finally
    {
      // The stream is closed whether or not the parse succeeded; a failing close is ignored.
      try
      {
        fis.close();
      }
      catch (IOException e)
      {
        // nothing more to read
      }
    }
  }
}
