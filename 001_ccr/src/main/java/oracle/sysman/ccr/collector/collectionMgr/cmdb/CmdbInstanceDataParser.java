package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import oracle.sysman.ccr.common.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX content handler that turns CMDB instance XML into Instances groups, one per
 * package+type+model key, each holding Instance objects linked to their parents by GUID. The
 * stacks track nesting: the open Instances types, the chain of enclosing Instance objects and the
 * property names.
 */
public class CmdbInstanceDataParser
  extends DefaultHandler
{
  private static Logger s_log = Logger.getInstance( CmdbInstanceDataParser.class );

  private static final String INSTANCES       ="INSTANCES";
  private static final String INSTANCE        ="INSTANCE";
  private static final String PROPERTY_VALUE  ="PROPERTYVALUE";
  private static final String LIST            ="LIST";
  private static final String ITEM            ="ITEM";
  private static final String TYPE_NAME       ="TYPE_NAME";
  private static final String PACKAGE_NAME    ="PACKAGE_NAME";
  private static final String MODEL_TYPE      ="MODEL_TYPE";
  private static final String PROPERTY        ="PROPERTY";

  static final String CMDB_CLASS_TYPE="CLASS";
  static final String CMDB_LIST_TYPE="LIST";
  static final String CMDB_BASIC_TYPE="BASIC";
  private static final String CMDB_LIST_PROPERTY="value";

  private String  m_xml                   = null;
  private OutputStreamWriter m_uploadFile = null;
  private String m_strMetadataVersion     = null;
  /**
   * Holds the same objects as m_instanceTypes in first-seen order; getInstanceTypes returns this
   * list itself.
   */
  private ArrayList m_instanceTypesArray  = new ArrayList();
  /**
   * Keyed by packageName+typeName+modelType, so a type that appears again later in the document
   * reuses the same Instances object.
   */
  private HashMap   m_instanceTypes       = new HashMap();
  private Stack     m_instancesStack      = new Stack();
  private Stack     m_instanceStack       = new Stack();
  private Stack     m_propertyStack       = new Stack();
  private Stack     m_listStack           = new Stack();
  private StringBuffer  m_buffer          = null;
  /**
   * Name of the last started element. Every end tag resets it to empty, so an end tag that still
   * sees its own name knows no child element came in between and the element held text only.
   */
  private String        m_lastElement     = "";
  private boolean   m_inProperty          = false;
  private boolean   m_inList              = false;
  private int       m_instanceListPosition = 0;

  public CmdbInstanceDataParser(String xml,
                                OutputStreamWriter uploadFile,
                                String strMetadataVersion)
  {
    m_xml               = xml;
    m_uploadFile        = uploadFile;
    m_strMetadataVersion = strMetadataVersion;
  }

/**
 * characters event handler for the contents of PROPERTYVALUE and ITEM tags
 */
  public void characters(char caracters[], int startIdx, int length)
    throws SAXException
  {
    // Each chunk is appended to the buffer of the element started last, which is trimmed whole
    // at its end tag.
    String s       = new String(caracters, startIdx, length);
    m_buffer.append(s);
  }

  /**
   * Creates a new instance of the given type, pushes it on the instance stack
   * and adds it to the type.
   */
  private void createInstance(Instances instanceType)
    throws SAXException
  {
    Instance instance = new Instance(instanceType);

    // Pushed before initInstance, which finds the parent by this instance's own position on the
    // stack.
    m_instanceStack.push(instance);
    try
    {
      initInstance(instance);
    }
    catch( org.xml.sax.SAXException se )
    {
      // Undo the push so the stack stays balanced when the parse is aborted.
      m_instanceStack.pop();
      throw se;
    }
    // The instance joins its type only after it has a GUID and parent links.
    instanceType.addInstance(instance);
  }


  private void createInstanceType(String packageName, String typeName, String modelType, String metadataVer)
    throws SAXException
  {
    // Same concatenation as Instances.getKey, so mergeInstanceTypes groups the same way, e.g.
    // "pkg"+"Type"+"CLASS" gives "pkgTypeCLASS".
    String key = new String(packageName+typeName+modelType); // key for the instance type

    Instances    types = (Instances)m_instanceTypes.get(key);

    if( types == null )
    {
      // Create a new Instances object
      types = new Instances(packageName, typeName, modelType, m_strMetadataVersion);

      //... and store a reference to this 'type'
      m_instanceTypes.put(key, types);
      // store a reference in the ArrayList - to preserve order
      m_instanceTypesArray.add(types);
    }

    // Pushed even for an existing type, because every INSTANCES or LIST end tag pops exactly one
    // entry.
    m_instancesStack.push(types);
  }

  /**
   * endDocument event handler
   */
  public void endDocument()
    throws SAXException
  {
    if(s_log.isEnabledFor(Logger.DEBUG))
    {
      s_log.debug("Finished parsing CMDB instace data");
    }
  }

  /**
   * endElement event handler.
   */
  public void endElement(String uri, String localName, String elementName)
    throws SAXException
  {
    String propertyName = null;
    Instance instance = null;

    if(elementName.equalsIgnoreCase(INSTANCES))
    {
      m_instancesStack.pop();
      m_instanceListPosition = ((Integer)m_listStack.pop()).intValue();
    }
    else if (elementName.equalsIgnoreCase(INSTANCE))
    {
      m_instanceStack.pop();
    }
    else if(elementName.equalsIgnoreCase(PROPERTY_VALUE))
    {
      propertyName = (String)m_propertyStack.pop();
      instance = (Instance)m_instanceStack.peek();
      // Only a text-only PROPERTYVALUE becomes a plain property. When it wrapped nested instances,
      // they carry the property name as their parent property instead.
      if(m_lastElement.equals(PROPERTY_VALUE))
      { // Property tag has not parsed any sub-tags, add property with this value
        instance.addProperty(propertyName, m_buffer.toString().trim());
      }
      // still in the enclosing property, if any
      m_inProperty = !m_propertyStack.isEmpty();
    }
    else if(elementName.equalsIgnoreCase(LIST))
    {
      m_instancesStack.pop();
      m_instanceListPosition = ((Integer)m_listStack.pop()).intValue();

      if(m_lastElement.equals(ITEM))
      { // last item of the list is still on the instance stack, remove it
        m_instanceStack.pop();
      }
      m_inList = false;
    }
    else if (elementName.equalsIgnoreCase(ITEM))
    {
      // A text-only ITEM of a BASIC-model list ends the instance started for it, and its text
      // becomes the property named "value".
      if(m_lastElement.equals(ITEM)
         && CMDB_BASIC_TYPE.equalsIgnoreCase(((Instances)m_instancesStack.peek()).getModelType()))
      { // Item tag has not parsed any sub-tags, add property with this value
        instance = (Instance)m_instanceStack.pop();
        instance.addProperty(CMDB_LIST_PROPERTY, m_buffer.toString().trim());
      }
     // else do not pop the item since is the instance of the list
    }

    // Clearing this lets the enclosing element's end tag see that it had children.
    m_lastElement = "";
  }

  public ArrayList getInstanceTypes()
  {
    return m_instanceTypesArray;
  }


  /**
   * Gives the instance a new GUID and copies the parent GUID, package and type name from the entry
   * just below it on the instance stack. The instance must already be on the stack.
   */
  private void initInstance(Instance instance)
    throws SAXException
  {
    Instance        parentInstance        = null;
    int             idx;

    idx = m_instanceStack.indexOf(instance);
    if(idx == -1)
    {
      throw new SAXException ("Instance not found on stack");
    }
    try
    {
      instance.setGuid(GUID.generateGuid());
    }
    catch( UnknownHostException uhe )
    {
      // Wrapping as SAXException stops the whole parse.
      throw new SAXException("Error parsing Instance: "+uhe.getMessage() );
    }

    // An instance at the bottom of the stack has no parent and keeps its parent fields unset.
    if(idx > 0)
    {
      parentInstance = (Instance)m_instanceStack.get(idx-1);
      if(parentInstance == null)
      {
        throw new SAXException ("Parent Instance not found on stack");
      }
      instance.setParentGuid(parentInstance.getGuid());
      instance.setParentPackageName(parentInstance.getPackageName());
      instance.setParentTypeName(parentInstance.getTypeName());
    }
    if(m_inProperty || m_inList)
    {
      // The parent property is the name most recently pushed by PROPERTYVALUE.
      instance.setParentProperty((String)m_propertyStack.peek());
    }
    if (m_inList)
    { // Instance is part of a list. Provide a position value...
      // Post-increment: the first instance in a list gets 0, the next 1, and so on.
      instance.setListItem(m_instanceListPosition++);
    }
  }


/**
 * Parses the instance data XML, using this object as content handler.
 */
  public void parseInstanceData()
          throws SAXException, IOException
  {
    XMLReader xmlreader = null;

    // The parser class is loaded by name; if it cannot be created, createXMLReader throws
    // SAXException.
    xmlreader = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser" );
    // Turning off external entities keeps the parser from reading files or URLs named in the
    // document. A parser that rejects the first feature throws before the second is tried, and
    // parsing then goes on with its defaults.
    try
    {
      // do not resolve external entities
      xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch( SAXException se )
    {
      // parser does not support these features
    }
    xmlreader.setContentHandler( this );
    // Callbacks run synchronously, so getInstanceTypes holds the full result once this returns.
    xmlreader.parse(new InputSource(new StringReader(m_xml)));

  }


/**
 * startDocument event handler
 */
  public void startDocument()
    throws SAXException
  {
    if(s_log.isEnabledFor(Logger.DEBUG))
    {
      s_log.debug("Starting to parse CMDB instance data");
      // Logs the entire document at debug level.
      s_log.debug(m_xml);
    }
  }


  /**
   * startElement event handler
   */
  public void startElement(String uri, String localName, String elementName, Attributes attributes)
    throws SAXException
  {
    String propertyName = null;
    String packageName = null;
    String typeName = null;
    String modelType = null;
    // Every start tag gets a fresh buffer, so text seen before a child's start tag is dropped.
    m_buffer = new StringBuffer();

    if(elementName.equalsIgnoreCase(INSTANCES))
    {
      packageName = attributes.getValue(PACKAGE_NAME);
      typeName = attributes.getValue(TYPE_NAME);
      modelType = attributes.getValue(MODEL_TYPE);
      // An absent or empty MODEL_TYPE on INSTANCES defaults to CLASS; LIST passes its attribute
      // through unchanged.
      if( modelType == null || modelType.length() == 0 )
      {
        modelType = CMDB_CLASS_TYPE;
      }
      createInstanceType( packageName, typeName, modelType, m_strMetadataVersion );
      m_lastElement = INSTANCES;
      m_listStack.push(Integer.valueOf(m_instanceListPosition)); // the enclosing sequence resumes at the end tag
      m_instanceListPosition = 0; // reset list position sequence..
    }
    else if (elementName.equalsIgnoreCase(INSTANCE))
    {
      // INSTANCE must be nested in INSTANCES or LIST; with no type on the stack, peek throws
      // EmptyStackException.
      createInstance( (Instances) m_instancesStack.peek() );
      m_lastElement = INSTANCE;
    }
    else if(elementName.equalsIgnoreCase(PROPERTY_VALUE))
    {
      propertyName = attributes.getValue(PROPERTY);
      m_propertyStack.push(propertyName);
      m_lastElement = PROPERTY_VALUE;
      m_inProperty = true;
    }
    else if(elementName.equalsIgnoreCase(LIST))
    {
      createInstanceType( attributes.getValue(PACKAGE_NAME), attributes.getValue(TYPE_NAME), attributes.getValue(MODEL_TYPE), m_strMetadataVersion );
      m_lastElement = LIST;
      m_inList = true;
      m_listStack.push(Integer.valueOf(m_instanceListPosition)); // the enclosing sequence resumes at the end tag
      m_instanceListPosition = 0; // reset list position sequence..
    }
    else if(elementName.equalsIgnoreCase(ITEM))
    {
      Instances instanceType = (Instances)m_instancesStack.peek();
      // Only items of a BASIC-model list get an instance of their own. The comparison ignores
      // case, and a null model type compares unequal.
      if(CMDB_BASIC_TYPE.equalsIgnoreCase(instanceType.getModelType()) )
      { // if this is a list of basic type, each item is an instance..
        createInstance(instanceType);
      }
      m_lastElement = ITEM;
    }
  }

} // CmdbInstanceDataParser
