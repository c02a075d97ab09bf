package oracle.sysman.ccr.collector.collectionMgr;

import oracle.sysman.ccr.common.ResourceID;

/**
 * String ids for all collection manager messages
 */
public interface CollectionMgrMsgID
{

  /** The tag used for all collection manager related messages */
  static final String FACILITY = "oracle.sysman.ccr.collector.collectionMgr.CollectionMgr";

  /** The previous state cannot be read; {0} target, {1} type, {2} collection */
  static final ResourceID COLLECTION_INFLATION_ERR = new ResourceID(FACILITY, "COLLECTION_INFLATION_ERR");

  /** A collected metric is not in the metadata; {0} collection, {1} type, {2} metric */
  static final ResourceID COLLECTION_METADATA_MISMATCH = new ResourceID(FACILITY, "COLLECTION_METADATA_MISMATCH");

  /** Collecting a metric; {0} metric, {1} target, {2} type */
  static final ResourceID PROCESSING_METRIC = new ResourceID(FACILITY, "PROCESSING_METRIC");
}
