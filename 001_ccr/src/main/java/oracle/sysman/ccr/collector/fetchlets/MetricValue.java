package oracle.sysman.ccr.collector.fetchlets;

import java.io.Serializable;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Represents a metric value.
 * 
 */
public class MetricValue implements Serializable
{
  /**
   * serialVersionUID used for serialization backward compatibility during incremental releases
   */
  private static final long serialVersionUID = -7851255376539011803L;
  final static String TAGNAME = "MetricValue";

  /**
   * boolean to check whether contents is a standard type or a nested content
   */
  private boolean m_nstConts = false;

  /*******************************************************************
   * The string representation of the value of the content, for non-nested types
   ******************************************************************/
  private String m_contents = null;

  /*******************************************************************
   * Holds all the rows of this value if the contents are nested
   * (eg: a list of rows with each row having many values/columns)
   ******************************************************************/
  private Vector m_valueRows = null;

  /**
   * Constructor.
   */
  public MetricValue()
  {
  }

  
  /**
   * Constructor which takes an float value as string value
   */
  public MetricValue(float value)
  {
     // The float is kept as text, e.g. 3 becomes "3.0".
     m_contents = String.valueOf(value);
  }

  /**
   * Constructor which takes an string as value
   * @param content the string value for metric value
   */
  public MetricValue(String content)
  {
    m_contents = content;
  }

  /**
   * Constructor which takes an array of the nested content rows as value
   * @param content the nestedValueRows for metric value
   */
  public MetricValue(Vector content)
  {
    m_nstConts = true;
    // The given vector itself is stored and marked nested, even when it is null.
    m_valueRows = content;
  }

  /**
   * Adds a <code>ValueRow</code> to this metric nested result.
   * @param valueRow ValueRow.
   */
  public void addNestedValueRow(ValueRow valueRow)
  {
    if (m_valueRows == null) /* add for the first time */
    {
      m_valueRows = new Vector();
    }

    // Adding a row marks the value nested but leaves any string contents in place.
    m_nstConts = true;
    m_valueRows.addElement(valueRow);
  }

  /**
   * compare nested values with another metricValue
   * @param otherValue MetricValue object
   * @return true if the nested rows are equal
   */
  private boolean checkNestedValueEquality(MetricValue otherValue)
  {
    Vector thisNestedRows = this.m_valueRows;
    // Rows are compared in order; a null row matches only a null row.
    Vector otherNestedRows = otherValue.getNestedRows();

    if (thisNestedRows == null)
    {
      return (otherNestedRows == null); // both are null
    }

    if (otherNestedRows == null)
    {
      return false;
    }

    if (thisNestedRows.size() != otherNestedRows.size())
    {
      return false;
    }

    for (int i = 0, sz = thisNestedRows.size(); i < sz; i++)
    {
      Object obj1 = thisNestedRows.elementAt(i);
      if (obj1 == null)
      {
        if ((otherNestedRows.elementAt(i)) != null)
        {
          return false; // object is null in one and not the other
        }
      }
      else if (obj1.equals(otherNestedRows.elementAt(i)) == false)
      {
        return false; // same objects do not match
      }
    }
    return true;
  }

  /**
   * equals method
   * @param obj Compare method for metric values
   * @return true if both values are equal
   */
  public boolean equals(Object obj)
  {

    if ((obj instanceof MetricValue) == false)
    {
      return false;
    }

    MetricValue otherValue = (MetricValue) obj;

    // Contents take precedence. Nested rows are compared only when both sides have null contents,
    // so equal contents make two values equal whatever their rows.
    String thisContents = this.getContents();
    if (thisContents == null)
    {
      if (otherValue.getContents() == null)
      {
        // Check the Content Vector
        return checkNestedValueEquality(otherValue);
      }
      else
      {
        return false; // one is null, the other not
      }
    }
    else if (thisContents.equals(otherValue.getContents()) == false)
    {
      return false; // contents differ
    }
    return true;
  }

  /**
   * Gets the content of this metric value.
   * @return the contents of this metric result value.
   */
  public String getContents()
  {
    return m_contents;
  }

  /**
   * Gets the nested values of this metric value
   * @return a vector of <code>ValueRow</code> objects.
   * @see ValueRow
   */
  public Vector getNestedRows()
  {
    return m_valueRows;
  }

  /**
   * Checks whether this value holds nested rows
   * @return true if the contents are nested
   */
  public boolean hasNestedContents()
  {
    // Reflects the flag set by the nested setters, not whether any rows are present.
    return m_nstConts;
  }

  /**
   * No-op initialisation from XML attributes.
   * @param attributes Attributes object.
   */
  public void init(Attributes attributes)
  {
  }

  /**
   * Sets the contents of this metric result value.
   * @param contents value of the contents for this metric result.
   */
  public void setContents(String contents)
  {
    m_contents = contents;
  }

  /**
   * Sets the nested rows of this MetricValue
   * @param content a vector of <code>ValueRow</code> objects.
   */
  public void setNestedRows(Vector content)
  {
    m_nstConts = true;
    // The flag is set even for a null vector, and any string contents remain.
    m_valueRows = content;
  }

}
