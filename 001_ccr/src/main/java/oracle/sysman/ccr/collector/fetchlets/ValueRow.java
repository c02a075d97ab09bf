package oracle.sysman.ccr.collector.fetchlets;

import java.io.Serializable;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Represents a row in a metric result.
 *
 * 
 */
public class ValueRow implements Serializable
{
  /**
   * serialVersionUID used for serialization backward compatibility during incremental releases
   */
  private static final long serialVersionUID = 2649938427171024864L;

  /*******************************************************************
   * The xml tag used to represent this in the metric result.
   ******************************************************************/
	final static String TAGNAME = "ValueRow";

	/*******************************************************************
	 * The vector of <code>MetricValue</code> objects of this value row.
	 ******************************************************************/
	private Vector m_values = null;

	/*******************************************************************
	 * The <code>MetricResult</code> object that contains this row.
	 ******************************************************************/
	private MetricResult m_result = null;

	/**
	 * Default constructor.
	 */
	public ValueRow()
	{
		m_values = new Vector();
	}

	/**
	 * Constructor, which pre-sizes the row to the given number of values.
	 */
	public ValueRow(int size)
	{
		m_values = new Vector(size);
		// The row starts with size null slots. getValue returns null for them, and getRowString
		// skips them.
		m_values.setSize(size);
	}

	/**
	 * Adds a <code>MetricValue</code> to this value row.
	 *
	 * @param mValue metric value to be added.
	 */
	public void addValue(MetricValue mValue)
	{
		// Appends after any pre-sized null slots rather than filling them.
		m_values.addElement(mValue);
	}

	
	/**
	 * equals method for ValueRow objects
	 * @param obj the object to compare with
	 * @return true if both rows hold equal values
	 */
	public boolean equals(Object obj)
	{

		if ((obj instanceof ValueRow) == false)
		{
			return false;
		}

		ValueRow theirValueRow = (ValueRow) obj;
		// Only the values are compared; the owning result is not.
		int size = m_values.size();
		if (size != theirValueRow.m_values.size())
		{
			return false;
		}
		for (int i = 0; i < size; i++)
		{
			Object elementObj = m_values.elementAt(i);
			if (elementObj == null)
			{
				if (theirValueRow.m_values.elementAt(i) != null)
				{
					return false;
				}
			}
			else if (elementObj.equals(theirValueRow.m_values.elementAt(i)) == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the MetricValue object at the specified index, or null if specified index is out of range.
	 */
	public MetricValue getMValue(int index)
	{
		MetricValue mVal = null;
		int size = m_values.size();
		// A negative or too large index yields null instead of an exception.
		if ((index >= 0) && (index < size))
		{
			mVal = (MetricValue) m_values.elementAt(index);
		}
		return mVal;

	}

	/**
	 * Returns the nested rows at the specified index, or null if specified index is out of range.
	 */
	public Vector getNestedValues(int index)
	{
		Vector nValues = null;
		MetricValue mVal = getMValue(index);
		if (mVal != null)
		{
			nValues = mVal.getNestedRows();
		}
		return nValues;
	}

	/**
	 * Returns the float value at the specified index.
	 * Throws a NumberFormatException if the value can't be converted, or a NullPointerException if there is no value.
	 */
	public float getNumValue(int index) throws NumberFormatException
	{
		String sVal = getValue(index);

		// A missing value throws NullPointerException, and non-numeric text throws
		// NumberFormatException. "3.5" gives 3.5f.
		return Float.valueOf(sVal).floatValue();
	}

	/**
	 * Forms a single string using all non-null values in this ValueRow with a '|' delimiter
	 */
	public String getRowString()
	{
		StringBuffer sbRow = null;
		int iCnt = this.m_values.size();
		String sVal;

		for (int i = 0; i < iCnt; i++)
		{
			// Skips empty slots and values with null contents, such as nested ones. Empty strings
			// are kept: "a", null, "b", "" gives "a|b|".
			sVal = getValue(i);
			if (sVal != null)
			{
				if (sbRow == null)
				{
					sbRow = new StringBuffer(sVal);
				}
				else
				{
					sbRow.append("|").append(sVal);
				}
			} // end of if sVal != null
		} // end of for all values

		if (sbRow == null)
		{
			// Returns null, not an empty string, when no value has contents.
			return null;
		}
		return sbRow.toString();
	}

	/**
	 * Returns the value at the specified index, or null if specified index is out of range.
	 */
	public String getValue(int index)
	{
		String sVal = null;
		MetricValue mVal = getMValue(index);
		if (mVal != null)
		{
			sVal = mVal.getContents();
		}
		return sVal;
	}

	/**
	 * Gets the vector of <code>MetricValue</code> objects of this value row.
	 *
	 * @return the vector of <code>MetricValue</code> objects of this value row.
	 */
	public Vector getValues()
	{
		return m_values;
	}

	/**
	 * No-op initialisation from XML attributes.
	 *
	 * @param attributes the specific attribute for this tag.
	 */
	public void init(Attributes attributes)
	{
	}

	/**
	 * Sets the <code>MetricResult</code> object that owns this <code>ValueRow</code> object.
	 */
	public void setResult(MetricResult result)
	{
		m_result = result;
	}

	/**
	 * Sets an empty <code>MetricValue</code> at the given index of this row
	 * @param index index value as int type
	 */
	public void setValue(int index)
	{
		if (index >= m_values.size())
		{
			// The row grows with null slots, e.g. setting index 3 on an empty row gives size 4
			// with slots 0 to 2 null. A negative index throws from setElementAt.
			m_values.setSize(index + 1);
		}
		m_values.setElementAt(new MetricValue(), index);
	}

	/**
	 * Sets the <code>MetricValue</code> objects of this row
	 * @param index index value as int type
	 * @param value of the given index position
	 */
	public void setValue(int index, float value)
	{
		if (index >= m_values.size())
		{
			m_values.setSize(index + 1);
		}
		m_values.setElementAt(new MetricValue(value), index);
	}

	/**
	 * Sets the <code>MetricValue</code> objects of this row
	 * @param index index value as int type
	 * @param value of the given index position
	 */
	public void setValue(int index, String value)
	{
		if (index >= m_values.size())
		{
			m_values.setSize(index + 1);
		}
		m_values.setElementAt(new MetricValue(value), index);
	}

	/**
	 * Sets the <code>MetricValue</code> objects of this row
	 * @param index index value as int type
	 * @param value of the given index position
	 */
	public void setValue(int index, Vector value)
	{
		if (index >= m_values.size())
		{
			m_values.setSize(index + 1);
		}
		m_values.setElementAt(new MetricValue(value), index);
	}

}
