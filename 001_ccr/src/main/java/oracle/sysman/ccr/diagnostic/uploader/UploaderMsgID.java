package oracle.sysman.ccr.diagnostic.uploader;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all diagnostic uploader messages
 */
public interface UploaderMsgID
{

  /** The tag used for all diagnostic uploader related messages */
  static final String FACILITY = "oracle.sysman.ccr.diagnostic.uploader.Uploader";

  /** Prefix of the upload messages; {0} SR, {1} package */
  static final ResourceID COMMON_MSG_PREFIX = new ResourceID(FACILITY, "COMMON_MSG_PREFIX");

  /** An upload error; {0} its message */
  static final ResourceID EXIT_ERROR_WRAPPER = new ResourceID(FACILITY, "EXIT_ERROR_WRAPPER");

  /** The SR parameter is missing */
  static final ResourceID INVALID_COMMAND_NO_SR = new ResourceID(FACILITY, "INVALID_COMMAND_NO_SR");

  /** The SR and FILE parameters are missing */
  static final ResourceID INVALID_COMMAND_NO_SR_FILE = new ResourceID(FACILITY, "INVALID_COMMAND_NO_SR_FILE");

  /** A qualifier not taken by the upload; {0} its name */
  static final ResourceID INVALID_COMMAND_QUAL = new ResourceID(FACILITY, "INVALID_COMMAND_QUAL");

  /** No registration key */
  static final ResourceID MISSING_REG_KEY = new ResourceID(FACILITY, "MISSING_REG_KEY");

  /** Password prompt */
  static final ResourceID ML_PASSWORD_PROMPT = new ResourceID(FACILITY, "ML_PASSWORD_PROMPT");

  /** User name prompt */
  static final ResourceID ML_USERNAME_PROMPT = new ResourceID(FACILITY, "ML_USERNAME_PROMPT");

  /** The receiver cannot be reached */
  static final ResourceID NETWORK_ACCESS_ERR = new ResourceID(FACILITY, "NETWORK_ACCESS_ERR");

  /** The receiver failed the request; {0} the URL */
  static final ResourceID SERVER_ACCESS_ERR = new ResourceID(FACILITY, "SERVER_ACCESS_ERR");

  /** The state folder cannot be created */
  static final ResourceID STATE_CREATION_ERROR = new ResourceID(FACILITY, "STATE_CREATION_ERROR");
}
