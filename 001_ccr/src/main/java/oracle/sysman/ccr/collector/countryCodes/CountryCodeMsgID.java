package oracle.sysman.ccr.collector.countryCodes;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all country code messages
 */
public interface CountryCodeMsgID
{

  /** The tag used for all country code related messages */
  static final String FACILITY = "oracle.sysman.ccr.collector.countryCodes.CountryCode";

  /** The country code file is missing; {0} its path */
  static final ResourceID COUNTRY_CODE_DATA_FNF = new ResourceID(FACILITY, "COUNTRY_CODE_DATA_FNF");

  /** An incomplete entry; {0} code, {1} entry */
  static final ResourceID COUNTRY_CODE_INCOMPLETE = new ResourceID(FACILITY, "COUNTRY_CODE_INCOMPLETE");

  /** The country code file cannot be read */
  static final ResourceID COUNTRY_CODE_READERR = new ResourceID(FACILITY, "COUNTRY_CODE_READERR");

  /** A numeric code is not a number; {0} code, {1} numeric code */
  static final ResourceID INV_COUNTRY_CODE = new ResourceID(FACILITY, "INV_COUNTRY_CODE");

  /** An unknown country code; {0} the code */
  static final ResourceID NO_SUCH_CODE = new ResourceID(FACILITY, "NO_SUCH_CODE");
}
