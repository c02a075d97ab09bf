package oracle.sysman.ccr.collector.targets;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all target messages
 */
public interface TargetsMsgID
{

  /** The tag used for all target related messages */
  static final String FACILITY = "oracle.sysman.ccr.collector.targets.Targets";

  /** A temporary state file cannot be deleted; {0} the file */
  static final ResourceID ERR_DEL_TEMP_DIR = new ResourceID(FACILITY, "ERR_DEL_TEMP_DIR");

  /** The temporary state folder cannot be listed; {0} the folder */
  static final ResourceID ERR_LISTING_TEMP_DIR = new ResourceID(FACILITY, "ERR_LISTING_TEMP_DIR");
}
