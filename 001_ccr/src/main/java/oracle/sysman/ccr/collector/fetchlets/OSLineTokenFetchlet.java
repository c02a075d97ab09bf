package oracle.sysman.ccr.collector.fetchlets;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Executes an OS command and parses each line in the result as a ValueRow. Lines must start with
 * a given string or they will be ignored. Each line is broken up into tokens which are used
 * as the values for the row.<p>
 * 
 * Arguments:<br>
 * startsWith the String a line must start with<br>
 * delimiter the token delimiters (all are listed in one String)<br>
 * 
 * Return value:<br>
 * MetricResult with each matching line as a row.  Each row will have a MetricValue for each
 * token of the line; consecutive delimiters produce empty string values.
 * 
 *
 */
public class OSLineTokenFetchlet extends OSLinesFetchlet
{

  /** argument name */
  static final String DELIMITER_NAME = "delimiter";

  /**
   * Gets the metrics from the given string.
   * @param stringToParse the string to parse.
   * @param args properties object containing the arguments
   * @return a result object containing the metrics.
   */
  protected MetricResult getFromString(String stringToParse, Properties args) throws Exception  {

    String sDelim = args.getProperty(DELIMITER_NAME);
    if (sDelim == null)
    {
      // With no delimiter, each matching line becomes a single value.
      sDelim = "";
    }


    String sLineStart = args.getProperty(STARTSWITH_NAME);
    if (sLineStart == null)
    {
      // An empty prefix matches every line.
      sLineStart = "";
    }


    // Lines arrive sorted, so rows follow sorted order rather than command output order.
    String lines[] = getLines( stringToParse );
    MetricResult mResult = new MetricResult();
    int iLen = lines.length;
    for (int i = 0; i < iLen; i++)
    {
      String sLine = lines[i];
      // only lines that start with the given prefix are used
      if (sLine.startsWith(sLineStart))
      {
        // The prefix is stripped before tokenizing. A line equal to the prefix gives a row with no
        // values.
        sLine = sLine.substring(sLineStart.length());
        ValueRow vRow = mResult.addValueRow();

        // break it up into tokens: true indicates delimiters are returned as tokens
        StringTokenizer lineTokenizer = new StringTokenizer(sLine, sDelim, true);

        int iPos = 0;

        // a single delimiter after a real token only separates values;
        // a delimiter at the start of the line or right after another
        // delimiter yields an empty string value
        boolean previousWasDelim = true;
        while (lineTokenizer.hasMoreTokens())
        {
          String sToken = lineTokenizer.nextToken();

          // if its a single delimiter and we didn't just have a single delimiter
          if (sToken.length() == 1 && sDelim.indexOf(sToken) != -1)
          {
            if (!previousWasDelim)
            {
              previousWasDelim = true;
              continue;
            }
            else
            {
              // its another delim right after a delim, so use an empty value
              sToken = "";
            }
          }
          else
          {
            // we got a real token
            previousWasDelim = false;
          }
          vRow.setValue(iPos, sToken);
          // goto the next column
          iPos++;
        } // end of while tokens
      } // end of if line starts with
    } // end of for all lines

    return mResult;

  }  

}
