/*
 * Holds one named collection and a mutable Vector of metric names; CollectionList creates it for
 * each Collection element and appends Metric names to the same Vector that getMetrics returns.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.util.Vector;

/**
 * A collection of a target type's default collections: a name and the
 * names of the metrics it collects.
 */
public class Collection
{
  private String m_strCollectionName = null;
  private Vector m_metrics = new Vector();

  Collection(String collectionName)
  {
    m_strCollectionName = collectionName;
  }

  public String getCollectionName()
  {
    return m_strCollectionName;
  }

  /**
   * @return Vector of the metric names, in the order they are collected
   */
  public Vector getMetrics()
  {
    return m_metrics;
  }
}
