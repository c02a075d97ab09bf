package oracle.sysman.ccr.collector.fetchlets;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Executes an OS command and parses each line in the result as a ValueRow. Lines must start with
 * a given string or they will be ignored.<p>
 * 
 * Arguments:<br>
 * startsWith the String a line must start with<br>
 * 
 * Return value:<br>
 * MetricResult with a single column for each matched line (the entire line, only the startsWith
 * prefix is removed).
 * 
 *
 */
public class OSLinesFetchlet extends OSFetchlet
{
  /** argument name */
  static final String STARTSWITH_NAME = "startsWith";

  /**
   * Gets the metrics from the given string.
   * @param stringToParse the string to parse.
   * @param args properties object containing the arguments
   * @return a result object containing the metrics.
   */
  protected MetricResult getFromString(String stringToParse, Properties args) throws Exception  {
    String sLineStart = args.getProperty(STARTSWITH_NAME);   
    if (sLineStart == null)
    {
      sLineStart = "";
    }


    // Rows are produced in sorted line order.
    String lines[] = getLines( stringToParse );
    MetricResult mResult = new MetricResult();

    int iLen = lines.length;
    for (int i = 0; i < iLen; i++)
    {
      if (lines[i].startsWith(sLineStart))
      {
        lines[i] = lines[i].substring(sLineStart.length());
        ValueRow vRow = mResult.addValueRow();
        // Each row has one column holding the line without its prefix.
        vRow.setValue(0, lines[i]);
      }
    } // end of for all lines
    
    return mResult;
  }

  /**
   * Breaks stringToParse up into lines and sorts them.  The string is split at the characters
   * of System.getProperty( "line.separator" ); empty lines are dropped.
   * @param stringToParse the string to split
   * @return the sorted lines
   */
  protected String[] getLines( String stringToParse )
  {
    String lines[];
    // Each character of the line separator is a delimiter on its own, and runs of delimiters
    // collapse. So "b\n\na" gives "a" and "b", and no empty lines remain.
    StringTokenizer strTok = new StringTokenizer( stringToParse, System.getProperty( "line.separator" ) );
    lines = new String[strTok.countTokens()];
    int k = 0;
    while( strTok.hasMoreTokens() )
    {
      lines[k++] = strTok.nextToken();
    }
    // Sorted by String natural order, so "B" sorts before "a".
    Arrays.sort( lines );
    return lines;
  }    

  /**
   * Gets metrics for this.
   *
   * @param args arguments required by this metric
   *
   * @return MetricResult with the results of the metrics
   *
   * @throws FetchletException thrown when a fetchlet exception occurs
   */
  public MetricResult getMetric(Properties args) throws FetchletException
  {
    // The caller's properties become defaults of a new object. setProperty calls made further down
    // then stay out of the caller's object, while getProperty still sees every caller value.
    return super.getMetric( new Properties( args ) );
  }


}
