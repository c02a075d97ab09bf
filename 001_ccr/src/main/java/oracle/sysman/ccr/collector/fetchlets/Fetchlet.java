package oracle.sysman.ccr.collector.fetchlets;

import java.util.Properties;

/**
 * Collects a metric; registered by name in fetchlets.reg.
 */
public interface Fetchlet
{
  /**
   * Gets the metric.
   *
   * @param args the arguments of the metric
   * @return MetricResult with the results of the metric
   * @throws FetchletException thrown when the metric cannot be collected
   */
  MetricResult getMetric(Properties args) throws FetchletException;
}
