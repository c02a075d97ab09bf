// Stand-in for the vendor XML parser's SAX parser, which the collector loads by name through
// XMLReaderFactory: hands on to the JDK's namespace-aware SAX parser, so localName is filled.
package oracle.xml.parser.v2;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SAX2 XMLReader passing every call and event through to the JDK's parser.
 */
public class SAXParser extends XMLFilterImpl
{
    public SAXParser() throws SAXException
    {
        super(newReader());
    }

    private static XMLReader newReader() throws SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try
        {
            return factory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
    }
}
