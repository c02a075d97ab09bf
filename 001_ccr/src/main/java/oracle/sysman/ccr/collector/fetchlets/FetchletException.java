package oracle.sysman.ccr.collector.fetchlets;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Exception for fetchlet issues.
 */
public class FetchletException extends CCRException
{

  // the partial result of the fetchlet run, if any
  protected MetricResult result;

	/**
	 * Generic fetchlet exception.
	 */
	public FetchletException() 
	{
		this(null, null, null);
	}

	/**
	 * Fetchlet exception with message.
	 * @param message the message to attach to exception
	 */
	public FetchletException(String message) 
	{
		this(message, null, null);
	}

	/**
	 * Fetchlet exception with message and cause.
	 * @param message the message to attach to exception
	 * @param cause the underlying exception; it is not kept
	 */
	public FetchletException(String message, Throwable cause)
	{
		this(message, cause, null);
	}

  /**
   * Fetchlet exception with message and the partial result, if any, for logging purposes.
   * @param message a descriptive message
   * @param cause the underlying exception; it is not kept
   * @param partialResults the results for this execution
   */
	public FetchletException(String message, Throwable cause, MetricResult partialResults)
  {
    // Only the message reaches the base class; the cause given to any constructor is not passed on
    // or stored here.
    super(message);
    // May be null; equals compares it only when it is set on this side.
    this.result = partialResults;
  }

  /**
   * Fetchlet exception with message and partial result.
   *
   * @param message a descriptive message
   * @param partialResults the results for this execution
   */
  public FetchletException(String message, MetricResult partialResults)
  {
    this(message, null, partialResults);
  }

  /**
	 * Fetchlet exception with cause.
	 * @param cause the underlying exception; it is not kept
	 */
	public FetchletException(Throwable cause) 
	{
		this(null, cause, null);
	}

  /**
   * Fetchlet exception with cause and partial result.
   *
   * @param cause the underlying exception; it is not kept
   * @param partialResults the results for this execution
   */
  public FetchletException(Throwable cause, MetricResult partialResults)
  {
    this(null, cause, partialResults);
  }

  /**
   * Fetchlet exception with partial result.
   *
   * @param partialResults the results for this execution
   */
  public FetchletException(MetricResult partialResults)
  {
    this(null, null, partialResults);
  }

  /**
   * Compares message and metric result with another fetchlet exception.
   *
   * @param obj the object to compare with
   *
   * @return true if both are considered equal
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof FetchletException))
    {
      return false;
    }
    FetchletException other = (FetchletException) obj;
    String msg = getMessage();
    // A null message on this side is not compared, so it matches any message of the other
    // exception.
    if (msg != null && !msg.equals(other.getMessage()))
    {
      return false;
    }
    MetricResult mr = getMetricResult();
    // Likewise a null result here matches any result of the other exception, including a non-null
    // one.
    if (mr != null && !mr.equals(other.getMetricResult()))
    {
      return false;
    }
    return true;
  }

  /**
   * Gets the partial result attached to this exception.
   *
   * @return the metric result, or null
   */
  public MetricResult getMetricResult()
  {
    return result;
  }
}
