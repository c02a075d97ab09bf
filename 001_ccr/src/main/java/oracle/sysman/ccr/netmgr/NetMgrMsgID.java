package oracle.sysman.ccr.netmgr;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all network manager messages
 */
public interface NetMgrMsgID
{

  /** The tag used for all network manager related messages */
  static final String FACILITY = "oracle.sysman.ccr.netmgr.NetMgr";

  /** Names the endpoint setting */
  static final ResourceID CCR_ENDPOINT_CONFIG = new ResourceID(FACILITY, "CCR_ENDPOINT_CONFIG");

  /** Names the proxy settings */
  static final ResourceID CCR_PROXY_CONFIG = new ResourceID(FACILITY, "CCR_PROXY_CONFIG");

  /** A request failed; {0} the URL, {1} the reason if any */
  static final ResourceID ERROR_SENDING = new ResourceID(FACILITY, "ERROR_SENDING");

  /** The receiver refused the upload; {0} the URL, {1} its answer */
  static final ResourceID HANDSHAKE_FAILED = new ResourceID(FACILITY, "HANDSHAKE_FAILED");

  /** Bad connection settings; {0} the reason */
  static final ResourceID ILLEGAL_CONNECT_INFO = new ResourceID(FACILITY, "ILLEGAL_CONNECT_INFO");

  /** A port is out of range; {0} the settings, {1} the port */
  static final ResourceID INVALID_PORT = new ResourceID(FACILITY, "INVALID_PORT");

  /** A bad answer; {0} the URL, {1} the detail */
  static final ResourceID INVALID_RESPONSE = new ResourceID(FACILITY, "INVALID_RESPONSE");

  /** The proxy in use; {0} host, {1} port */
  static final ResourceID PROXY_CONFIG = new ResourceID(FACILITY, "PROXY_CONFIG");

  /** An unknown host; {0} the settings, {1} the host */
  static final ResourceID UNKNOWN_HOST = new ResourceID(FACILITY, "UNKNOWN_HOST");

  /** An unknown host; {0} the reason */
  static final ResourceID UNKNOWN_HOST_UNCATEGORIZED = new ResourceID(FACILITY, "UNKNOWN_HOST_UNCATEGORIZED");
}
