package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all collector command messages
 */
public interface CollectorCmdMsgID
{

  /** The tag used for all collector command related messages */
  static final String FACILITY = "oracle.sysman.ccr.collector.cmd.CollectorCmd";

  /** Content receiver host; {0} the host */
  static final ResourceID CCR_SERVER = new ResourceID(FACILITY, "CCR_SERVER");

  /** The command succeeded */
  static final ResourceID CMD_SUCCESS = new ResourceID(FACILITY, "CMD_SUCCESS");

  /** Connecting to the content receiver */
  static final ResourceID CONNECT_SERVER = new ResourceID(FACILITY, "CONNECT_SERVER");

  /** Address lookups are not permitted */
  static final ResourceID NO_ADDR_LOOKUP_ALLOWED = new ResourceID(FACILITY, "NO_ADDR_LOOKUP_ALLOWED");

  /** The proxy cannot be reached */
  static final ResourceID NO_CONNECTIVITY = new ResourceID(FACILITY, "NO_CONNECTIVITY");

  /** No host name to look up */
  static final ResourceID NO_HOSTNAME = new ResourceID(FACILITY, "NO_HOSTNAME");

  /** No proxy is set */
  static final ResourceID NO_PROXY = new ResourceID(FACILITY, "NO_PROXY");

  /** The proxy host is unknown */
  static final ResourceID PROXY_ADDR_LOOKUP_ERR = new ResourceID(FACILITY, "PROXY_ADDR_LOOKUP_ERR");

  /** Proxy settings; {0} host, {1} port */
  static final ResourceID PROXY_SETTINGS = new ResourceID(FACILITY, "PROXY_SETTINGS");

  /** Registering */
  static final ResourceID REGISTERING = new ResourceID(FACILITY, "REGISTERING");

  /** The test request failed */
  static final ResourceID REQUEST_ERR = new ResourceID(FACILITY, "REQUEST_ERR");

  /** Looking up the content receiver */
  static final ResourceID RESOLVE_SERVER_ADDR = new ResourceID(FACILITY, "RESOLVE_SERVER_ADDR");

  /** The endpoint cannot be determined */
  static final ResourceID SERVER_ADDR_ERR = new ResourceID(FACILITY, "SERVER_ADDR_ERR");

  /** The content receiver host is unknown */
  static final ResourceID SERVER_ADDR_LOOKUP_ERR = new ResourceID(FACILITY, "SERVER_ADDR_LOOKUP_ERR");

  /** The content receiver cannot be reached */
  static final ResourceID SERVER_CONNECT_ERR = new ResourceID(FACILITY, "SERVER_CONNECT_ERR");

  /** A proxy is set: no lookup */
  static final ResourceID SKIP_SERVER_ADDR_RESOLVE = new ResourceID(FACILITY, "SKIP_SERVER_ADDR_RESOLVE");

  /** The uploaded collection state cannot be saved */
  static final ResourceID STATE_COPY_ERR = new ResourceID(FACILITY, "STATE_COPY_ERR");

  /** The test page is not served */
  static final ResourceID TEST_URI_GET_ERR = new ResourceID(FACILITY, "TEST_URI_GET_ERR");

  /** Uploading a file; {0} the file */
  static final ResourceID UPLOADING_FILE = new ResourceID(FACILITY, "UPLOADING_FILE");

  /** Checking the proxy settings */
  static final ResourceID VERIFY_PROXY = new ResourceID(FACILITY, "VERIFY_PROXY");

  /** The endpoint setting is missing; {0} its name */
  static final ResourceID ENDPOINT_NOT_SET = new ResourceID(FACILITY, "ENDPOINT_NOT_SET");

  /** The endpoint setting is malformed; {0} its name, {1} its value */
  static final ResourceID ENDPOINT_INVALID = new ResourceID(FACILITY, "ENDPOINT_INVALID");

  /** The command line usage */
  static final ResourceID USAGE = new ResourceID(FACILITY, "USAGE");
}
