/*
 * Runs the collect command as a fixed sequence on two singletons: TargetManager discovers the
 * targets and processes them and their metadata, then CollectionMgr processes the collections and
 * collects the configuration metric data. A FetchletException from that last step is rethrown as a
 * CollectCommandException that keeps it as the cause; when every step finishes, the exit code is
 * 0.
 */
package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.fetchlets.FetchletException;
import oracle.sysman.ccr.collector.targets.TargetManager;

/**
 *  This class is responsible for executing the collect command: it discovers
 *  the targets and writes their configuration collections for review and
 *  upload.
 **/
public class CollectCmd extends CollectorCmd
{
  static final String COMMAND = "collect";

  public CollectCmd()
  {
    super();
  }

  /**
   *  Entry point for the Collect command.
   *
   *  @return exit code   int
   *  @throws CommandException
   */
  public int processRequest() throws CommandException
  {
    TargetManager targetMgr = TargetManager.getInstance();
    targetMgr.discover();
    targetMgr.processTargets();
    targetMgr.processTargetMetadata();

    CollectionMgr collectionMgr = CollectionMgr.getInstance();
    collectionMgr.processCollections();
    try
    {
      collectionMgr.collectConfigMetricData();
    }
    catch (FetchletException fe)
    {
      throw new CollectCommandException("Unable to collect the configuration data", fe);
    }
    return 0;
  }

  public String toString()
  {
    return CollectCmd.COMMAND;
  }
}
