/*
 * Holds one CMDB instance's id, parent link, list position and ordered properties, and renders
 * them as one ROW of named columns. Callers set the id and parent fields through the setters
 * before calling generateUploadXml, which reads them as they stand. A null id still yields an IVID
 * column, in the no-value form. Each column value goes through one of the UploadTags row formats,
 * chosen per value in appendColumn.
 */
package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;

import oracle.sysman.ccr.collector.collectionMgr.UploadTags;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;

/**
 * A CMDB instance: its id, its link to the parent instance, and its
 * properties, written as a row of its type's rowset.
 */
public class Instance
  implements UploadTags
{
  /**
   * Supplies the package and type names; if it is null, getPackageName and getTypeName throw
   * NullPointerException.
   */
  private Instances m_instanceType        = null;
  private String m_guid                   = null;
  private String m_parentGuid             = null;
  private String m_parentPackageName      = null;
  private String m_parentTypeName         = null;
  private String m_parentProperty         = null;
  /** Position in the enclosing list, or -1 when not in a list */
  private int    m_listItem               = -1;
  /** The properties as {name, value} pairs, in the order read */
  private ArrayList m_properties          = new ArrayList();

  public Instance(Instances instanceType)
  {
    m_instanceType = instanceType;
  }

  public void addProperty(String name, String value)
  {
    // Names are not checked for duplicates, so a name added twice is written as two columns, in
    // the order added.
    m_properties.add(new String[] { name, value });
  }

  /**
   * Generates the ROW of this instance: IVID, the parent columns when it has
   * a parent, LIST_ITEM when it is a list item, then the properties.
   */
  public String generateUploadXml()
  {
    StringBuffer sb = new StringBuffer("  <ROW>\n");

    appendColumn(sb, "IVID", m_guid);
    // The three parent columns are written together, and only when the parent id is set; a null
    // parent package or type still appears, as a no-value column.
    if (m_parentGuid != null)
    {
      appendColumn(sb, "PARENT_IVID", m_parentGuid);
      appendColumn(sb, "PARENT_PACKAGE_NAME", m_parentPackageName);
      appendColumn(sb, "PARENT_TYPE_NAME", m_parentTypeName);
    }
    // PARENT_PROPERTY does not depend on the parent id and can be written without it.
    if (m_parentProperty != null)
    {
      appendColumn(sb, "PARENT_PROPERTY", m_parentProperty);
    }
    // -1 means not in a list; any other value, 0 included, is written as LIST_ITEM.
    if (m_listItem != -1)
    {
      appendColumn(sb, "LIST_ITEM", Integer.toString(m_listItem));
    }
    for (int i=0; i<m_properties.size(); i++)
    {
      String[] property = (String[])m_properties.get(i);
      appendColumn(sb, property[0], property[1]);
    }

    sb.append("  </ROW>\n");
    return sb.toString();
  }

  private void appendColumn(StringBuffer sb, String name, String value)
  {
    // Only needed because MessageFormat.format with a StringBuffer requires a FieldPosition; the
    // text is appended straight to sb.
    FieldPosition fp = new FieldPosition(1);
    // Null and empty values both use the format that takes only the name, so the two look the same
    // in the output.
    if (value == null || value.length() == 0)
    {
      ROW_NOVALUE_FORMAT.format(new Object[] { name }, sb, fp);
    }
    else
    {
      // Values that XMLUploadWriter.hasSpecialChars flags are written with the CDATA row format,
      // and all others with the plain row format.
      MessageFormat mf = XMLUploadWriter.hasSpecialChars(value) ? ROW_CDATA_FORMAT : ROW_FORMAT;
      mf.format(new Object[] { name, value }, sb, fp);
    }
  }

  public String getGuid()
  {
    return m_guid;
  }

  public String getPackageName()
  {
    return m_instanceType.getPackageName();
  }

  public String getTypeName()
  {
    return m_instanceType.getTypeName();
  }

  public void setGuid(String guid)
  {
    m_guid = guid;
  }

  public void setListItem(int listItem)
  {
    m_listItem = listItem;
  }

  public void setParentGuid(String parentGuid)
  {
    m_parentGuid = parentGuid;
  }

  public void setParentPackageName(String parentPackageName)
  {
    m_parentPackageName = parentPackageName;
  }

  public void setParentProperty(String parentProperty)
  {
    m_parentProperty = parentProperty;
  }

  public void setParentTypeName(String parentTypeName)
  {
    m_parentTypeName = parentTypeName;
  }
}
