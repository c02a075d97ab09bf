package oracle.sysman.ccr.collector.fetchlets;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all fetchlet messages
 */
public interface FetchletMsgID
{

  /** The tag used for all Fetchlet related messages */
  static final String FACILITY = "oracle.sysman.ccr.collector.fetchlets.Fetchlet";

  /** Missing required argument(s) */
  static final ResourceID MISSING_ARGS = new ResourceID(FACILITY, "MISSING_ARGS");
}
