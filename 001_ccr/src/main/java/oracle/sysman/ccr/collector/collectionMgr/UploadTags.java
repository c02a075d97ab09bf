package oracle.sysman.ccr.collector.collectionMgr;

import java.text.MessageFormat;

/**
 * The formats of the parts of a collection upload file.
 */
public interface UploadTags
{
  /**
   * The document start: {0} protocol version, {1} emd url, {2} collection time with time zone,
   * {3} target GUID, {4} collection name, {5} collector filtered, {6} on_target value,
   * {7} PROXY_OPTIONAL_ATTRIBUTES or empty.
   */
  MessageFormat AGENT_UPLOAD_FORMAT = new MessageFormat(
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<UPLOAD VERSION=\"{0}\" EMD_URL=\"{1}\" TIMESTAMP=\"{2}\" TARGET_GUID=\"{3}\" COLLECTION=\"{4}\"" +
    " COLLECTOR_FILTERED=\"{5}\" ON_TARGET=\"{6}\"{7}>\n");

  /** Attributes of UPLOAD for a proxy target: {0} "true", {1} target host, {2} target home. */
  MessageFormat PROXY_OPTIONAL_ATTRIBUTES = new MessageFormat(
    " IS_PROXY_TARGET=\"{0}\" PROXY_TARGET_HOST=\"{1}\" PROXY_TARGET_HOME=\"{2}\"");

  /**
   * The target rowset: {0} protocol version, {1} table, {2} target GUID, {3} customer org id,
   * {4} host, {5} target name, {6} target type, {7} home, {8} time zone.
   */
  MessageFormat LIVELINK_MAPPING_FORMAT = new MessageFormat(
    "<ROWSET TABLE=\"{1}\" VERSION=\"{0}\">\n" +
    "  <ROW>\n" +
    "    <TARGET_GUID>{2}</TARGET_GUID>\n" +
    "    <CUSTOMER_ORG_ID>{3}</CUSTOMER_ORG_ID>\n" +
    "    <HOST_NAME>{4}</HOST_NAME>\n" +
    "    <TARGET_NAME>{5}</TARGET_NAME>\n" +
    "    <TARGET_TYPE>{6}</TARGET_TYPE>\n" +
    "    <HOME>{7}</HOME>\n" +
    "    <TIMEZONE>{8}</TIMEZONE>\n" +
    "  </ROW>\n" +
    "</ROWSET>\n");

  /** A metric rowset start: {0} protocol version, {1} table, {2} metadata version, {3} incremental. */
  MessageFormat BEGIN_ROWSET_FORMAT = new MessageFormat(
    "<ROWSET TABLE=\"{1}\" VERSION=\"{0}\" META_VER=\"{2}\" INCREMENTAL=\"{3}\">\n");

  /** A CMDB rowset start: as BEGIN_ROWSET_FORMAT, then {4} package, {5} type, {6} model type. */
  MessageFormat CMDB_BEGIN_ROWSET_FORMAT = new MessageFormat(
    "<ROWSET TABLE=\"{1}\" VERSION=\"{0}\" META_VER=\"{2}\" INCREMENTAL=\"{3}\"" +
    " PACKAGE_NAME=\"{4}\" TYPE_NAME=\"{5}\" MODEL_TYPE=\"{6}\">\n");

  /** A column: {0} name, {1} value without special characters. */
  MessageFormat ROW_FORMAT = new MessageFormat("    <{0}>{1}</{0}>\n");

  /** A column: {0} name, {1} value with special characters. */
  MessageFormat ROW_CDATA_FORMAT = new MessageFormat("    <{0}><![CDATA[{1}]]></{0}>\n");

  /** A column without a value: {0} name. */
  MessageFormat ROW_NOVALUE_FORMAT = new MessageFormat("    <{0}/>\n");

  /** The long text rowset start: {0} protocol version. */
  MessageFormat LONG_TEXT_ROWSET_HDR = new MessageFormat(
    "<ROWSET TABLE=\"MGMT_LONG_TEXT\" VERSION=\"{0}\">\n");
}
