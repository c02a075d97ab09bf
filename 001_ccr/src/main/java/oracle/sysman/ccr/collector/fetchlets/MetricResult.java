package oracle.sysman.ccr.collector.fetchlets;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Contains metric result data: either a single <code>MetricValue</code> or a
 * list of <code>ValueRow</code> objects.
 *
 * Example of its use:
 *
 * MetricResult metricResult = new MetricResult();
 * MetricValue metricValue = new MetricValue(3);
 * metricResult.setValue(metricValue);
 *
 */
public class MetricResult implements Serializable
{
  /**
   * serialVersionUID used for serialization backward compatibility during incremental releases
   */
  private static final long serialVersionUID = 160178115819757282L;
	/**
	 * The XML tag name of <code>MetricResult</code>.
	 */
	final static String TAGNAME = "MetricResult";

	/**
	 * XML tag attribute <code>TYPE</code>.
	 */
	private final static String ATTR_TYPE = "TYPE";

	/**
	 * XML tag attribute <code>DATE</code>.
	 */
	private final static String ATTR_DATE = "DATE";

	/**
	 * The date format string.
	 */
	private final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The date formatter.
	 */
	private final static SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

	/**
	 * The index of this metric value's type.
	 */
	private int m_typeId;

	/**
	 * The creation time of this result in milliseconds, set on construction.
	 */
	private long m_computeTime;

	/**
	 * The creation date of this result, if known.
	 */
	private Date m_computeDate = null;

	/**
	 * The <code>MetricValue</code> object.
	 */
	private MetricValue m_value = null;

	/**
	 * The vector of <code>ValueRow</code> objects.
	 */
	private Vector m_valueRows = null;

  // constants for decimal separator format.
  private static DecimalFormat m_df = null;

  /**
   * Uses a US number format so the decimal separator is always '.', whatever the default locale.
   * With at most 2 fraction digits and no grouping, 1234.567 formats as "1234.57".
   */
  static
  {
    // only one decimal separator format for i18n/l10n:
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    if (nf != null)
    {
      m_df = (DecimalFormat) nf;
      m_df.setMaximumFractionDigits(2);
      m_df.setGroupingUsed(false);
    }
  }
	/**
	 * Default constructor.
	 */
	public MetricResult()
	{
		// getComputeDate derives its date from this time unless m_computeDate is set.
		m_computeTime = System.currentTimeMillis();
	}

	/**
	 * Adds a <code>ValueRow</code> to this metric result.
	 *
	 * @return the <code>ValueRow</code> object that was added.
	 */
	public ValueRow addValueRow()
	{
		ValueRow newValueRow = new ValueRow();
		addValueRow(newValueRow);
		return newValueRow;
	}

	/**
	 * Adds a <code>ValueRow</code> of size <code>size</code> to this metric result.
	 *
	 * @param size The size of the <code>ValueRow</code> to be added.
	 * @return the <code>ValueRow</code> object that was added.
	 */
	public ValueRow addValueRow(int size)
	{
		ValueRow newValueRow = new ValueRow(size);
		addValueRow(newValueRow);
		return newValueRow;
	}

	/**
	 * Adds a given <code>ValueRow</code> to this metric result.
	 *
	 * @param valueRow The <code>ValueRow</code> object to be added.
	 */
	public void addValueRow(ValueRow valueRow)
	{
		if (m_valueRows == null) /* add for the first time */
		{
			m_valueRows = new Vector();
		}
		// The row is linked back to this result before it is stored.
		valueRow.setResult(this);
		m_valueRows.addElement(valueRow);
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object resultObj)
	{
		if ((resultObj instanceof MetricResult) == false)
		{
			return false;
		}

		MetricResult result = (MetricResult) resultObj;
		// When a single value is set, only the values are compared and the rows are ignored. The
		// other result's getValue may derive and cache a value from its first row.
		if( m_value != null )
		{
			MetricValue oValue = result.getValue();
			if( oValue != null )
			{
				return this.getValue().equals(oValue);
			}
			else
			{
				return false;
			}
		}
		// With no single value, the rows are compared in order using ValueRow.equals; null rows
		// match only null rows.
		Vector rows = this.getValueRows();
		if (rows == null)
		{
			return (result.getValueRows() == null); // both are null
		}
		Vector otherRows = result.getValueRows();
		if (otherRows == null)
		{
			return false;
		}
		if (rows.size() != otherRows.size())
		{
			return false;
		}
		for (int i = 0, size = rows.size(); i < size; i++)
		{
			Object elementObj = rows.elementAt(i);
			if (elementObj == null)
			{
				if (otherRows.elementAt(i) != null)
				{
					return false;
				}
			}
			else if (elementObj.equals(otherRows.elementAt(i)) == false)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Gets the creation date of this result.
	 *
	 * @return the creation date for this metric result.
	 */
	public Date getComputeDate()
	{
		// When no date is set, a new Date is built from the compute time on every call.
		return (m_computeDate != null ? m_computeDate : new Date(m_computeTime));
	}

	/**
	 * Gets the creation time of this result.
	 *
	 * @return the creation time in milliseconds for this metric result.
	 */
	public long getComputeTime()
	{
		return m_computeTime;
	}

	/**
	 * Gets the metric type id.
	 *
	 * @return the metric type id for this metric result.
	 */
	public int getTypeId()
	{
		return m_typeId;
	}

	/**
	 * Gets the <code>MetricValue</code> object refered by this result.
	 * If no value is set, the first value of the first row is used.
	 *
	 * @return the <code>MetricValue</code> object for this metric result.
	 */
	public MetricValue getValue()
	{
		// The first value of the first row is cached in m_value. From then on, equals treats this
		// as a single-value result. If that first row holds no values, firstElement throws
		// NoSuchElementException.
		if (m_value == null && m_valueRows != null)
		{
			ValueRow row = (ValueRow) m_valueRows.firstElement();
			Vector values = row.getValues();
			m_value = (MetricValue) values.firstElement();
		}
		return m_value;
	}

	/**
	 * Gets the <code>ValueRow</code> object refered by this result.
	 *
	 * @return a vector of <code>ValueRow</code> objects.
	 */
	public Vector getValueRows()
	{
		return m_valueRows;
	}

	/**
	 * Sets the time when the result was generated.
	 *
	 * @param time time in milliseconds.
	 */
	public void setComputeTime(long time)
	{
		m_computeTime = time;
	}

	/**
	 * Sets the result pointers of the ValueRows in the result to this result.
 	 */
	public void setRsltPointers()
	{

		// A result without rows is treated as having zero rows.
		int size = (m_valueRows == null ? 0 : m_valueRows.size());
		for (int i = 0; i < size; i++)
		{
			ValueRow row = (ValueRow) m_valueRows.elementAt(i);
			// Points each row's owner back-reference at this result.
			row.setResult(this);
		}
	}

	/**
	 * Sets the metric type id.
	 *
	 * @param typeId metric type id.
	 */
	public void setTypeId(int typeId)
	{
		m_typeId = typeId;
	}

	/**
	 * Sets the value object.
	 */
	public void setValue(MetricValue value)
	{
		m_value = value;
	}
}
