/*
 * Base type of the collector commands: each subclass implements processRequest, and the shared
 * helpers check registration and build content receiver URIs from the endpoint setting.
 */
package oracle.sysman.ccr.collector.cmd;

import HTTPClient.ParseException;
import HTTPClient.URI;

import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * Base class of the collector's commands.
 */
public abstract class CollectorCmd
{
  private static final MessageBundle s_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");

  public CollectorCmd()
  {
  }

  /**
   * @param isInternallyInvoked whether another command runs this one; no command reads it
   */
  public CollectorCmd(boolean isInternallyInvoked)
  {
  }

  /**
   * Runs the command.
   *
   * @return the exit code
   */
  public abstract int processRequest() throws CommandException;

  /**
   * Checks that the collector is registered.
   *
   * @throws AuthenticationFailure when it is not
   */
  protected void preProcessRequest() throws AuthenticationFailure, CommandException
  {
    // The returned key is not used; only an exception thrown while getting it matters here.
    SecurityMgr.getInstance().getAuthenticationKey();
  }

  /**
   * Returns the URI of the given path on the content receiver that the
   * ccr.endpoint setting names (its scheme, host and port).
   *
   * @throws CommandException when the setting is missing or malformed
   */
  protected URI getEndpointUri(String path) throws CommandException
  {
    String endpoint = UplinkSystemConfig.getInstance().getProperty(UplinkSystemConfig.LIVELINK_ENDPOINT_PROP);
    // A missing setting, or one of only whitespace, fails with ENDPOINT_NOT_SET.
    if (endpoint == null || endpoint.trim().length() == 0)
    {
      throw new CommandException(s_bundle.getMessage(CollectorCmdMsgID.ENDPOINT_NOT_SET, false,
        new Object[] { UplinkSystemConfig.LIVELINK_ENDPOINT_PROP }));
    }
    ParseException cause = null;
    try
    {
      URI endpointUri = new URI(endpoint.trim());
      // Only the scheme, host and port are kept, and the given path replaces any path in the
      // setting; a value that parses without a host falls through to the error below.
      if (endpointUri.getHost() != null)
        return new URI(endpointUri.getScheme(), endpointUri.getHost(), endpointUri.getPort(), path);
    }
    catch (ParseException e)
    {
      cause = e;
    }
    // Reached both for a parse failure, which is carried as the cause, and for a hostless URI,
    // where the cause is null.
    throw new CommandException(s_bundle.getMessage(CollectorCmdMsgID.ENDPOINT_INVALID, false,
      new Object[] { UplinkSystemConfig.LIVELINK_ENDPOINT_PROP, endpoint }), cause);
  }
}
