package oracle.sysman.ccr.collector.fetchlets;

import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.collector.softwareMgr.ComponentVersion;
import oracle.sysman.ccr.collector.softwareMgr.InvalidComponentVersionException;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;

/**
 * Obtain the name of the range in which the given version exists.
 * <P>
 * <B>UsageDependencies:</B><BR>
 * - The property "Version" holds the version to look up and "DefaultRange" the name
 *   returned when no range matches.<BR>
 * - Each other property should be of the form<BR>
 *   "RangeName = Lower(inclusive) value;Higher(exclusive) value" for a range,
 *   where either side may be left out<BR>
 *   "RangeName = Value" for a single value<BR>
 * - Properties with more than one ";" are ignored.<BR>
 *
 */
public class VersionRangeComputerFetchlet implements Fetchlet
{
  private static Logger s_log = Logger.getInstance(VersionRangeComputerFetchlet.class);
  private static MessageBundle s_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.fetchlets.Fetchlet");

  /** indicates current version entry */
  static final String VERSION_NAME = "Version";

  /** indicates the name of the default version range */
  static final String DEFAULTRANGE_NAME = "DefaultRange";

  /**
   * Decides between the previously chosen range and the current one, both of which contain the version.
   *
   * @return true if the previous range is kept, false if the current range replaces it
   */
  private boolean correctRange(String prevLow, String currLow, String prevHigh,
                             String currHigh) throws FetchletException, InvalidComponentVersionException
  {

    // both ranges only have a higher limit: keep the one with the lower higher limit
    if ((prevLow == null) && (currLow == null) && (prevHigh != null) && (currHigh != null))
    {
      // Keeps the previous range when its higher limit is lower, e.g. ";2.0" is kept over ";3.0".
      return ComponentVersion.compare(prevHigh, currHigh) < 0;
    }

    // both ranges only have a lower limit: keep the one with the higher lower limit
    if ((prevHigh == null) && (currHigh == null) && (prevLow != null) && (currLow != null))
    {
      // Keeps the previous range when its lower limit is higher, e.g. "2.0;" is kept over "1.0;".
      return ComponentVersion.compare(prevLow, currLow) > 0;
    }

    // previous range is bounded on both sides, the current one is not
    if ((prevLow != null) && (prevHigh != null) && ((currLow == null) || (currHigh == null)))
    {
      // A range bounded on both sides wins over a half-open or unbounded one.
      return true;
    }

    // current range is bounded on both sides, the previous one is not
    if ((currLow != null) && (currHigh != null) && ((prevLow == null) || (prevHigh == null)))
    {
      return false;
    }

    // previous range has no limits at all
    if ((prevLow == null) && (prevHigh == null) && ((currLow != null) || (currHigh != null)))
    {
      // An unbounded range loses to any range with at least one limit.
      return false;
    }

    // current range has no limits at all
    if ((currLow == null) && (currHigh == null) && ((prevLow != null) || (prevHigh != null)))
    {
      return true;
    }

    if (s_log.isEnabledFor(Logger.DEBUG))
    {
      s_log.debug("VersionRangeComputerFetchlet: Inconsistently overlapping Ranges: [" + prevLow + " , " + prevHigh +
                  "] and [" + currLow + " , " + currHigh + "]");

    }
    
    // Reached when both ranges have the same two-sided or unbounded shape, or when one has only a
    // lower and the other only a higher limit. getMetric does not catch this exception, so the
    // whole lookup fails.
    throw new FetchletException("Inconsistently overlapping Ranges: [" + prevLow + " , " + prevHigh +
                                "] and [" + currLow + " , " + currHigh + "]");

  }

  /**
   * Gets metrics for this metric.
   *
   * @param args  properties containing the parameters for execution of metric
   *
   * @return MetricResult with the results of the metrics
   *
   * @throws FetchletException thrown when a fetchlet exception occurs
   */
  public MetricResult getMetric(Properties args) throws FetchletException
  {

    // Properties enumeration order is not defined. When several ranges match, which half-open one
    // is met first depends on it, and the first two-sided match ends the search.
    String sCversion = ""; // current system version
    sCversion = args.getProperty(VERSION_NAME);

    String sDefaultRange = args.getProperty(DEFAULTRANGE_NAME);

    Enumeration EProps = args.propertyNames();
    String prevRange = null;
    String prevLowerLimit = null;
    String currLowerLimit = null;
    String prevHigherLimit = null;
    String currHigherLimit = null;

    if (sCversion != null)
    {
      while (EProps.hasMoreElements())
      {


        currLowerLimit = null;
        currHigherLimit = null;
        String currRange = (String) EProps.nextElement();
        String value = args.getProperty(currRange);

        int range_len = value.length();

        int position = value.indexOf(";");

        if (validRange(currRange, value) == false)
        {
          continue;
        }

        // Splits on the single ';' that validRange allows.
        switch (position)
        {
          // With no ';' the value is both limits, and it holds only that version. Such a range is
          // bounded on both sides and ends the search if chosen.
          case -1: // full value (single-element range)
            {
              currLowerLimit = value;
              currHigherLimit = value;
              break;
            }

          case 0:
            {
              // ";2.0" gives only a higher limit of "2.0".
              currHigherLimit = value.substring(position + 1);
              break; // value of the form ";[value]"
            }

          default: // value of the form [value(s?)];[value(s?)] or [value];
            {
              if (position == (range_len - 1))
              {
                currLowerLimit = value.substring(0, position); // value of the form [value];
              }
              else
              {
                currLowerLimit = value.substring(0, position);
                currHigherLimit = value.substring(position + 1);
              }
              break;
            }

        }

        try
        {
          // skip ranges that do not contain the version, or that lose against the range already chosen;
          // the higher limit is exclusive, but for a single value
          if (ComponentVersion.compare(currLowerLimit, sCversion) > 0
              || ComponentVersion.compare(sCversion, currHigherLimit) >= (position == -1 ? 1 : 0)
              || (prevRange != null && correctRange(prevLowerLimit, currLowerLimit, prevHigherLimit, currHigherLimit)))
          {
            continue;
          }

          // The current range becomes the best match so far.
          prevRange = currRange;
          prevLowerLimit = currLowerLimit;
          prevHigherLimit = currHigherLimit;
          if (prevLowerLimit == null || prevHigherLimit == null)
          {
            // A half-open range is kept while the search goes on for a better one.
            continue;
          }
        } // end of try

        catch (InvalidComponentVersionException e) // version comparator throws this if syntax doesn't follow specification
        {
          if (s_log.isEnabledFor(Logger.DEBUG))
          {
            s_log.debug("VersionRangeComputerFetchlet: " + e.getMessage() + " Continuing after ignoring it.");

          }
          // A malformed version skips only this range; the search continues.
          continue;
        }

        // a range bounded on both sides is final
        break;

      } // end of while enumeration

      if (prevRange == null)
      {
        // With no matching range, DefaultRange is used, which may itself be null.
        prevRange = sDefaultRange;
      }

    } // end of if current version is NOT null
    else
    {
      prevRange = sDefaultRange;
    }


    // Null is returned only when both Version and DefaultRange are missing. With a version but no
    // match and no default, a row holding a null-content value is returned.
    if ((prevRange == null) && (sCversion == null))
    {
      return null;
    }


    MetricResult results = new MetricResult();

    ValueRow Vrow = results.addValueRow();

    Vrow.setValue(0, prevRange);

    return results;

  }

  private boolean validRange(String name, String value)
  {


    // the Version and DefaultRange properties are not ranges
    if (name.equalsIgnoreCase(VERSION_NAME))
    {
      // Names are matched ignoring case, so "version" is also skipped, though only "Version" is
      // read as the version.
      return false;
    }
    if (name.equalsIgnoreCase(DEFAULTRANGE_NAME))
    {
      return false;
    }


    // at most one ";" is allowed, and ";" alone is not a range
    int range_len = value.length();
    int first_fpos = value.indexOf(";");
    // Values with more than one ';', such as "1;2;3", and a lone ";" are rejected. An empty value
    // passes as a single value.
    if ((first_fpos != value.lastIndexOf(";")) || (first_fpos == 0 && range_len == 1))
    {
      if (s_log.isEnabledFor(Logger.DEBUG))
      {
        s_log.debug("VersionRangeComputerFetchlet: Invalid version range " + value +
                    " found in dynamic property. Continuing after ignoring it.");


      }
      return false;
    }

    return true;
  }


}
