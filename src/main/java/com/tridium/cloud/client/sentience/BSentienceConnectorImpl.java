/*
 * Connects a Niagara station to a cloud IoT Hub. On start it applies the HTTP timeouts, checks or
 * creates the system ID and loads or creates the key pair whose store entry name comes from that
 * ID. On each connect it can check the authentication host's certificate, then proves identity
 * with a signed RPK challenge and response. It trades the resulting identity JWT for per-server
 * connection entries, builds the IoT Hub connection string and schedules a token renewal. The
 * cached connection entries, connection string, keys and pending renewal future are shared by
 * connect, disconnect, the bearer token lookup, heartbeats and spy, and disconnect clears them.
 */
package com.tridium.cloud.client.sentience;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.client.MessageCallback;
import com.tridium.cloud.client.iothub.BAbstractIotHubConnectorImpl;
import com.tridium.cloud.client.iothub.MessageClientConnectionState;
import com.tridium.cloud.client.sentience.util.BearerTokenInfo;
import com.tridium.cloud.client.sentience.util.RpkChallengeParameters;
import com.tridium.cloud.client.sentience.util.RpkChallengeResponseParameters;
import com.tridium.cloud.util.HttpStatusException;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.cloud.util.StandardHttpUtils;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.HsmManager;
import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.X509CertificateFactory;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.net.SocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implements Honeywell Sentience IoT Hub integration.
 *
 */
@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "systemId", type = "baja:String", flags = 1, defaultValue = "BString.DEFAULT"),
             @NiagaraProperty(name = "systemType", type = "baja:String", defaultValue = ""),
             @NiagaraProperty(name = "systemOwnershipCode", type = "String", flags = 1, defaultValue = ""),
             @NiagaraProperty(name = "systemPublicKey", type = "baja:String", flags = 7, defaultValue = ""),
             @NiagaraProperty(name = "deviceRegistrationUrl", type = "baja:String", defaultValue = "BString.DEFAULT", flags = 1),
             @NiagaraProperty(name = "deviceAuthenticationUrl", type = "baja:String", defaultValue = "BString.DEFAULT", flags = 1),
             @NiagaraProperty(name = "registrationUrl", type = "baja:String", defaultValue = "BString.DEFAULT", flags = 1),
             @NiagaraProperty(name = "cloudCertVerification", type = "baja:Boolean", defaultValue = "BBoolean.FALSE", flags = 133),
             @NiagaraProperty(name = "certIsValid", type = "baja:Boolean", defaultValue = "BBoolean.FALSE", flags = 5),
             @NiagaraProperty(name = "registrationState", type = "cloudSentienceConnector:SystemRegistrationState", defaultValue = "BSystemRegistrationState.DEFAULT", flags = 1),
             @NiagaraProperty(name = "httpConnectTimeout", type = "baja:RelTime", defaultValue = "BRelTime.makeMinutes(2)"),
             @NiagaraProperty(name = "httpReadTimeout", type = "baja:RelTime", defaultValue = "BRelTime.makeMinutes(10)")
})

@NiagaraTopic(name = "registrationFailed", eventType = "baja:String", flags = 4)
public final class BSentienceConnectorImpl
        extends BAbstractIotHubConnectorImpl
        implements BIBearerTokenProvider, MessageCallback
{

  // Identifier sent in every RPK challenge and appended to KEY_PREFIX to name the key store entry.
  // It has the form "N4:<station>:<hostId>" or "GUID:<uuid>", and validateSystemInfo checks that
  // form against the environment's system class.
  public static final Property systemId = newProperty(1, BString.DEFAULT, null);

  public String getSystemId()
  {
    return getString(systemId);
  }

  public void setSystemId(String v)
  {
    setString(systemId, v, null);
  }

  // canConnect refuses to connect while this is empty, and changed() reconnects the cloud
  // connector when it is edited on a running component, because rpkChallenge sends it with the
  // system ID.
  public static final Property systemType = newProperty(0, "", null);

  public String getSystemType()
  {
    return getString(systemType);
  }

  public void setSystemType(String v)
  {
    setString(systemType, v, null);
  }

  // Random hex string from makeSystemOwnershipCode, replaced by initConnectorInfo each time a new
  // system ID is generated.
  public static final Property systemOwnershipCode = newProperty(1, "", null);

  public String getSystemOwnershipCode()
  {
    return getString(systemOwnershipCode);
  }

  public void setSystemOwnershipCode(String v)
  {
    setString(systemOwnershipCode, v, null);
  }

  // Base64 of the encoded public key, rewritten by retrieveLocalKeys or retrieveHsmKeys on every
  // key initialization.
  public static final Property systemPublicKey = newProperty(7, "", null);

  public String getSystemPublicKey()
  {
    return getString(systemPublicKey);
  }

  public void setSystemPublicKey(String v)
  {
    setString(systemPublicKey, v, null);
  }

  public static final Property deviceRegistrationUrl = newProperty(1, BString.DEFAULT, null);

  public String getDeviceRegistrationUrl()
  {
    return getString(deviceRegistrationUrl);
  }

  public void setDeviceRegistrationUrl(String v)
  {
    setString(deviceRegistrationUrl, v, null);
  }

  public static final Property deviceAuthenticationUrl = newProperty(1, BString.DEFAULT, null);

  public String getDeviceAuthenticationUrl()
  {
    return getString(deviceAuthenticationUrl);
  }

  public void setDeviceAuthenticationUrl(String v)
  {
    setString(deviceAuthenticationUrl, v, null);
  }

  // Base URL of the /api/system/connections endpoint called by systemConnections after each
  // successful RPK exchange.
  public static final Property registrationUrl = newProperty(1, BString.DEFAULT, null);

  public String getRegistrationUrl()
  {
    return getString(registrationUrl);
  }

  public void setRegistrationUrl(String v)
  {
    setString(registrationUrl, v, null);
  }

  // When true, validateSentienceIdpCertificate compares the authentication host's certificate keys
  // at each connect; it is switched off automatically when no message client exists.
  public static final Property cloudCertVerification = newProperty(133, BBoolean.FALSE.getBoolean(), null);

  public boolean getCloudCertVerification()
  {
    return getBoolean(cloudCertVerification);
  }

  public void setCloudCertVerification(boolean v)
  {
    setBoolean(cloudCertVerification, v, null);
  }

  // Outcome of the last certificate comparison; set false together with a disconnect whenever
  // verification fails.
  public static final Property certIsValid = newProperty(5, BBoolean.FALSE.getBoolean(), null);

  public boolean getCertIsValid()
  {
    return getBoolean(certIsValid);
  }

  public void setCertIsValid(boolean v)
  {
    setBoolean(certIsValid, v, null);
  }

  // Moves to unregistered after a 404 from the authentication endpoint or a reset, to
  // needsProvisioning after a successful challenge, and to registered once doConnect finishes.
  public static final Property registrationState = newProperty(1, BSystemRegistrationState.DEFAULT, null);

  public BSystemRegistrationState getRegistrationState()
  {
    return (BSystemRegistrationState) get(registrationState);
  }

  public void setRegistrationState(BSystemRegistrationState v)
  {
    set(registrationState, v, null);
  }

  // Pushed into httpUtils by setTimeouts at start and on every change; a value whose milliseconds
  // do not fit an int is ignored and the earlier timeout stays.
  public static final Property httpConnectTimeout = newProperty(0, BRelTime.makeMinutes(2), null);

  public BRelTime getHttpConnectTimeout()
  {
    return (BRelTime) get(httpConnectTimeout);
  }

  public void setHttpConnectTimeout(BRelTime v)
  {
    set(httpConnectTimeout, v, null);
  }

  public static final Property httpReadTimeout = newProperty(0, BRelTime.makeMinutes(10), null);

  public BRelTime getHttpReadTimeout()
  {
    return (BRelTime) get(httpReadTimeout);
  }

  public void setHttpReadTimeout(BRelTime v)
  {
    set(httpReadTimeout, v, null);
  }

  // Fired with an empty string by registerDevice when the authentication endpoint answers 404 for
  // this system.
  public static final Topic registrationFailed = newTopic(4, null);

  public void fireRegistrationFailed(BString event)
  {
    fire(registrationFailed, event, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSentienceConnectorImpl.class);

  @Override
  public void started() throws Exception
  {
    super.started();
    // Skew is in seconds, read from a system property with a default of one hour (3600 s);
    // getBearerToken subtracts it from a JWT's exp claim.
    jwtExpirationClockSkew =
        Long.getLong("niagara.cloud.jwt.expiration.skew", BRelTime.HOUR.getSeconds());
    setTimeouts();
    // validateSystemInfo must run before initializeKeys because the key store entry name is built
    // from the system ID, which may be created or replaced here.
    validateSystemInfo();
    initializeKeys();
    // Registers this component so onMessage receives heartbeat responses; stopped removes it
    // again.
    getCloudConnector().addMessageCallback(this);
  }

  public void changed(Property p, Context cx)
  {
    // Changes on a stopped component are ignored; started applies the timeouts itself.
    if (!isRunning())
    {
      return;
    }
    if (p.equals(httpConnectTimeout) || p.equals(httpReadTimeout))
    {
      setTimeouts();
    }

    else if (p.equals(systemType))
    {
      // A new system type only takes effect through a fresh RPK exchange, so the connector is
      // reconnected unless it is disabled.
      BCloudConnector cc = getCloudConnector();
      if (!cc.isDisabled())
      {
        cc.reconnect();
      }
    }
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    getCloudConnector().removeMessageCallback(this);
    try
    {
      // Cancels a pending renewal so doRenewal cannot run after stop; the finally block clears the
      // reference even if cancel throws.
      if (reconnectFuture != null)
      {
        reconnectFuture.cancel(true);
      }
    }
    finally
    {
      reconnectFuture = null;
    }
  }

  /**
   * Adds the device registration widget to the top of the agent list.
   *
   * @param list The original list of agents
   * @return The list of agents with the device registration widget on top
   */
  public AgentList filterCloudConnectorAgents(AgentList list, Context cx)
  {
    // Type spec of the registration widget; toTop moves it to the first position of the returned
    // list.
    String ts = "cloudSentienceConnector:DeviceRegistrationWidget";
    list.add(ts);
    list.toTop(ts);
    return list;
  }

  /*
   * Set timeouts for connect & read processing of HTTP connections
   */

  private void setTimeouts()
  {
    try
    {
      // toIntExact throws ArithmeticException once the milliseconds exceed Integer.MAX_VALUE
      // (about 24.8 days); that case is only logged and the earlier connect timeout is kept.
      httpUtils.setConnectTimeout(Math.toIntExact(getHttpConnectTimeout().getMillis()));
    }
    catch (ArithmeticException ignore)
    {
      log.config(
          "Could not set configured HTTP connect timeout, connector will use previously saved value");
    }

    try
    {
      // Same overflow rule for the read timeout; each timeout is handled separately, so one bad
      // value does not block the other.
      httpUtils.setReadTimeout(Math.toIntExact(getHttpReadTimeout().getMillis()));
    }
    catch (ArithmeticException ignore)
    {
      log.config(
          "Could not set configured HTTP read timeout, connector will use previously saved value");
    }
  }

  /**
   * Raise an offnormal "certVerification" alarm when cloud certificate verification
   * is disabled, or return the alarm to normal when it is enabled.
   */
  private void generateCertVerificationAlarm()
  {
    try
    {
      // The alarm source is named after the cloud connector only when it has a name; offnormal and
      // normal texts come from the lexicon.
      BAlarmSourceInfo info = new BAlarmSourceInfo();
      if ((getCloudConnector() != null) && (getCloudConnector().getName() != null))
      {
        info.setSourceName(BFormat.make(getCloudConnector().getName()));
      }
      info.setToOffnormalText(BFormat.make(lex.get("certVerificationDisabled")));
      info.setToNormalText(BFormat.make(lex.get("certVerificationEnabled")));

      AlarmSupport alarmSupport = new AlarmSupport(getCloudConnector(), info);


      // Verification off raises an offnormal alarm, verification on returns it to normal; any
      // error while alarming is logged and never thrown to the caller.
      if (!getCloudCertVerification())
      {
        log.warning(lex.get("certVerificationDisabled"));
        alarmSupport.newOffnormalAlarm(BFacets.DEFAULT);
      }
      else
      {
        log.warning(lex.get("certVerificationEnabled"));
        alarmSupport.toNormal(null);
      }
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, lex.get("certAlarmError"), e);
    }
  }

  public Feature getLicenseFeature()
  {
    // License feature whose "systemType" attribute generateSystemType reads.
    return Sys.getLicenseManager().getFeature("tridium", "cloudSentienceConnector");
  }

  @Override
  public boolean canConnect()
  {
    // An empty or null system type blocks connection whatever the base checks say; for example ""
    // gives false without calling super.canConnect.
    return getSystemType() != null && !getSystemType().isEmpty() && super.canConnect();
  }

  @Override
  protected void doConnect() throws Exception
  {
    // Start ticks are kept only for the connect duration written to the config log.
    final long connectTicks = Clock.ticks();
    // The certificate check runs first so a mismatch throws before the RPK exchange;
    // registerDevice must precede super.doConnect because it fills connectionString and
    // cachedConnectionInfo, which calculateRenewal reads when the renewal is scheduled below.
    validateSentienceIdpCertificate();
    registerDevice();

    super.doConnect();

    // Reached only when every earlier step returned without throwing.
    setRegistrationState(BSystemRegistrationState.registered);

    log.config(() ->
               {
                 long end = Clock.ticks();
                 return String.format("Connected to Sentience: %s - %s ms",
                                      getCloudConnector().getId(),
                                      end - connectTicks);
               });

    // With an interval of 3600 seconds, getMinutes gives 60 and the renewal runs an hour later; a
    // zero interval schedules nothing.
    scheduleRenewal(getRenewalInterval().getMinutes());
  }

  private void scheduleRenewal(int minutes)
  {
    // Zero or negative minutes disable renewal, which is the case when calculateRenewal could not
    // derive an interval.
    if (minutes <= 0)
    {
      return;
    }
    // Runs on the cloud connector's executor; the future is kept so stopped and doDisconnect can
    // cancel it.
    reconnectFuture =
        getCloudConnector().getExecutor().schedule(this::doRenewal, minutes, TimeUnit.MINUTES);
    log.config(() -> "Next Cloud Connector token renewal scheduled for: " +
                     ZonedDateTime.now().plusMinutes(minutes).format(SAS_DATE_FORMATTER));
  }

  private void doRenewal()
  {
    try
    {
      // The success path schedules nothing here itself; only the failure path below reschedules.
      log.config(() -> "Renewing Cloud Connector tokens.");
      connect();
    }
    catch (Exception e)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "Cloud Connector token renewal failed." + e.getMessage());
      }
      else
      {
        log.log(Level.WARNING, "Cloud Connector token renewal failed.");
      }
      //If the message client has been disconnected, reconnect instead of rescheduling the renewal.
      if (getMessageClient().getConnectionState() == MessageClientConnectionState.DISCONNECTED)
      {
        log.warning("BMessageClient is disconnected, invoking reconnect");
        getCloudConnector().doReconnect();
        return;
      }
      scheduleRenewal(getRenewalFailureInterval().getMinutes());
    }
  }

  public BRelTime getRenewalInterval()
  {
    // A dynamic "renewalInterval" property of RelTime type overrides the computed value; any other
    // type or a missing property falls back to half the remaining SAS token lifetime.
    final Property p = getProperty("renewalInterval");
    final BRelTime interval;
    if (p != null && p.getType().is(BRelTime.TYPE))
    {
      interval = ((BRelTime) get(p).as(BRelTime.class));
    }
    else
    {
      interval = calculateRenewal();
    }
    return interval;
  }

  public BRelTime getRenewalFailureInterval()
  {
    // Same override rule with "renewalFailureInterval"; without it a failed renewal is retried
    // after the same computed half-lifetime, not a shorter delay.
    final Property p = getProperty("renewalFailureInterval");
    final BRelTime interval;
    if (p != null && p.getType().is(BRelTime.TYPE))
    {
      interval = ((BRelTime) get(p).as(BRelTime.class));
    }
    else
    {
      interval = calculateRenewal();
    }
    return interval;
  }

  private BRelTime calculateRenewal()
  {
    // Zero means no renewal; it is returned when there is no IoT Hub entry, no "se" parameter, too
    // little time left or any parsing error.
    BRelTime interval = BRelTime.make(0);
    ConnectionInfo iotHubInfo = getIotHubConnectionInfo(cachedConnectionInfo);
    if (iotHubInfo == null)
    {
      return interval;
    }

    try
    {
      Map<String, String> sasParams = parseSasToken(iotHubInfo.getPassword());
      String expEpochSecStr = sasParams.get("se");

      if (expEpochSecStr != null)
      {
        long expEpochSec = Long.parseLong(expEpochSecStr);
        // Example: se = now + 7200 gives intervalSec 7200, above 1200, so the interval is 3600 s;
        // se = now + 900 keeps zero and logs the expiry.
        long intervalSec = expEpochSec - Instant.now().getEpochSecond();
        // Setup renewal at half the interval, only if more than 20 mins remain.
        if (intervalSec > 1200)
        {
          // An overflow from toIntExact is caught below and leaves the interval at zero.
          interval = BRelTime.makeSeconds(Math.toIntExact(intervalSec / 2));
        }
        else
        {
          ZonedDateTime expDateTime =
              ZonedDateTime.ofInstant(Instant.ofEpochSecond(expEpochSec),
                  ZoneId.systemDefault());
          log.log(Level.WARNING, "The Iot Hub connection token expires too soon for renewal: " +
                                 expDateTime.format(SAS_DATE_FORMATTER)
                                 + "  (" + expEpochSecStr + ')');
        }
      }
    }
    catch (Exception e)
    {
      // Parsing problems are only logged at config level, so a bad token silently disables
      // renewal.
      log.log(Level.CONFIG, "An error occured while calculating the IoT Hub token renewal interval: ", e);
    }
    return interval;
  }

  /**
   * Ensure the keys have been initialized and authenticate the device to the provisioning
   * service prior to retrieving the connection credentials.
   */
  protected void registerDevice() throws Exception
  {
    BCloudConnector connector = getCloudConnector();
    //Block if fatal
    if (connector.isFatalFault())
    {
      // A fatal fault on the cloud connector stops registration before any network call.
      throw new IllegalStateException();
    }

    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Connecting to Sentience");
    }

    // Keys are loaded again on every registration so the signature matches the key stored for the
    // current system ID.
    initializeKeys();

    //Call the provisioning service.
    final String provisioningSrvToken;
    try
    {
      // The returned identity JWT is the bearer credential for systemConnections below.
      provisioningSrvToken =
          rpkChallenge(getSystemId(), getSystemType(), getDeviceAuthenticationUrl());
    }
    catch (HttpStatusException e)
    {
      //Device not registered
      if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) // 404
      {
        setRegistrationState(BSystemRegistrationState.unregistered);
        fireRegistrationFailed(BString.DEFAULT);
        throw new IOException("Device not registered");
      }
      else
      {
        throw e;
      }
    }

    // A successful challenge proves the service knows the system, so an unregistered state
    // advances; other states are left alone.
    if (getRegistrationState() == BSystemRegistrationState.unregistered)
    {
      setRegistrationState(BSystemRegistrationState.needsProvisioning);
    }

    //Call the System Connections endpoint.
    Map<String, ConnectionInfo> connectionInfo =
        systemConnections(provisioningSrvToken, getRegistrationUrl());
    // An empty map, including one where every entry lacked a required field, aborts the connect.
    if (connectionInfo.isEmpty())
    {
      throw new RuntimeException("Could not find any system connection information");
    }
    ConnectionInfo iotHubInfo = getIotHubConnectionInfo(connectionInfo);
    // The connector ID becomes the IoT Hub user name and is reused as DeviceId; the cache is
    // replaced only after the exchange succeeded.
    connector.setId(iotHubInfo.getUserName());
    cachedConnectionInfo = connectionInfo;

    String sasToken = iotHubInfo.getPassword();
    // The connection string has the form HostName=<path>;DeviceId=<connector
    // id>;SharedAccessSignature=<password>;X509Cert=False, with the password used as the SAS
    // token.
    String path = iotHubInfo.getPath();

    //IoT Hub connection string
    connectionString = String.format("HostName=%s;DeviceId=%s;SharedAccessSignature=%s;X509Cert=False",
            path,
            getCloudConnector().getId(),
            sasToken);
  }

  /**
   * Returns the IoT Hub connection string after checking the caller's permission.
   *
   * @return IoT Hub connection string
   */
  protected String getConnectionString()
  {
    // The CLOUD_GET_CONNECTION_INFORMATION permission is checked only when a SecurityManager is
    // installed; without one the check is skipped and logged at info.
    NiagaraBasicPermission getConnectionStringPermission =
        new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      sm.checkPermission(getConnectionStringPermission);
    }
    else
    {
      log.info("Security Manager is null; cloud connection" +
               " string permission check not engaged.");
    }

    // Empty until registerDevice succeeds and again after doDisconnect.
    return connectionString;
  }

  private static ConnectionInfo getIotHubConnectionInfo(Map<String, ConnectionInfo> connections)
  {

    if (connections == null)
    {
      return null;
    }

    // "IoTHub2" wins over "IoTHub"; a map holding both returns the IoTHub2 entry and a map holding
    // neither returns null.
    ConnectionInfo iotHubInfo = connections.get("IoTHub2");
    if (iotHubInfo == null)
    {
      iotHubInfo = connections.get("IoTHub");
    }
    return iotHubInfo;
  }

  private static boolean isSasToken(String sasToken)
  {
    if (sasToken == null || sasToken.isEmpty())
    {
      return false;
    }

    // Leading whitespace is tolerated by trim; spy uses this prefix test to tell SAS tokens from
    // JWTs.
    return sasToken.trim().startsWith("SharedAccessSignature");
  }

  /**
   * Parse the SAS Token and return the values.
   *
   * @param sasToken SAS Token
   * @return Map of SAS Token tokens.
   */
  private static Map<String, String> parseSasToken(String sasToken)
  {
    // Null or empty input gives an empty map, and an exception keeps whatever pairs were parsed
    // before it.
    Map<String, String> sasParams = new HashMap<>();

    if (sasToken == null || sasToken.isEmpty())
    {
      return sasParams;
    }

    try
    {
      // Each match is a word-character key and a value up to the next '&' or the end.
      // "SharedAccessSignature sr=h&sig=s&se=123" yields sr→h, sig→s, se→123; the space stops the
      // first key from including the prefix, and a repeated key keeps the last value.
      Matcher matcher = SAS_PATTERN.matcher(sasToken);
      while (matcher.find())
      {
        String key = matcher.group(1);
        String value = matcher.group(2);
        if (key != null && !key.isEmpty())
        {
          // Values are trimmed and URL-decoded as UTF-8 before storing.
          value = value == null ? "unavailable" : URLDecoder.decode(value.trim(), "UTF-8");
          sasParams.put(key, value);
        }
      }
    }
    catch (Exception e)
    {
      log.log(Level.CONFIG, "An error occured while parsing the SAS Token.", e);
    }

    return sasParams;
  }

  @Override
  protected void doDisconnect() throws Exception
  {
    try
    {
      // The finally block clears the renewal, cache and connection string even when
      // super.doDisconnect throws, so getBearerToken and getConnectionString give nothing from the
      // old session.
      super.doDisconnect();
      if (reconnectFuture != null)
      {
        reconnectFuture.cancel(true);
      }
    }
    finally
    {
      reconnectFuture = null;
      cachedConnectionInfo = Collections.emptyMap();
      connectionString = "";
    }
  }

  /**
   * Get the bearer token for the given connection id from the cached connection information.
   * If the token is about to expire and the connector is connected, a new token is retrieved.
   *
   * @return Bearer token, or an empty string if none is available
   */
  public String getBearerToken(String id)
  {
    // Same permission and same SecurityManager rule as getConnectionString.
    NiagaraBasicPermission getBearerTokenPermission =
        new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      sm.checkPermission(getBearerTokenPermission);
    }
    else
    {
      log.info("Security Manager is null; cloud bearer token permission check not engaged.");
    }

    String bearerToken = "";
    if (bearerToken != null && !bearerToken.isEmpty())
    {
      log.fine("Returning bearer token from cloudLinkAuthenticator");
      return bearerToken;
    }
    // The id is a ServerType key from systemConnections; an unknown id or an empty cache returns
    // an empty string.
    ConnectionInfo info = cachedConnectionInfo.get(id);
    if (info != null)
    {
      bearerToken = info.getPassword();

      // parse out expiration
      JSONObject claims = null;
      // A JWT is three base64url segments joined by dots; the claims are the middle one. A decode
      // or JSON failure leaves claims null and the cached token is returned unchecked.
      Matcher matcher = JWT_PATTERN.matcher(bearerToken);
      if (matcher.matches())
      {
        try
        {
          String claimsStr = new String(Base64.getUrlDecoder().decode(matcher.group(2)));
          claims = new JSONObject(claimsStr);
        }
        catch (Exception exception)
        {
          if (log.isLoggable(Level.FINE))
          {
            log.log(Level.FINE, exception.getMessage());
          }
        }
      }

      if ((claims != null) && claims.has("exp"))
      {
        if (log.isLoggable(Level.CONFIG))
        {
          log.config("Testing bearer token for refresh: " + id);
        }

        //The token is considered expiring once less than jwtExpirationClockSkew seconds
        //of its lifespan remain.
        BAbsTime expirationTime =
            BAbsTime.make((claims.getLong("exp") - jwtExpirationClockSkew) * 1000L);
        // Example: exp = E seconds with the default skew of 3600 gives an expiration time of (E −
        // 3600) × 1000 ms, so a token with 30 minutes left is already treated as expiring.
        BAbsTime now = BAbsTime.now();

        if (log.isLoggable(Level.CONFIG))
        {
          log.config("Bearer token calculated expiration time: " + expirationTime);
        }

        if (expirationTime.isBefore(now))
        {
          // Without a connection no refresh is tried; the expiring token is still returned.
          if (!getCloudConnector().isConnected())
          {
            log.warning("Could not refresh Cloud Bearer token - not connected: " + id);
          }
          else
          {
            if (log.isLoggable(Level.CONFIG))
            {
              log.config("Refreshing bearer token: " + id);
            }
            // Repeats the RPK exchange and connection lookup of registerDevice, but leaves the
            // connector ID and connection string unchanged.
            try
            {
              // re-authenticate and re-fetch connection information
              final String provisioningSrvToken =
                  rpkChallenge(getSystemId(), getSystemType(), getDeviceAuthenticationUrl());

              Map<String, ConnectionInfo> connectionInfo =
                  systemConnections(provisioningSrvToken, getRegistrationUrl());

              // If the fresh map has no entry for this id, the old token is returned while the
              // cache is still replaced by the fresh map.
              ConnectionInfo refreshedInfo = connectionInfo.get(id);
              if (refreshedInfo != null)
              {
                bearerToken = refreshedInfo.getPassword();
                if (log.isLoggable(Level.CONFIG))
                {
                  log.config("Refreshed bearer token: " + id);
                }
              }
              cachedConnectionInfo = connectionInfo;
            }
            catch (Exception err)
            {
              // Any refresh failure returns an empty string and leaves the cache untouched.
              bearerToken = "";
              log.log(Level.WARNING, "Could not refresh Cloud Bearer token: " + id, err);
            }
          }
        }
      }
    }
    return bearerToken;
  }

  /**
   * Send heartbeat message to Sentience Hub
   */
  protected void doPing()
  {
    BCloudConnector connector = getCloudConnector();
    try
    {
      JSONObject heartbeatPayload = new JSONObject();
      // The payload carries only the local time as an encoded BAbsTime.
      heartbeatPayload.put("SystemTime", BAbsTime.now().encodeToString());

      // The connector ID, which is the IoT Hub user name, serves as both SystemGuid and From.
      String systemGuid = connector.getId();

      Map<String, String> props = new HashMap<>();
      props.put("ObjectType", "HeartbeatRequest");
      props.put("ObjectVersion", "1");
      props.put("SystemGuid", systemGuid);
      props.put("From", systemGuid);
      // Each heartbeat gets a new random UUID as its event ID.
      props.put("EventId", UUID.randomUUID().toString());

      CompletableFuture<String> future = new CompletableFuture<>();
      sendMessage(heartbeatPayload.toString().getBytes(StandardCharsets.UTF_8), props, future);

      // Only logs if the future has not already failed by this point; the reply itself is handled
      // in onMessage.
      if (!future.isCompletedExceptionally() && log.isLoggable(Level.FINE))
      {
        log.fine("Heartbeat request sent");
      }
    }
    catch (Exception err)
    {
      log.log(Level.SEVERE, "Could not send Cloud Connector heartbeat message", err);
      // Failures are reported to the connector through pingFail with the exception text.
      connector.pingFail("SentienceConnectorImpl.doPing():" + err);
    }
  }

  public void onMessage(String messageId, byte[] payload, Map<String, String> props)
  {
    // Only heartbeat responses are handled; every other message is ignored here.
    if ("HeartbeatResponse".equals(props.get("objecttype")))
    {
      // The payload is read as UTF-8, as heartbeats are sent.
      JSONObject obj = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      try
      {
        // pingOk is called only after CloudTime decodes; an IOException from decoding is logged
        // and the ping is not acknowledged.
        BAbsTime cloudTime =
            (BAbsTime) BAbsTime.DEFAULT.decodeFromString(obj.getString("CloudTime"));
        if (log.isLoggable(Level.FINE))
        {
          log.fine("Heartbeat response received: " + cloudTime);
        }
        BCloudConnector connector = getCloudConnector();
        connector.pingOk();
      }
      catch (IOException err)
      {
        log.log(Level.SEVERE, "Could not decode Cloud Connector Heartbeat time", err);
      }
    }
  }

  // ------------------------------------------------------------------
  // Cloud ID Management properties & actions
  // ------------------------------------------------------------------

  /**
   * Clear local connectionInfo and any cached Sentience keys and local system ID
   */
  void resetConnectorInfo()
  {
    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Starting resetConnectorInfo");
    }

    // The cache, registration state and connector ID are cleared before the key entries are
    // touched.
    cachedConnectionInfo = Collections.emptyMap();
    setRegistrationState(BSystemRegistrationState.unregistered);
    getCloudConnector().setId("");

    myPublicKey = null;
    myPrivateKey = null;

    // Clear keys from keystore if they exist
    try
    {
      IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
      // Both entries are deleted under the current system ID before initConnectorInfo replaces it,
      // because getKeyStoreKeyName reads that ID; deleting later would target the new name.
      keyStore.deleteEntry(getKeyStoreKeyName() + "pub");
      keyStore.deleteEntry(getKeyStoreKeyName());

      // The system class comes from the cloud_id_systemClass environment variable, read in a
      // privileged block, and defaults to "N4".
      String systemClass = AccessController.doPrivileged((PrivilegedExceptionAction<String>) () ->
      {
        String s = System.getenv("cloud_id_systemClass");
        return s != null ? s : "N4";
      });
      // A new ID and ownership code are created, so initializeKeys finds no entry under the new
      // name and stores a new pair.
      initConnectorInfo(systemClass);
      initializeKeys();

      if (log.isLoggable(Level.CONFIG))
      {
        log.config("Completed resetConnectorInfo");
      }
    }
    catch (Exception e)
    {
      // Errors here are only logged; validation and the reconnect below still run.
      log.log(Level.WARNING, "Error clearing or setting Sentience keys from local keystore", e);
    }
    // Checks the new ID and sets the connector's config state before an asynchronous reconnect
    // uses the new identity.
    validateSystemInfo();

    // Reconnect now that we cleared out our connection info and potentially set new keys in keystore
    getCloudConnector().reconnectAsync();
  }

  /**
   * Initializes the system ID and system ownership code.
   *
   * @param systemClass Environment specific "type" or class of system
   *                    used to determine how the system ID is generated.
   *                    If the value of systemClass is null, the standard system ID is generated.
   * @throws IllegalArgumentException if the passed systemClass is not recognized as a valid value.
   */
  private void initConnectorInfo(String systemClass)
  {
    // Null or "N4" builds a station-based ID, "GUID" a random one; both make a 24-byte (48 hex
    // character) ownership code, and any other class throws.
    if (systemClass == null || "N4".equals(systemClass))
    {
      // Also when null is passed
      String safeStationName = getSafeStationName();

      setSystemId(generateSystemId(systemClass, safeStationName));
      setSystemOwnershipCode(makeSystemOwnershipCode(BSentienceConnectorImpl.ITERS_LEN * 12));
    }
    else if ("GUID".equals(systemClass))
    {
      setSystemId(generateGuidSystemId());
      setSystemOwnershipCode(makeSystemOwnershipCode(BSentienceConnectorImpl.ITERS_LEN * 12));
    }
    else
    {
      throw new IllegalArgumentException("Invalid systemClass for initializing Sentience Connector Impl: " + systemClass);
    }
  }
  /**
   * Generates a system Id according to the passed systemClass
   *
   * @param systemClass Environment specific "type" or class of system
   *                    used to determine how to generate the system ID.
   *                    If the value of systemClass is set to null, will just generate
   *                    a standard non-dev test system id.
   * @return system ID in the form of systemClass:stationname:hostId
   */
  private String generateSystemId(String systemClass, String stationName)
  {
    if (systemClass == null || "N4".equals(systemClass))
    {
      // Also when null is passed
      BSentienceDevTestComponent[] dtcs =
          (BSentienceDevTestComponent[]) getChildren(BSentienceDevTestComponent.class);
      // A dev test child overrides the ID format; otherwise the ID is "N4:<safe station
      // name>:<host id>", for example "N4:plant-a:HOST1".
      if (dtcs == null || dtcs.length < 1)
      {
        return "N4:" + stationName + ":" + Sys.getHostId(); // standard system ID
      }
      else
      {
        return dtcs[0].makeSystemId(stationName); // DTC override if present
      }
    }
    else if ("GUID".equals(systemClass))
    {
      return generateGuidSystemId();
    }
    else
    {
      throw new IllegalArgumentException("Invalid system class specified:" + systemClass);
    }
  }

  private static String generateGuidSystemId()
  {
    // Example result: "GUID:" followed by the 36-character text of a random UUID.
    return "GUID:" + UUID.randomUUID().toString();
  }
  private String getSafeStationNameFromSystemId()
  {
    // Gives the legacy key store name, the second colon-separated field, for example "plant-a"
    // from "N4:plant-a:HOST1"; an ID without a colon gives null, so no legacy lookup happens.
    String sysId = getSystemId();
    if (sysId.contains(":"))
    {
      if (((BSentienceDevTestComponent[]) getChildren(BSentienceDevTestComponent.class)).length < 1)
      {
        return sysId.split(":")[1]; // standard system ID
      }
      else
      {
        return BSentienceDevTestComponent.getSafeStationNameFromSystemId(sysId); // DTC override
      }
    }
    else
    {
      return null;
    }
  }

  private String getKeyStoreKeyName()
  {
    // Current key store entry name, "Cloud_" plus the system ID; resetConnectorInfo also uses it
    // with "pub" appended.
    return KEY_PREFIX + getSystemId();
  }

  private int maxSafeNameLen()
  {
    // The limit drops to 17 when the host ID contains "TITAN", or when a dev test child reports a
    // JACE 8000; otherwise it is 23.
    BSentienceDevTestComponent[] dtcs =
        (BSentienceDevTestComponent[]) getChildren(BSentienceDevTestComponent.class);
    if (dtcs == null || dtcs.length < 1)
    {
      return Sys.getHostId().contains("TITAN") ? 17 : MAX_SAFE_NAME_LEN;
    }
    else
    {
      return dtcs[0].isJace8000() ? 17 : MAX_SAFE_NAME_LEN;
    }
  }

  private static String getSystemClass(String systemId)
  {
    // The class is the text before the first colon: "GUID:abc" gives "GUID". An ID without a colon
    // throws, which validateSystemInfo turns into a config failure.
    if (systemId == null || !systemId.contains(":"))
    {
      throw new IllegalArgumentException("Cannot determine systemClass from systemId " + systemId);
    }
    return systemId.substring(0, systemId.indexOf(":"));
  }

  /**
   * Validates the format of the existing systemId against the system class
   * given by the "cloud_id_systemClass" environment variable (default "N4").
   * <p>
   * If no system ID has been set yet, a new one is generated. A mismatching
   * or unknown system class puts the cloud connector into a fatal configuration state.
   */
  private void validateSystemInfo()
  {
    try
    {
      String systemId = getSystemId();
      String systemClass = AccessController.doPrivileged((PrivilegedExceptionAction<String>) () ->
      {
        String s = System.getenv("cloud_id_systemClass");
        return s != null ? s : "N4";
      });

      // An empty ID means nothing has been set up yet, so a new identity is created for the
      // environment's class.
      if (systemId.isEmpty())
      {
        // system ID has not yet been set up
        initConnectorInfo(systemClass);
      }
      else
      {
        // system ID has already been set up, we will need to check the system
        // ID against the system class we are expecting
        String systemClassFromId = getSystemClass(systemId);
        // A class mismatch sets the connector config fatal and throws; the catch below then also
        // logs it and calls configFail.
        if (!systemClassFromId.equals(systemClass))
        {
          // the systemClass defined by the system Id is not what we expect for this system's platform type
          String message =
              String.format("System ID class %s does not match System ID environment type %s", systemClassFromId,
                  systemClass);
          getCloudConnector().configFatal(message);
          throw new IllegalStateException(message);
        }
        else
        {
          switch (systemClassFromId)
          {
            case "N4":
              validateStandardSystemInfo(systemId);
              break;
            case "GUID":
              validateGuidSystemId(systemId);
              break;
            default:
              String message = String.format("Invalid systemClass specified in systemId: %s", systemClassFromId);
              getCloudConnector().configFatal(message);
              throw new IllegalStateException(message);
          }
        }
      }

      // Reached only if no step above threw.
      getCloudConnector().configOk();
    }
    catch (Exception e)
    {
      log.log(Level.WARNING,
              String.format("Could not validate system id format: %s", getSystemId()),
              e);
      getCloudConnector().configFail(lex.getText("invalidSystemId"));
    }
  }

  private void validateStandardSystemInfo(String systemId)
  {
    // The host ID is the third field at HOSTID_INDEX: "N4:plant-a:HOST1" gives "HOST1". An ID with
    // fewer fields throws, which validateSystemInfo's catch handles.
    String hostIdFromSystemId = systemId.split(":")[HOSTID_INDEX];
    String hostIdFromPlatform = Sys.getHostId();
    if (!hostIdFromPlatform.equals(hostIdFromSystemId))
    {
      // There is a mismatch between the hostId specified in the system Id
      // and the hostId of this system.
      BSentienceDevTestComponent[] dtcs =
          (BSentienceDevTestComponent[]) getChildren(BSentienceDevTestComponent.class);
      // With a dev test child a host mismatch is expected and only logged; without one the whole
      // identity is reset, and the new ID carries the current host ID.
      if (dtcs != null && dtcs.length >= 1)
      {
        log.finest(
            "HostID mismatch between SystemID and platform; this is normal if you are using a DevTestComponent");
      }
      else
      {
        // no DTC and the stored host Id in the systemID doesn't match the host ID
        // of the actual system on which we are running
        resetConnectorInfo();
      }
    }
  }

  // GUID-based IDs are accepted without further checks.
  private static void validateGuidSystemId(String systemId) throws IllegalArgumentException
  {
    //Nothing to do.
    log.info("GUID-based systemId validated");
  }

  /**
   * Ensure that the authentication endpoint presents a certificate whose public key
   * matches the stored public key.
   *
   * @throws Exception Failure to obtain SSL socket or to verify the certificate
   */
  private void validateSentienceIdpCertificate() throws Exception
  {
    // With verification off the method does nothing.
    if (getCloudCertVerification())
    {
      if (hasMessageClient())
      {
        boolean validCert = false;
        final SocketFactory factory = SSLSocketFactory.getDefault();
        final String uri = getDeviceAuthenticationUrl().replaceFirst(REGEX, "");

        // The socket is opened only to read the peer certificates and is closed by
        // try-with-resources.
        try (SSLSocket socket = (SSLSocket) factory.createSocket(uri, PORT))
        {
          Certificate[] certificates = socket.getSession().getPeerCertificates();
          // Retrieve the agent holding the stored public key
          AgentInfo agent = getAgents().get("cloudConfig:CertObject");

          // Without the CertObject agent there is no stored key to compare, so the connector
          // disconnects, marks the certificate invalid and throws.
          if (agent == null)
          {
            log.severe("No agents found for cloudConfig:CertObject");
            disconnect();
            setCertIsValid(false);
            throw new SSLPeerUnverifiedException(lex.get("certError"));
          }
          //Extract the stored public key and compare it to the public keys
          //of the certificates presented by the peer.
          final BComponent bComponent = agent.getInstance().asComponent();
          // The stored key is the string result of the agent's extractPublicKey action; it is
          // compared with the Base64 of each peer certificate's encoded public key, and one match
          // anywhere in the chain is enough.
          BValue value = bComponent.invoke(bComponent.getAction("extractPublicKey"),null);
          String publicKey = value.toString();

          for (Certificate certificate: certificates)
          {
            if (Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()).equals(publicKey))
            {
              validCert = true;
              setCertIsValid(validCert);
              break;
            }
          }

        }
        // No match disconnects, marks the certificate invalid and throws
        // SSLPeerUnverifiedException, which stops doConnect before registerDevice.
        if (validCert == false)
        {
          disconnect();
          setCertIsValid(false);
          log.severe(lex.getText("certVerificationFailed"));
          throw new SSLPeerUnverifiedException(lex.get("certError"));

        }
      }
      else
      {
        // Without a message client, verification is switched off and the certificate marked valid,
        // so later connects skip the check.
        setCloudCertVerification(false);
        setCertIsValid(true);
        log.info("Cloud certificate validation is only needed when MessageClient is not null");
      }

    }
  }

  /**
   * @return The baja version of this system
   */
  @NiagaraRpc(permissions = "W", transports = @Transport(type = TransportType.box))
  public String getBajaVersion(Context cx)
  {
    // Exposed as an RPC over the box transport for callers holding W permission.
    return Sys.getBajaVersion().toString();
  }

  /**
   * Returns the station name with '_' replaced by '-'.
   * If the name is longer than the maximum safe length, it is shortened and
   * suffixed with the first number that is not already used as a key name in the keystore.
   *
   * @return Safe station name
   */
  String getSafeStationName()
  {
    // "offline" is used when not running as a station.
    String stationName = "offline";
    if (Sys.isStation())
    {
      stationName = Sys.getStation().getStationName();
    }
    // Underscores become hyphens, so "my_station" becomes "my-station", which is returned as is
    // when within the length limit.
    String safename = stationName.replace('_', '-');
    int maxSafeNameLen = maxSafeNameLen();
    if (safename.length() <= maxSafeNameLen)
    {
      return safename;
    }

    // Example: a 30-character name with limit 23 keeps its first 21 characters and tries suffixes
    // 1 to 99; the first candidate not already a key entry wins. Suffixes 1–9 give 22 characters
    // and 10–99 give 23.
    String nameStart = safename.substring(0, maxSafeNameLen - ITERS_LEN);
    for (int iterCnt = 1; iterCnt <= MAX_KEYCHECK_ITERS; iterCnt++)
    {
      String nameCandidate = nameStart + iterCnt;
      if (!isKey(nameCandidate))
      {
        return nameCandidate;
      }
    }
    log.severe(
        String.format("Could not find safe station name for generating System ID for station %s",
            stationName));
    // Fallback when every numbered candidate is taken: the plain name cut to the host limit.
    return safename.substring(0, maxSafeNameLen);
  }

  private static boolean isKey(String keyName)
  {
    try
    {
      IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
      return keyStore.isKeyEntry(keyName);
    }
    catch (Exception exception)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, exception.getMessage());
      }
      // Any key store error counts as the name being taken, so that candidate is skipped.
      return true;
    }
  }

  /**
   * Returns the system type set by the license. If the license has none, the default
   * system type of a dev test component is used, or an empty string.
   *
   * @return systemType from the license or the default
   */
  private String generateSystemType()
  {
    // The license feature's "systemType" wins; otherwise the first dev test child's default, or an
    // empty string when there is none.
    String defaultSystemType = "";

    final BSentienceDevTestComponent[] dtc =
        (BSentienceDevTestComponent[]) getChildren(BSentienceDevTestComponent.class);
    if (dtc.length >= 1)
    {
      defaultSystemType = dtc[0].getDefaultSystemType();
    }

    return getLicenseFeature().get("systemType", defaultSystemType);
  }

  private static String makeSystemOwnershipCode(int numBytes)
  {
    // numBytes random bytes, each written as two lowercase hex digits, so 24 bytes give 48
    // characters.
    byte[] b = new byte[numBytes];
    sRand.nextBytes(b);
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numBytes; i++)
    {
      sb.append(String.format("%02x", b[i]));
    }
    return sb.toString();
  }

  // ----------------------------------------------------------------
  // Key management
  // ----------------------------------------------------------------

  private void initializeKeys() throws Exception
  {
    // In FIPS mode the connector is set config fatal and no key is loaded, so systemPublicKey is
    // left as it was.
    if (SecurityInitializer.getInstance().isFips())
    {
      log.severe("Cannot initialize keys: Honeywell Sentience Cloud Connector is incompatible with FIPS");
      getCloudConnector().configFatal(lex.getText("fatal.fipsMode"));
    }
    else if (areLocalKeysInitialized())
    {
      retrieveLocalKeys();
    }
    else
    {
      HsmManager hsmManager = Nre.getHsmManager();
      if (hsmManager.hasHsmEngine())
      {
        retrieveHsmKeys();
      }
      else
      {
        retrieveLocalKeys();
      }
    }
  }

  private boolean areLocalKeysInitialized()
  {
    try
    {
      // Looks under the current "Cloud_<systemId>" name first, then under the legacy station-name
      // entry; any exception counts as no keys.
      log.config("Checking for existing locally initialized keys");
      String keyName = getKeyStoreKeyName();
      IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
      X509Certificate pubKeyCertByConnector = keyStore.getCertificate(keyName);
      // The private key is read with the same password retrieveLocalKeys uses when storing it.
      ECPrivateKey prvKeyByConnector = (ECPrivateKey) keyStore.getKey(keyName, "".toCharArray());
      if (prvKeyByConnector != null && pubKeyCertByConnector != null &&
          pubKeyCertByConnector.getPublicKey() != null)
      {
        log.fine(() -> String.format("Public/private keys by connector: public: %s; private: %s",
                                     safespy(pubKeyCertByConnector, "ok"), safespy(prvKeyByConnector, "ok")));
        return true;
      }

      // Keys may still be stored under the older station name based key name
      keyName = getSafeStationNameFromSystemId();
      if (keyName == null)
      {
        return false;
      }
      X509Certificate pubKeyCertByStation = keyStore.getCertificate(keyName);
      ECPrivateKey prvKeyByStation = (ECPrivateKey) keyStore.getKey(keyName, "".toCharArray());
      log.fine(() -> String.format("Public/private keys by safeStationName: public: %s; private: %s",
                                   safespy(pubKeyCertByStation, "ok"), safespy(prvKeyByStation, "ok")));
      return prvKeyByStation != null && pubKeyCertByStation != null &&
             pubKeyCertByStation.getPublicKey() != null;
    }
    catch (Exception ignored)
    {
      return false;
    }
  }

  private void retrieveHsmKeys() throws Exception
  {
    log.config("Retrieving keys from HSM");
    // The HSM store is loaded without stream or password; only the public key "public_0" is read
    // and published, while signWithHsmKeys later signs with "private_0".
    KeyStore keyStore = KeyStore.getInstance("NiagaraHsm");
    keyStore.load(null, null);
    PublicKey publicKey = (PublicKey) keyStore.getKey("public_0", null);
    setSystemPublicKey(Base64.getEncoder().encodeToString(publicKey.getEncoded()));
  }

  private void retrieveLocalKeys() throws Exception
  {
    log.config("Retrieving keys from local keystore");
    String keyName = getKeyStoreKeyName();
    IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
    X509Certificate myCert = keyStore.getCertificate(keyName);
    if (myCert != null)
    {
      myPublicKey = (ECPublicKey) myCert.getPublicKey();
    }
    // The certificate and private key are looked up separately; both must be present to skip the
    // fallbacks below.
    myPrivateKey = (ECPrivateKey) keyStore.getKey(keyName, "".toCharArray());

    if (myPublicKey == null || myPrivateKey == null)
    {
      // Keys found under the legacy station name are moved: the private key and chain are stored
      // under the new name, both legacy entries (name and name plus "pub") are deleted and the
      // store is saved.
      String oldKeyName = getSafeStationNameFromSystemId();
      if (oldKeyName != null)
      {
        X509Certificate oldCert = keyStore.getCertificate(oldKeyName);
        ECPublicKey oldPubKey = oldCert != null ? (ECPublicKey) oldCert.getPublicKey() : null;
        ECPrivateKey oldPrvKey = (ECPrivateKey) keyStore.getKey(oldKeyName, "".toCharArray());
        if (oldPrvKey != null && oldPubKey != null)
        {
          log.config("Found keys under deprecated key name; migrating to new key name");
          myPublicKey = oldPubKey;
          myPrivateKey = oldPrvKey;
          X509Certificate[] certChain = keyStore.getCertificateChain(oldKeyName);
          new KeyPair(myPublicKey, myPrivateKey);
          keyStore.setKeyEntry(keyName, myPrivateKey, "".toCharArray(), certChain);
          keyStore.deleteEntry(oldKeyName);
          keyStore.deleteEntry(oldKeyName + "pub");
          keyStore.save();
        }
      }

      if (myPublicKey == null || myPrivateKey == null)
      {
        // With no usable keys anywhere, a new pair with a self-signed chain is stored under the
        // current name and saved.
        log.config(() -> "Keys could not be retrieved from keystore; regenerating keypair...");
        KeyPair pair = generateLocalKeys();
        myPrivateKey = (ECPrivateKey) pair.getPrivate();
        myPublicKey = (ECPublicKey) pair.getPublic();
        keyStore.setKeyEntry(keyName, myPrivateKey, "".toCharArray(),
                             generateLocalCertChain(pair, getSystemId()));
        keyStore.save();
        if (log.isLoggable(Level.CONFIG))
        {
          log.config("Sentience Keys stored in keystore");
        }
      }
    }

    // Publishes the public key as Base64 of its standard encoded form.
    setSystemPublicKey(Base64.getEncoder().encodeToString(myPublicKey.getEncoded()));
  }

  private static KeyPair generateLocalKeys() throws Exception
  {
    // EC key on the P-256 curve from the platform crypto provider, seeded with sRand.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDSA", KEYGEN_PROVIDER);
    ECGenParameterSpec ecParameterSpec = new ECGenParameterSpec("P-256");
    keyGen.initialize(ecParameterSpec, sRand);
    return keyGen.generateKeyPair();
  }

  /**
   * Generates a self signed certificate chain for the key pair, valid for 20 years.
   */
  private static X509Certificate[] generateLocalCertChain(KeyPair keyPair, String systemId) throws Exception
  {
    // Validity runs from now until the same moment 20 calendar years later.
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 20);
    Date notAfter = cal.getTime();

    // Subject and issuer are the same name built from the system ID, with client-certificate key
    // purpose, as fits a self-signed certificate.
    IX509CertificateEntry entry = X509CertificateFactory.getInstance()
        .generateSelfSignedCert(keyPair,
                                "sentienceConnector",
                                String.format("CN=%s,O=Tridium,C=US", systemId),
                                String.format("CN=%s,O=Tridium,C=US", systemId),
                                notBefore,
                                notAfter,
                                IKeyPurpose.CLIENT_CERT,
                                null,
                                null);
    return entry.getCertificates();
  }

  // ----------------------------------------------------------------
  // MISC
  // ----------------------------------------------------------------

  /**
   * Used in spy to mask null indicator.
   * @param o Object to return safely
   * @param message Useful message to substitute for default non-null message.
   * @return If obj is null "null" returned. Otherwise if message is null, class name as string else the message.
   */
  private static String safespy(Object o,String message)
  {
    // Examples: null gives "null"; a key with message "ok" gives "ok"; a non-null object with a
    // null message gives its class name.
    return o == null ? "null" : message != null ? message : o.getClass().toString();
  }

  private static void spy(PublicKey pubk,SpyWriter out)
  {
    // Writes the Base64 encoded key, its algorithm name and its encoding format.
    out.prop("Public Key", Base64.getEncoder().encodeToString(pubk.getEncoded()));
    out.prop("Key algorithm",pubk.getAlgorithm());
    out.prop("Key format",pubk.getFormat());
  }


  // ------------------------------------------------------ Static fields

  private static final Lexicon lex = Lexicon.make("cloudSentienceConnector");
  // Static logger, so the static helpers such as parseSasToken and isKey can log.
  private static final Logger log = Logger.getLogger("cloud.connector.sentience");

  // Prefix of the current key store entry name, followed by the system ID.
  public static final String KEY_PREFIX = "Cloud_";

  private static SecureRandom sRand;
  static
  {
    try
    {
      // Uses the platform's strong SecureRandom and falls back to the default one when none is
      // available; it seeds key generation, client randoms and ownership codes.
      sRand = SecureRandom.getInstanceStrong();
    }
    catch (NoSuchAlgorithmException nsaEx)
    {
      sRand = new SecureRandom();
    }
  }

  // ------------------------------------------------------ Private fields

  // ------------- RPK Auth and identity key data management ------

  private long jwtExpirationClockSkew;

  // Set only by retrieveLocalKeys and used by signWithLocalKeys; resetConnectorInfo clears both
  // key fields.
  private ECPrivateKey myPrivateKey;
  private ECPublicKey myPublicKey;

  // Crypto provider taken from the security initializer, used only for generating local key pairs.
  private static final Provider KEYGEN_PROVIDER =
      SecurityInitializer.getInstance().getCryptoProvider().getProvider();

  // Pending renewal task; replaced on each scheduleRenewal and cancelled and cleared by
  // doDisconnect and stopped.
  private ScheduledFuture<?> reconnectFuture;
  // Volatile and only ever replaced by a new map, never changed in place, so spy, calculateRenewal
  // and getBearerToken each read one consistent map.
  private volatile Map<String, ConnectionInfo> cachedConnectionInfo = Collections.emptyMap();
  // Shared HTTP client for all three POSTs; its timeouts come from setTimeouts.
  private final HttpUtils httpUtils = StandardHttpUtils.make();
  // Built by registerDevice and reset by doDisconnect; read through getConnectionString.
  private String connectionString = "";

  // matches() requires the whole string to be three non-empty segments with no dots inside them.
  private static final Pattern JWT_PATTERN = Pattern.compile("([^.]+)\\.([^.]+)\\.([^.]+)");
  // Key is one or more word characters; the value runs up to the next '&' or the end of the
  // string.
  private static final Pattern SAS_PATTERN = Pattern.compile("(\\w+)=([^&]+)(?:&|$)");


  // ------------------------------------------------------ Constants
  // ----------------HOSTID/KEY VALIDATION CONSTANTS-------------------------------------------


  private static final int MAX_KEYCHECK_ITERS = 99;  // Maximum number of numbered station name candidates to check
  // Two characters are kept free for the numeric suffix in getSafeStationName; the value also sets
  // the 24-byte ownership code length.
  private static final int ITERS_LEN = 2;  // Number of digits for iterations
  private static final int MAX_SAFE_NAME_LEN = 23; // Maximum length of the safe station name

  // Position of the host ID in a colon-split "N4" system ID.
  private static final int HOSTID_INDEX = 2; //The index of the hostID in the systemId
  //------------------------------------------------------

  // ----------------HTTPS cert validation constants-------------------------------------------
  public static final String REGEX = "^(http[s]?://www\\.|http[s]?://|www\\.)";
  // HTTPS port used for the certificate probe in validateSentienceIdpCertificate.
  public static final int PORT = 443;
  //------------------------------------------------------

  // --------------- Misc ---------------------------------
  private static final DateTimeFormatter SAS_DATE_FORMATTER =
      DateTimeFormatter.ofPattern("dd-MMM-yy h:mm a z");
  // Initial signature; it stays empty when FIPS mode prevents signing.
  private static final byte[] EMPTY_BYTES = new byte[0];

  // Immutable holder for one system connection entry: user name, password (a SAS token or a JWT)
  // and path, the host used in the connection string.
  public static final class ConnectionInfo
  {
    public ConnectionInfo(String userName, String password, String path)
    {
      this.userName = userName;
      this.password = password;
      this.path = path;
    }

    public String getUserName()
    {
      return userName;
    }

    public String getPassword()
    {
      return password;
    }

    public String getPath() { return path; }

    private final String userName;
    private final String password;
    private final String path;
  }

  // -----------------------------------------
  // SPY
  // -----------------------------------------

  @Override
  public void spy(SpyWriter out) throws Exception
  {
    //Useful data
    out.startProps("Sentience Connector");

    // Lists the JWT skew, the pending renewal and the number of cached connections, then each
    // connection's token details.
    out.prop("jwtExpirationClockSkew", jwtExpirationClockSkew);
    out.prop("reconnectFuture", reconnectFuture);

    // The volatile field is read once so the size and the loop below use the same map.
    Map<String, ConnectionInfo> connectionInfo = cachedConnectionInfo;

    out.prop("Connection Information Size", connectionInfo.size());
    out.endProps();

    for (Map.Entry<String, ConnectionInfo> entry : connectionInfo.entrySet())
    {
      out.startProps("Connection Information: " + entry.getKey());

      String password = entry.getValue().getPassword();
      // SAS tokens are listed parameter by parameter with "se" shown as a formatted date plus the
      // raw epoch seconds; every other password is read as a JWT by BearerTokenInfo.
      if (isSasToken(password))
      {
        Map<String, String> sasParams = parseSasToken(password); // SAS Token access keys
        Set<String> sasKeys = sasParams.keySet();
        for (String sasKey : sasKeys)
        {
          String sasValue = sasParams.get(sasKey);
          if (sasKey.equals("se"))
          {
            try
            {
              long epochSec = Long.parseLong(sasValue);
              ZonedDateTime expDateTime =
                  ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSec),
                      ZoneId.systemDefault());
              sasValue = expDateTime.format(SAS_DATE_FORMATTER) + "  (" + sasValue + ')';
            }
            catch (Exception e)
            {
              log.log(Level.CONFIG,
                      "An error occurred while formatting the SAS token expiration date: ",
                      e);
            }
          }
          out.prop(sasKey, sasValue);
        }
      }
      else // JWT Token
      {
        BearerTokenInfo tokenInfo = new BearerTokenInfo(password);
        out.prop("algorithm", tokenInfo.getAlgorithm());
        out.prop("systemId", tokenInfo.getSystemId());
        out.prop("systemType", tokenInfo.getSystemType());
        out.prop("issuer", tokenInfo.getIssuer());
        out.prop("audience", tokenInfo.getAudience());
        out.prop("notBefore", tokenInfo.getNotBefore());
        out.prop("expirationTime", tokenInfo.getExpirationTime());
      }
      out.endProps();
    }

    out.startProps("Encryption Information");
    // Shows only whether the random generator and private key exist, plus the public key details.
    final SecureRandom sr = sRand;
    out.prop("SecureRandom",safespy(sr,"SecureRandom"));
    if (sr != null)
      out.prop("SR algorithm",sr.getAlgorithm());
    final ECPublicKey publicKey = myPublicKey;
    if (publicKey != null)
    {
      spy(publicKey,out);
    }
    out.prop("Private Key",safespy(myPrivateKey,"Generated"));
    out.endProps();
    super.spy(out);
  }


  // -----------------------------------------
  //  Honeywell Sentience Registration Helpers
  // -----------------------------------------

  private static String getChallengeParameterString(RpkChallengeParameters challengeParameters)
  {
    // Request body of the form {"SystemId":…,"SystemType":…}.
    StringWriter sw = new StringWriter();
    JSONWriter jw = new JSONWriter(sw);
    jw.object()
      .key("SystemId").value(challengeParameters.getSystemId())
      .key("SystemType").value(challengeParameters.getSystemType())
      .endObject();
    return sw.toString();
  }

  private static String getRpkChallengeResponseParameterString(RpkChallengeResponseParameters responseParameters)
  {
    StringWriter sw = new StringWriter();
    JSONWriter jw = new JSONWriter(sw);
    // The response body adds the client random and the signature, both Base64 encoded, to the same
    // two fields.
    jw.object()
      .key("SystemId").value(responseParameters.getSystemId())
      .key("SystemType").value(responseParameters.getSystemType())
      .key("ClientRandom").value(Base64.getEncoder().encodeToString(responseParameters.getClientRandom()))
      .key("ClientRandomSignature")
      .value(Base64.getEncoder().encodeToString(responseParameters.getClientRandomSignature()))
      .endObject();
    return sw.toString();
  }

  /**
   * Signs the 32 byte server challenge followed by 8 random client bytes.
   */
  private RpkChallengeResponseParameters generateRpkChallengeResponse(String challengeString,
                                                                      String systemId,
                                                                      String systemType)
      throws Exception
  {
    // The challenge must decode to exactly 32 bytes, for example 44 Base64 characters ending in
    // one pad; otherwise authentication fails.
    byte[] challenge = Base64.getDecoder().decode(challengeString);
    if (challenge == null || challenge.length != 32)
    {
      throw new SystemAuthenticationException("Server challenge is null or incorrect length");
    }

    byte[] clientRnd = new byte[8];
    sRand.nextBytes(clientRnd);

    // Bytes 0–31 hold the challenge and 32–39 the client random; the random is sent back too, so
    // the signature covers all 40 bytes.
    byte[] buffer = new byte[40];
    System.arraycopy(challenge, 0, buffer, 0, 32);
    System.arraycopy(clientRnd, 0, buffer, 32, 8);

    byte[] signature = signChallengeResponse(buffer);
    return new RpkChallengeResponseParameters(systemId, systemType, clientRnd, signature);
  }

  private byte[] signChallengeResponse(byte[] saltedChallenge) throws Exception
  {
    byte[] signature = EMPTY_BYTES;
    // The key source is chosen in the same order as initializeKeys, so the signing key matches the
    // published systemPublicKey.
    if (SecurityInitializer.getInstance().isFips())
    {
      log.severe("Cannot authenticate to Honeywell Sentience: Honeywell Sentience Cloud Connector is incompatible with FIPS");
      getCloudConnector().configFatal(lex.getText("fatal.fipsMode"));
    }
    else if (areLocalKeysInitialized())
    {
      signature = signWithLocalKeys(saltedChallenge);
    }
    else
    {
      HsmManager hsmManager = Nre.getHsmManager();
      if (hsmManager.hasHsmEngine())
      {
        signature = signWithHsmKeys(saltedChallenge);
      }
      else
      {
        signature = signWithLocalKeys(saltedChallenge);
      }
    }

    // An empty signature is only logged; the caller still sends the response.
    if (signature.length == 0)
    {
      log.warning("RPK Signature generation failed: signature is empty!");
    }
    return signature;
  }

  private static byte[] signWithHsmKeys(byte[] saltedChallenge) throws Exception
  {
    log.config("Authenticating using HSM keys");
    try
    {
      // Signs inside a privileged block with the HSM's "private_0" key; a
      // PrivilegedActionException is unwrapped so the original exception reaches the caller.
      return AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>) () ->
      {
        KeyStore keyStore = KeyStore.getInstance("NiagaraHsm");
        keyStore.load(null, null);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("private_0", null);
        Signature signer = Signature.getInstance("SHA256WITHECDSA.NiagaraHsm");
        signer.initSign(privateKey);
        signer.update(saltedChallenge);
        return signer.sign();
      });
    }
    catch (PrivilegedActionException e)
    {
      throw e.getException();
    }
  }

  private byte[] signWithLocalKeys(byte[] saltedChallenge) throws Exception
  {
    log.config("Authenticating using software keys");
    // Signs with the software private key loaded by retrieveLocalKeys.
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(myPrivateKey);
    signer.update(saltedChallenge);
    return signer.sign();
  }

  /**
   * Authenticates the system with the RPK challenge/response exchange.
   *
   * @return Identity JWT
   */
  private String rpkChallenge(String systemId, String systemType, String authenticationUrl) throws Exception
  {
    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Starting RPK Challenge");
    }
    long t0 = Clock.ticks();

    // Two POSTs: the first sends system ID and type and returns a ChallengeString, the second
    // sends the signed response and returns the IdentityJwt. registerDevice checks
    // HttpStatusException thrown from here for a 404.
    RpkChallengeParameters challengeRequestParams = new RpkChallengeParameters(systemId, systemType);
    String challParamStr = getChallengeParameterString(challengeRequestParams);
    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Sending RPK Challenge request to URI %s: %s",
                               authenticationUrl + "/api/authentication/rpkchallenge", challParamStr));
    }
    // The request body is written from the JSON string and the reply is parsed into a JSON object.
    JSONObject rpkChallenge = (JSONObject) httpUtils.post(authenticationUrl + "/api/authentication/rpkchallenge",
        "application/json; charset=utf-8",
        Collections.emptyMap(),
        -1L,
        Optional.of(HttpUtils.fromStringToOutputStreamFunc(challParamStr)),
        Optional.of((Function<InputStream, JSONObject>) HttpUtils::fromInputStreamToJsonObject),
        Optional.empty());

    String challengeString = rpkChallenge.getString("ChallengeString");
    RpkChallengeResponseParameters responseParams =
        generateRpkChallengeResponse(challengeString, systemId, systemType);
    String rpkChallRespStr = getRpkChallengeResponseParameterString(responseParams);
    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Sending RPK Challenge Response to URI %s: %s",
                               authenticationUrl + "/api/authentication/rpkchallengeresponse", rpkChallRespStr));
    }
    JSONObject jwtObject = (JSONObject) httpUtils.post(authenticationUrl + "/api/authentication/rpkchallengeresponse",
        "application/json; charset=utf-8",
        Collections.emptyMap(),
        -1L,
        Optional.of(HttpUtils.fromStringToOutputStreamFunc(rpkChallRespStr)),
        Optional.of((Function<InputStream, JSONObject>) HttpUtils::fromInputStreamToJsonObject),
        Optional.empty());

    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Completed RPK Challenge - %s ms", Clock.ticks() - t0));
    }
    return jwtObject.getString("IdentityJwt");
  }

  /**
   * Retrieves the system connection information, keyed by server type.
   */
  private Map<String, ConnectionInfo> systemConnections(String bearerToken, String registrationUrl)
      throws IOException, HttpStatusException
  {
    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Starting System Connections");
    }
    long t0 = Clock.ticks();

    // Authenticates with the identity JWT as bearer, sends no body and expects a JSON array of
    // connection entries.
    JSONArray connections = (JSONArray) httpUtils.post(registrationUrl + "/api/system/connections",
        "application/json; charset=utf-8",
        HttpUtils.makeAuthHeaderMap(bearerToken),
        -1L,
        Optional.empty(),
        Optional.of((Function<InputStream, JSONArray>) HttpUtils::fromInputStreamToJsonArray),
        Optional.empty());

    Map<String, ConnectionInfo> map = new HashMap<>(connections.length());
    for (int i = 0; i < connections.length(); i++)
    {
      JSONObject info = connections.getJSONObject(i);
      // Entries missing any of the four fields are skipped; a repeated ServerType overwrites the
      // earlier entry in the map.
      if (info.has("ServerType") && info.has("UserName") && info.has("Password") && info.has("Path"))
      {
        map.put(info.getString("ServerType"),
                new ConnectionInfo(info.getString("UserName"),
                                   info.getString("Password"),
                                   info.getString("Path")));
      }
    }

    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Completed System Connections: %s ms", Clock.ticks() - t0));
    }
    return map;
  }

}
