package oracle.sysman.ccr.collector.collectionMgr;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Iterator;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;

/**
 * The class represents a single result of a collection. It consists of the
 * result of a metric collection together with the table descriptor of its
 * rows and the name of the metric collection.
 */
public class CollectionResult implements Serializable
{
	/**
	 * Results are serialized to state files and read back on the next run. Changing this value or
	 * the field layout makes old files unreadable, and filtering then falls back to sending
	 * everything.
	 */
	private static final long serialVersionUID = 3732978400813986760L;

	private String          m_strMetricCollection = null;
  private	boolean         m_isIncrementalMetric = false;
	private boolean				  m_isCmdbFormat = false;
	private MetricResult		m_metricResult = null;
  private TableDescriptor m_metricTableDescr = null;

  /**
   * Constructor used to create a new CollectionResult instance. 
   *
   * @param String  Name of the metric collection
   * @param boolean Indicating if this is an incremental metric
   * @param boolean Indicating if this is in cmdb format
   * @param TableDescriptor
   *          Table descriptor for the result set
   * @param MetricResult
   *          Result for a metric collection
   */
	public CollectionResult (String metricCollection, boolean isIncremental, boolean isCmdbFormat, 
		TableDescriptor tblDesc, MetricResult metricResult)
	{
		m_strMetricCollection = metricCollection;
		m_isIncrementalMetric = isIncremental;
		m_isCmdbFormat = isCmdbFormat;
		m_metricTableDescr = tblDesc;
		m_metricResult = metricResult;
	}


	/**
   * Removes the rows of this collection that are also present in another
   * collection. This is based on comparing the rowstrings of both collections,
   * whose rows are expected to be ordered.
   *
   * @param oldCR	Old collection selected as our base
   */
	public void diffRows (CollectionResult oldCR)
  {
		// Initialize the iterators
		Iterator myMR = null;
		Iterator oldMR = null;
		AbstractList myCollectionResult;
		AbstractList oldCollectionResult;
		String originalRow = null;

		// Get the arraylists associated with both collections
		try
		{
			myCollectionResult = m_metricResult.getValueRows();
			oldCollectionResult = oldCR.getCollectionResult().getValueRows();

			myMR = myCollectionResult.iterator();
			oldMR = oldCollectionResult.iterator();
		}
		catch (NullPointerException e)
		{
			// We found that one of the data is null, so that means
			// there is nothing for us to process. Thus, lets just
			// return back to the calling method.
			return;
		}

		// Now pull out the first row in the collection
		while (oldMR.hasNext())
    {
			ValueRow valueRow = (ValueRow) oldMR.next();
			if (valueRow != null)
				originalRow = valueRow.getRowString();

			// If we did not find a null originalRow string,
			// lets continue processing since we found
			// something to compare against.
			if (originalRow != null)
				break;
		}

		// If we had nothing to compare against, we must return
		if (originalRow == null)
			return;

		// Loop through the new rows alongside the ordered original rows.
		// Every new row that matches an original row is removed.
		while (myMR.hasNext())
		{
			ValueRow valueRow = null;
			String rowString = null;

			valueRow = (ValueRow) myMR.next();
			if (valueRow != null)
				rowString = valueRow.getRowString();

			// If we were given an invalid rowstring, then we will
			// continue onto the next row.
			if (rowString == null)
			{
				// A row without a row string matches nothing, so it stays in the new
				// rows; only a null row, which holds no data, is dropped.
				if (valueRow == null)
					myMR.remove();
				continue;
			}

			// Advance through the original rows until we reach one that does
			// not come before our new rowString or we reach the end of our loop
			while (oldMR.hasNext())
			{
				// If the originalRow is null or our new rowString comes after
				// our originalRow, then lets find the next original row to compare
				// against.
				if (originalRow == null || rowString.compareTo(originalRow) > 0)
				{
					originalRow = null;
					valueRow = (ValueRow) oldMR.next();
					if (valueRow != null)
						originalRow = valueRow.getRowString();
				}
				else
					break;
			}

			// We hit the end of the rows in our original, but
			// we still have rows in our new. When this happens, there
			// is nothing left for us to do and we must return.
			if (originalRow == null)
				return;

			// If we have zero then we have a match and for efficiency sake,
			// lets remove the row that matches
			if (rowString.compareTo(originalRow) == 0)
			{
        myMR.remove();
      }
		}
  }


	/**
   * Calculates if the collection results are equal to what we are looking at.
   * The data sets are also compared against each other.
   *
   * @param obj Other object to be used as a basis for comparison.
   * @return boolean Indicating if the objects are equal.
   */
	public boolean equals (Object obj)
  {
    if (!(obj instanceof CollectionResult))
      return false;

    CollectionResult cr = (CollectionResult) obj;

    // Test to see if the string representing the metric collection names are
    // equivalent
    if (!this.getMetricCollectionName().equals(cr.getMetricCollectionName()))
      return false;

    // Determine if the table descriptor classes are the same
    if (!this.getMetricTableDescriptor().equals(cr.getMetricTableDescriptor()))
      return false;

		// Determine if the results of the metric collection results are
		// equal
		MetricResult collectionResult = cr.getCollectionResult();
		if (m_metricResult != null)
			if (collectionResult != null)
				return this.getCollectionResult().equals(cr.getCollectionResult());
			else
				return false;
		else
		if (collectionResult != null)
			return false;

    return true;
	}


  /**
   * the result of the metric collection.
   *
   * @return MetricResult Instance of our metric result.
   */
  public MetricResult getCollectionResult ()
  {
    return m_metricResult;
  }

  /**
   * Returns the type of metric collection that occurred
   *
   * @return String Name of the metric collection
   */
  public String getMetricCollectionName ()
  {
    return m_strMetricCollection;
  }

  /**
   * Returns the table header associated with the metric results.
   *
   * @return TableDescriptor Descriptor for the result set
   */
  public TableDescriptor getMetricTableDescriptor()
  {
    return m_metricTableDescr;
	}


  /**
   * 
   * @return boolean Indicating if this is an cmdb format
   */
  public boolean isCmdbFormat()
  {
    return m_isCmdbFormat;
	}

	/**
   * Returns if the metric collection results are incremental. Rows of incremental
   * results that are identical to the previously collected rows are trimmed
   * before the data is sent down.
   *
   * @return boolean Indicating if this is an incremental metric
   */
  public boolean isIncrementalMetric()
  {
    return m_isIncrementalMetric;
	}


}
