/*
 * Writes a collection for review in exactly the upload file's form, since it only passes its file
 * name and results to XMLUploadWriter.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a collection for the user's review, in the upload file's form.
 */
public class XMLReviewWriter extends XMLUploadWriter
{
  public XMLReviewWriter(String strFileName, CollectionResultList resultMap)
    throws FileNotFoundException, IOException
  {
    super(strFileName, resultMap);
  }
}
