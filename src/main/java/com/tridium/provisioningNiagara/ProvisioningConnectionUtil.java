package com.tridium.provisioningNiagara;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.RemotePlatformStation;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.util.RetryUtil;
import com.tridium.util.TimeFormat;

import java.net.ConnectException;
import java.util.logging.Logger;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.nre.security.SharedSecretKey;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.net.ssl.SSLException;

/**
 * Wraps one Niagara station's platform, daemon and Fox connections for a provisioning step. Every
 * getter fails in the way its Behavior says, and close() disengages the Fox interest this instance
 * engaged.
 */
public class ProvisioningConnectionUtil implements AutoCloseable
{
  /**
   * Constructs the ProvisioningConnectionUtil object.
   *
   * @param device the BDevice associated with the device step.
   */
  public ProvisioningConnectionUtil(BDevice device, BDeviceStepDetails deviceStepDetails) throws Exception
  {
    this(device, deviceStepDetails, null);
  }

  /**
   * Constructs the ProvisioningConnectionUtil object with a custom interest name.
   *
   * @param device        the BDevice associated with the device step.
   * @param interestName The name to be included in the Fox interest session.
   */
  public ProvisioningConnectionUtil(BDevice device, BDeviceStepDetails deviceStepDetails, String interestName)
    throws Exception
  {
    // Only a BNiagaraStation carries the platform connection mix-in and the Fox proxy session used
    // here, so any other device is rejected up front.
    if (!(device instanceof BNiagaraStation))
    {
      throw new ProvisioningConnectionException(lex.getText("Provisioning.error.notNiagaraStation"));
    }
    niagaraStation = (BNiagaraStation) device;
    this.deviceStepDetails = deviceStepDetails;

    // The interest name decides which Fox engagement this instance owns. An explicit name wins.
    // With no step details, the hash code and current time keep the name apart from other
    // instances. Otherwise the step name and step start time are used, so the same step always
    // yields the same name.
    if (interestName != null)
    {
      this.interestName = interestName;
    }
    else if (this.deviceStepDetails == null)
    {
      this.interestName = "ProvisioningConnectionUtil-" + hashCode() + TimeFormat.format(BAbsTime.now(),
        TIMESTAMP_FORMAT);
    }
    else
    {
      this.interestName = deviceStepDetails.getStep().getName()
        + TimeFormat.format(deviceStepDetails.getStartTime(), TIMESTAMP_FORMAT);
    }
    this.stringInterest = new BFoxClientConnection.StringInterest(this.interestName);
  }

  /**
   * Retrieves a BPlatformConnection that enables communication through a Fox
   * session.
   *
   * @return BPlatformConnection instance
   * @throws Exception
   */
  public BPlatformConnection getPlatformConnection() throws Exception
  {
    return getPlatformConnection(Behavior.THROW_ON_ERROR);
  }

  /**
   * On FAIL_ON_ERROR or LOG_ON_ERROR the error is recorded and null is returned, so callers using
   * those options must check for null.
   */
  public BPlatformConnection getPlatformConnection(Behavior option) throws Exception
  {
    try
    {
      BPlatformConnection platformConnection =
        (BPlatformConnection) niagaraStation.getMixIn(BPlatformConnection.TYPE);

      if (platformConnection == null)
      {
        throw new ProvisioningConnectionException(
          lex.getText("Provisioning.error.platformConnectionMissing"));
      }

      // A mix-in that is present but faulted, disabled or stopped is treated as unusable, each
      // with its own message.
      if (platformConnection.isFatalFault() || platformConnection.isDisabled())
      {
        throw new ProvisioningConnectionException(
          lex.getText("Provisioning.error.platformConnectionUnoperational"));
      }

      if (!platformConnection.isRunning())
      {
        throw new ProvisioningConnectionException(
          lex.getText("Provisioning.error.platformConnectionNotRunning"));
      }

      return platformConnection;
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.platformConnection", option);
    }
    return null;
  }

  /**
   * Retrieves a BDaemonSession that enables communication through a Daemon
   * session.
   *
   * @return BDaemonSession instance
   * @throws Exception
   */
  public BDaemonSession getDaemonSession() throws Exception
  {
    return getDaemonSession(Behavior.THROW_ON_ERROR);
  }

  private BDaemonSession getDaemonSession(Behavior option) throws Exception
  {
    try
    {
      BPlatformConnection platformConnection = (BPlatformConnection)
        niagaraStation.getMixIn(BPlatformConnection.TYPE);
      // With a non-throwing option, handleException returns, and the dereference below then throws
      // a NullPointerException. The catch block then reports it again under the generic daemon
      // session key.
      if (platformConnection == null)
      {
        handleException("Provisioning.error.platformConnectionMissing",
          option);
      }
      BDaemonSession daemonSession = platformConnection.getDaemonSession();
      if (daemonSession == null)
      {
        handleException("Provisioning.error.daemonSession", option);
      }
      return daemonSession;
    }
    catch (AuthenticationException ae)
    {
      handleException(ae, "Provisioning.error.daemonSessionAuthentication",
        option);
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.daemonSession", option);
    }
    return null;
  }

  /**
   * Retrieves a BFoxSession that is engaged to enable communication through a
   * Fox session.
   *
   * @return BFoxSession instance
   * @throws Exception
   */
  public BFoxSession getEngagedFoxSession() throws Exception
  {
    return getEngagedFoxSession(Behavior.THROW_ON_ERROR);
  }

  private BFoxSession getEngagedFoxSession(Behavior option) throws Exception
  {
    try
    {
      BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt) Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      // The connect timeout bounds the total retry time passed to RetryUtil, not one attempt.
      int connectTimeoutMS = ext.getConnectTimeout(); // Set via the property 'connectTimeout' on the ext.
      BFoxSession foxSession = (BFoxSession) RetryUtil.make(() -> {
        BFoxSession foxSession1 = null;
        try
        {
          foxSession1 = (BFoxSession) BProvisioningNiagaraNetworkExt.getFoxProxySession(niagaraStation);
          BFoxChannelRegistry channelRegistry = foxSession1.getConnection().getChannels();

          // If a 'niagaraProv' exists on this connection, remove it.
          if (channelRegistry.getProperty("niagaraProv") != null)
          {
            channelRegistry.remove("niagaraProv");
          }

          foxSession1.engageNoRetry(interestName);

          return foxSession1;
        }
        finally
        {
          if (foxSession1 != null)
          {
            // Re-add the 'niagaraProv' channel once the engage attempt is finished.
            if (foxSession1.getConnection().getChannels().getProperty("niagaraProv") == null)
            {
              foxSession1.getConnection().getChannels().add("niagaraProv", new BNiagaraProvisioningChannel());
            }
          }
        }
      }, e -> {
        // Authentication and SSL failures are rethrown and not retried, since another attempt with
        // the same credentials or certificate would fail the same way. Every other exception is
        // returned for RetryUtil to handle.
        if ( e instanceof FoxAuthenticationException
          || e instanceof AuthenticationException)
        {
          throw e;
        }
        else if (e instanceof SSLException)
        {
          throw e;
        }
        return e;
      }, RetryUtil.EXPONENTIAL_250MS_WAIT, connectTimeoutMS)
        .call();
      return foxSession;
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.foxSession", option);
    }

    return null;
  }

  /**
   * Releases the engaged Fox session. This method is normally called by
   * reset() but is also exposed as a public method.
   */
  public void disengageFoxSession()
  {
    try
    {
      BFoxSession foxSession = (BFoxSession)BProvisioningNiagaraNetworkExt.getFoxProxySession(niagaraStation);
      // Only this instance's own interest is disengaged, so engagements made by others under other
      // names stay in place.
      if (foxSession.isEngaged(interestName))
      {
        foxSession.disengage(interestName);
      }
    }
    catch (Exception e)
    {
      // this method is called in a reset() context
      // in which case exceptions should be ignored
    }
  }

  /**
   * Sends a Daemon message.
   *
   * @param message The DaemonMessage instance.
   * @return Always returns null; failures are handled according to the error behavior.
   * @throws Exception
   */
  public Boolean sendDaemonMessage(DaemonMessage message) throws Exception
  {
    return sendDaemonMessage(message, Behavior.THROW_ON_ERROR);
  }

  private Boolean sendDaemonMessage(DaemonMessage message, Behavior option) throws Exception
  {
    try
    {
      // Always uses THROW_ON_ERROR to get the session, whatever option was passed. Unboxing a null
      // result here would throw a NullPointerException, which is then reported as a daemon message
      // failure.
      Boolean result = getDaemonSession().sendMessage(message);
      if (!result)
      {
        // The text passed here is a lexicon key used as the message. makeReadableException leaves
        // this exception unchanged, so the key text is what gets reported.
        throw new ProvisioningConnectionException(
          "Provisioning.error.daemonMessageUnsuccessful");
      }
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.daemonMessage", option);
    }
    return null;
  }

  /**
   * Returns an XElem object representing a Daemon reply message.
   *
   * @param message The DaemonMessage instance.
   * @return Returns an instance of XElem.
   * @throws Exception
   */
  public XElem getDaemonResponse(DaemonMessage message) throws Exception
  {
    return getDaemonResponse(message, Behavior.THROW_ON_ERROR);
  }

  private XElem getDaemonResponse(DaemonMessage message, Behavior option)
    throws Exception
  {
    try
    {
      XParser parser = XParser.make(getDaemonSession().getInputStream(message,
        "text/xml"));
      return parser.parse();
    }
    catch (ConnectException | AuthenticationException e)
    {
      handleException(e, "Provisioning.error.daemonMessageSendReceive",
        option);
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.daemonMessageParse", option);
    }
    return null;
  }

  /**
   * Returns a shared secret key generated by the Daemon session.
   *
   * @param secret The name passed to the Daemon session.
   * @return Returns an instance of SharedSecretKey.
   * @throws Exception
   */
  public SharedSecretKey generateDaemonSessionSharedSecretKey(String secret)
    throws Exception
  {
    return generateDaemonSessionSharedSecretKey(secret, Behavior.THROW_ON_ERROR);
  }

  private SharedSecretKey generateDaemonSessionSharedSecretKey(String secret, Behavior option)
    throws Exception
  {
    try
    {
      return getDaemonSession().generateSharedSecretKey(secret);
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.sharedSecret", option);
      return null;
    }
  }

  /**
   * Checks if any station is still running in the Daemon.
   *
   * @return Returns true if any station is running; otherwise returns false.
   * @throws Exception
   */
  public Boolean hasRunningStation() throws Exception
  {
    return hasRunningStation(Behavior.THROW_ON_ERROR);
  }

  private Boolean hasRunningStation(Behavior option) throws Exception
  {
    try
    {
      return BStationSurrogate.isAnyStationRunning(getDaemonSession());
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.runningStation", option);
    }
    return null;
  }

  /**
   * Returns a RemoteStation object just as a PlatformDaemon would.
   *
   * @param installId The installId of the RemoteStation instance to retrieve.
   * @return Returns an instance of RemoteStation.
   * @throws Exception
   */
  public RemoteStation getRemoteStation(String installId) throws Exception
  {
    return getRemoteStation(installId, Behavior.THROW_ON_ERROR);
  }

  private RemoteStation getRemoteStation(String installId, Behavior option)
    throws Exception
  {
    try
    {
      return getPlatformDaemon().getStationManager().getStation(installId);
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.remoteStation", option);
    }
    return null;
  }

  /**
   * Returns an array of RemoteStation objects on the Daemon.
   *
   * @return Returns an array of RemoteStation instances.
   * @throws Exception
   */
  public RemoteStation[] getRemoteStationList() throws Exception
  {
    return getRemoteStationList(Behavior.THROW_ON_ERROR);
  }

  private RemoteStation[] getRemoteStationList(Behavior option) throws Exception
  {
    try
    {
      return RemotePlatformStation.getAllStations(getDaemonSession());
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.remoteStationList", option);
    }
    return null;
  }

  /**
   * Returns the PlatformDaemon representing the Daemon.
   *
   * @return Returns an instance of PlatformDaemon.
   * @throws Exception
   */
  public PlatformDaemon getPlatformDaemon() throws Exception
  {
    return getPlatformDaemon(Behavior.THROW_ON_ERROR);
  }

  private PlatformDaemon getPlatformDaemon(Behavior option) throws Exception
  {
    try
    {
      return getPlatformConnection().getPlatformDaemon();
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.platformDaemon", option);
    }
    return null;
  }

  /**
   * Returns a BRemoteDaemonPlatform object for the Daemon session.
   *
   * @return Returns an instance of BRemoteDaemonPlatform.
   * @throws Exception
   */
  public BRemoteDaemonPlatform getRemoteDaemonPlatform() throws Exception
  {
    return getRemoteDaemonPlatform(Behavior.THROW_ON_ERROR);
  }

  private BRemoteDaemonPlatform getRemoteDaemonPlatform(Behavior option)
    throws Exception
  {
    try
    {
      BRemoteDaemonPlatform remoteDaemonPlatform =
        BRemoteDaemonPlatform.make(getDaemonSession(), DaemonSessionTaskListener.NULL_TASK_LISTENER);
      if (remoteDaemonPlatform == null)
      {
        throw new ProvisioningConnectionException(
          "Provisioning.error.remoteDaemonPlatform");
      }
      return remoteDaemonPlatform;
    }
    catch (Exception e)
    {
      handleException(e, "Provisioning.error.remoteDaemonPlatform", option);
    }
    return null;
  }

  /**
   * A lexicon key with no text leaves the original exception as it is. An exception that is
   * already a ProvisioningConnectionException is never wrapped a second time.
   */
  private Exception makeReadableException(Exception exception, String lexKey)
  {
    String message = lex.getText(lexKey);
    if (!(exception instanceof ProvisioningConnectionException) && message != null)
    {
      return new ProvisioningConnectionException(message, exception);
    }
    return exception;
  }

  /**
   * Returns the last exception thrown from the util.
   *
   * @return Last exception
   */
  public Exception getLastException()
  {
    return lastException;
  }

  /**
   * Can be invoked to reset the util.
   */
  public void reset()
  {
    disengageFoxSession();
  }

  /**
   * AutoCloseable's close method to support try-with-resources.
   */
  @Override
  public void close()
  {
    reset();
  }

  private void handleException(String lexKey, Behavior option) throws Exception
  {
    handleException(null, lexKey, option);
  }

  /**
   * When exception is null, the lexicon key must resolve to text, or the null exception makes the
   * next line throw a NullPointerException. With THROW_ON_ERROR, the Fox interest is released
   * before the exception is thrown. With the other options and no step details, the error is only
   * logged.
   */
  private void handleException(Exception exception, String lexKey, Behavior option) throws Exception
  {
    lastException = makeReadableException(exception, lexKey);
    logger.info(lastException.getMessage());

    if (option == Behavior.THROW_ON_ERROR)
    {
      reset();
      throw lastException;
    }
    else if (option == Behavior.LOG_ON_ERROR && deviceStepDetails != null)
    {
      deviceStepDetails.message(lastException.getMessage());
    }
    else if (deviceStepDetails != null)
    {
      // Fails the step and marks its job state failed. Later messages for this step follow that
      // state.
      deviceStepDetails.failed("provisioningNiagara", lexKey, lastException);
      deviceStepDetails.complete(BJobState.failed);
    }
  }

  /**
   * Indicates behavior for method to take when error occurs.
   *
   * LOG_ON_ERROR - DeviceStepDetails::message() FAIL_ON_ERROR -
   * DeviceStepDetails::complete() & DeviceStepDetails::failed() THROW_ON_ERROR
   * - Throw exception
   */
  public enum Behavior
  {
    LOG_ON_ERROR, FAIL_ON_ERROR, THROW_ON_ERROR
  }

  /**
   * ProvisioningConnectionUtil exception
   */
  private class ProvisioningConnectionException extends Exception
  {
    ProvisioningConnectionException(String message)
    {
      super(message);
    }

    ProvisioningConnectionException(String message, Exception exception)
    {
      super(message, exception);
    }
  }

  private BNiagaraStation niagaraStation;
  private BDeviceStepDetails deviceStepDetails;
  private String interestName;
  private BFoxClientConnection.Interest stringInterest;
  private Exception lastException;

  /**
   * Time format used in interest names, giving a pattern such as YYYYMMDD_HHmmss with milliseconds
   * shown.
   */
  private static final BFacets TIMESTAMP_FORMAT = BFacets.make(new String[]{"timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds"}, new BIDataValue[]{BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE});

  private static final Lexicon lex =
    Lexicon.make("provisioningNiagara");
  private static final Logger logger =
    Logger.getLogger(ProvisioningConnectionUtil.class.getPackage().getName());
}
