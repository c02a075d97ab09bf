package oracle.sysman.ccr.diagnostic.common;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all diagnostic messages
 */
public interface DiagnosticMsgID
{

  /** The tag used for all diagnostic related messages */
  static final String FACILITY = "oracle.sysman.ccr.diagnostic.common.Diagnostic";

  /** The upload state cannot be accessed; {0} the reason */
  static final ResourceID STATE_ACCESS_ERROR = new ResourceID(FACILITY, "STATE_ACCESS_ERROR");
}
