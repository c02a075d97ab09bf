/*
 * Returns a fixed protocol version string; with no setter, every caller gets the same value.
 */
package oracle.sysman.ccr.collector.targets.metadata;

/**
 * The version of the upload protocol the collection files are written in.
 */
public class CCRMetadataVer
{
   private static final String METADATA_VER = "1.0";

   public static String getMetadataVer()
   {
      return METADATA_VER;
   }
}
