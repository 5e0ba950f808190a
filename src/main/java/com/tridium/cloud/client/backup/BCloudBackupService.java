/*
 * Runs the station's cloud backup service: it starts backup and delete jobs, reads backup lists
 * and retention limits from the cloud over HTTP, and turns its own health into fault and normal
 * alarms. A backup is started by the backup action, which a randomized time trigger fires through
 * a link added in serviceStarted, or by the box RPC runBackup. Both paths end in runBackup, which
 * allows one running backup job at a time. The read RPCs call checkHealth first, then send
 * bearer-token requests to backupUrl using the connector id. Each outcome sets configOk or
 * configFail. updateStatus and doAckAlarm share the alarmSupport, inAlarm and alarmBits fields.
 * The hidden shareMode slot is set from the license when the component starts.
 */
package com.tridium.cloud.client.backup;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.util.HttpStatusException;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.cloud.util.StandardHttpUtils;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxSession;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.backup.BBackupService;
import javax.baja.data.BIDataValue;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

@NiagaraType
/**
 * The BCloudBackupService supports creating, listing, deleting, and downloading
 * cloud backups of the station.
 */
@NiagaraProperties(
    {
        // The timeTrigger fires the backup action through the link made in serviceStarted.
        // blockSize is limited to 1 through 4 and defaults to 4. shareMode begins with the single
        // tag default and is replaced from the license in setShareModeFromLicense.
        @NiagaraProperty(
            name = "timeTrigger",
            type = "cloudBackup:RandomizedTimeTrigger",
            defaultValue = "new BRandomizedTimeTrigger()"
        ),
        @NiagaraProperty(
            name = "backupUrl",
            type = "baja:String", defaultValue = "BString.DEFAULT",
            flags = Flags.READONLY
        ),
        @NiagaraProperty(
            name = "ncpTokenId",
            type = "baja:String", defaultValue = "BString.make(\"ncbackupservice\")",
            flags = Flags.READONLY
        ),
        @NiagaraProperty(
            name = "alarmSourceInfo",
            type = "alarm:AlarmSourceInfo",
            defaultValue = "initAlarmSourceInfo()"
        ),
        @NiagaraProperty(
            name = "blockSize",
            type = "baja:Integer",
            defaultValue = "BInteger.make(4)",
            facets = {
                @Facet(name = "BFacets.MIN", value = "BInteger.make(1)"),
                @Facet(name = "BFacets.MAX", value = "BInteger.make(4)")
            }
        ),
        @NiagaraProperty(
            name = "shareMode",
            type = "baja:Enum",
            defaultValue = "BDynamicEnum.make(SHARE_MODE_DEFAULT_ORDINAL,BEnumRange.make(new String[] {SHARE_MODE_DEFAULT_TAG}))",
            flags = Flags.HIDDEN | Flags.READONLY
        )
    }
)
@NiagaraActions(
    {
        // backup takes a create info and returns the ord built from the job string that runBackup
        // returns. ackAlarm is hidden and routes alarm acknowledgements to doAckAlarm.
        @NiagaraAction(
            name = "backup",
            parameterType = "BCloudBackupCreateInfo",
            defaultValue = "BCloudBackupCreateInfo.DEFAULT",
            returnType = "baja:Ord",
            flags = Flags.SUMMARY
        ),
        @NiagaraAction(
            name = "ackAlarm",
            parameterType = "alarm:AlarmRecord",
            defaultValue = "new BAlarmRecord()",
            returnType = "baja:Boolean",
            flags = Flags.HIDDEN | Flags.READONLY
        )
    }
)
public final class BCloudBackupService
       extends BBackupService
       implements BIAlarmSource
{
  /**
   * Slot for the <code>timeTrigger</code> property.
   * @see #getTimeTrigger
   * @see #setTimeTrigger
   */
  public static final Property timeTrigger = newProperty(0, new BRandomizedTimeTrigger(), null);

  /**
   * Get the <code>timeTrigger</code> property.
   * @see #timeTrigger
   */
  public BRandomizedTimeTrigger getTimeTrigger() { return (BRandomizedTimeTrigger)get(timeTrigger); }
  
  /**
   * Set the <code>timeTrigger</code> property.
   * @see #timeTrigger
   */
  public void setTimeTrigger(BRandomizedTimeTrigger v) { set(timeTrigger, v, null); }

  /**
   * Slot for the <code>backupUrl</code> property.
   * @see #getBackupUrl
   * @see #setBackupUrl
   */
  public static final Property backupUrl = newProperty(Flags.READONLY, BString.DEFAULT, null);

  /**
   * Get the <code>backupUrl</code> property.
   * @see #backupUrl
   */
  public String getBackupUrl() { return getString(backupUrl); }
  
  /**
   * Set the <code>backupUrl</code> property.
   * @see #backupUrl
   */
  public void setBackupUrl(String v) { setString(backupUrl, v, null); }
  
  /**
   * Slot for the <code>ncpTokenId</code> property.
   * The {@link BIBearerTokenProvider#getBearerToken(String)} ID value to use
   * for bearer token calls
   * @see #getNcpTokenId
   * @see #setNcpTokenId
   */
  public static final Property ncpTokenId = newProperty(Flags.READONLY, BString.make("ncbackupservice"), null);

  /**
   * Get the <code>ncpTokenId</code> property.
   * The {@link BIBearerTokenProvider#getBearerToken(String)} ID value to use
   * for bearer token calls
   * @see #ncpTokenId
   */
  public String getNcpTokenId() { return getString(ncpTokenId); }

  /**
   * Set the <code>ncpTokenId</code> property.
   * The {@link BIBearerTokenProvider#getBearerToken(String)} ID value to use
   * for bearer token calls
   * @see #ncpTokenId
   */
  public void setNcpTokenId(String v) { setString(ncpTokenId, v, null); }

  /**
   * Slot for the <code>alarmSourceInfo</code> property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * Get the <code>alarmSourceInfo</code> property.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the <code>alarmSourceInfo</code> property.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  /**
   * Slot for the <code>blockSize</code> property.
   * @see #getBlockSize
   * @see #setBlockSize
   */
  public static final Property blockSize = newProperty(0, BInteger.make(4).getInt(), BFacets.make(BFacets.make(BFacets.MIN, BInteger.make(1)), BFacets.make(BFacets.MAX, BInteger.make(4))));

  /**
   * Get the <code>blockSize</code> property.
   * @see #blockSize
   */
  public int getBlockSize() { return getInt(blockSize); }

  /**
   * Set the <code>blockSize</code> property.
   * @see #blockSize
   */
  public void setBlockSize(int v) { setInt(blockSize, v, null); }

  /**
   * Slot for the <code>shareMode</code> property.
   * @see #getShareMode
   * @see #setShareMode
   */
  public static final Property shareMode = newProperty(Flags.HIDDEN | Flags.READONLY, BDynamicEnum.make(0, BEnumRange.make(new String[] {"default"})), null);

  /**
   * Get the <code>shareMode</code> property.
   * @see #shareMode
   */
  public BEnum getShareMode() { return (BEnum)get(shareMode); }

  /**
   * Set the <code>shareMode</code> property.
   * @see #shareMode
   */
  public void setShareMode(BEnum v) { set(shareMode, v, null); }

  /**
   * Slot for the <code>backup</code> action.
   * Asynchronously create a Cloud backup.
   * @see #backup(BCloudBackupCreateInfo parameter)
   */
  public static final Action backup = newAction(Flags.SUMMARY, BCloudBackupCreateInfo.DEFAULT, null);

  /**
   * Invoke the <code>backup</code> action.
   * Asynchronously create a Cloud backup.
   * @see #backup
   */
  public BOrd backup(BCloudBackupCreateInfo parameter) { return (BOrd)invoke(backup, parameter, null); }

  /**
   * Slot for the <code>ackAlarm</code> action.
   * Acknowledges an Alarm Record.
   * @see #ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(Flags.HIDDEN | Flags.READONLY, new BAlarmRecord(), null);

  /**
   * Invoke the <code>ackAlarm</code> action.
   * Acknowledges an Alarm Record.
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudBackupService.class);
  
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public static final String jsonMimeType = "application/json; charset=UTF-8";
  public static final String binaryDataMimeType = "application/octet-stream";

  // Used as the remote address recorded for backups that runBackup treats as scheduled.
  public static final String LOCALHOST_IP_ADDRESS = "127.0.0.1";
  
  // Map keys that the RPC form of runBackup copies into a BCloudBackupCreateInfo; any other keys
  // are ignored.
  public static final String BACKUP_NOTES_KEY = "backupNotes";
  public static final String RETENTION_POLICY_KEY = "retentionPolicy";
  // Retention policy given to the default create info that doBackup builds when its argument is
  // null.
  public static final String AUTOMATIC_TRIGGER_RETENTION = "automatic";

  // Serves both as the license feature attribute read at start and as the slot name used to look
  // up the shareMode default when reverting.
  private static final String SHARE_MODE_ATTR = "shareMode";

  // Static because the alarmSourceInfo slot default calls it while the class is initialized. The
  // offnormal text is used for backup-failure alerts and the fault text for connection faults.
  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo info = new BAlarmSourceInfo();
    info.setToOffnormalText(BFormat.make("%lexicon(cloudBackup:backupFailed)%"));
    info.setToFaultText(BFormat.make("%lexicon(cloudBackup:unableToConnectToCloud)%"));

    return info;
  }

  @Override
  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();

    // alarmSupport is created before anything else can raise an alarm. Until it exists,
    // updateStatus leaves the alarm bits alone, and doAckAlarm and backupFailed do nothing.
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());

    // Hook up trigger to backup action
    BRandomizedTimeTrigger timeTrigger = getTimeTrigger();
    // The link is given a fixed name so that serviceStopped can find it and remove it. Each firing
    // of the trigger invokes the backup action.
    linkTo("triggerLink", timeTrigger, BRandomizedTimeTrigger.fireTrigger, backup);
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();

    // Removing the named link on stop lets the next serviceStarted add it again under the same
    // name.
    Property triggerLink = getProperty("triggerLink");
    if (triggerLink != null)
    {
      remove(triggerLink);
    }
  }

  @Override
  public Type[] getServiceTypes()
  {
    // The service is listed under its own type and under the generic backup service type, so a
    // lookup by either type returns this instance.
    return new Type[] {TYPE, BBackupService.TYPE};
  }

  @Override
  public Feature getLicenseFeature()
  {
    // The license feature that fwStarted reads to get the shareMode attribute.
    return Sys.getLicenseManager().getFeature("tridium", "cloudBackupService");
  }

  @Override
  public void started() throws Exception{
    super.started();
    // This runs the steady-state checks directly when the service starts after the station is
    // already at steady state.
    if (Sys.atSteadyState())
    {
      atSteadyState();
    }
  }

  // Sets a config failure when the cloud connector is missing or not connected. Otherwise it hands
  // checkHealth to the connector's executor. An exception raised by checkHealth on that thread
  // does not reach this method, because ping has already recorded the config failure. Any
  // exception during the connector lookup becomes the unableToConnectToCloud failure.
  @Override
  public void atSteadyState() throws Exception {
    super.atSteadyState();
    try
    {
      Optional<BCloudConnector> connectorSrv = BIBearerTokenProvider.getCloudConnector();
      if (!connectorSrv.isPresent())
      {
        configFail(lex.getText("connectorNotAvailable"));
      }
      else if (!connectorSrv.get().isConnected())
      {
        configFail(lex.getText("notConnected"));
      }
      else
      {
        // Run the health check on the connector's executor so we don't block 'atSteadyState'
        connectorSrv.get().getExecutor().execute(this::checkHealth);
      }
    }
    catch(Exception e)
    {
      configFail(lex.getText("unableToConnectToCloud"));
    }
  }

  // The RPC methods go through this lookup of the registered service instead of using this, so
  // they act on the running instance.
  public static BCloudBackupService getBackupService()
  {
    return (BCloudBackupService) Sys.getService(TYPE);
  }
  
  // The remote address comes from the remoteAddr facet if one is present. If it is empty, the Fox
  // session named by the foxSessionId facet supplies the address; otherwise it stays as the empty
  // string. The address is kept on a new context because the job runs later on another thread. A
  // null args value gets scheduled-backup notes and the automatic retention policy.
  public BOrd doBackup(BCloudBackupCreateInfo args, Context cx)
    throws IOException
  {
    String remoteAddr = "";
    if (cx != null)
    {
      remoteAddr = Objects.toString(cx.getFacet("remoteAddr"), "");
    }
    
    // Try to determine remote address from Fox session if possible
    if (remoteAddr.isEmpty() && cx != null && cx.getFacets() != null)
    {
      BString sessionId = (BString) cx.getFacets().get("foxSessionId");
      if (sessionId != null) 
      {
        FoxSession session = Fox.getSession(sessionId.getString());
        if (session != null)
        {          
          remoteAddr = Objects.toString(session.getRemoteHost(), "");
        }
      }
    }
    // Create a new context with remote address facet, so we can retrieve the
    // remote address when the backup job is evaluated in another thread.
    BasicContext context = new BasicContext(cx, BFacets.make("remoteAddr", BString.make(remoteAddr)));
    // Create default backup create info
    if (args == null)
    {
      args = new BCloudBackupCreateInfo(lex.getText("backupNotes.scheduled"), AUTOMATIC_TRIGGER_RETENTION);
    }

    return BOrd.make(runBackup(args, context));
  }
  
  // Needs write permission and is exposed only over the box transport. A map with neither key
  // gives the default values of a new BCloudBackupCreateInfo.
  @NiagaraRpc(
    permissions = "W",
    transports = @Transport(type = TransportType.box))
  public String runBackup(Map<String, String> args, Context cx)
    throws IOException
  {
    BCloudBackupCreateInfo createInfo = new BCloudBackupCreateInfo();
    if (args.containsKey(BACKUP_NOTES_KEY)) {
      createInfo.setBackupNotes(args.get(BACKUP_NOTES_KEY));
    }
    if (args.containsKey(RETENTION_POLICY_KEY)) {
      createInfo.setRetentionPolicy(args.get(RETENTION_POLICY_KEY));
    }
    return runBackup(createInfo, cx);
  }

  public String runBackup(BCloudBackupCreateInfo createInfo, Context cx)
    throws IOException
  {
    // The caller's address and user name are recorded on the backup job.
    String remoteAddr = Objects.toString(cx.getFacet("remoteAddr"), "");
    BUser user = BUser.getCurrentAuthenticatedUser();
    String userName = user != null ? user.getUsername() : "";

    // If this was triggered by the scheduler, use automatic trigger remote addr and username
    if (isTriggeredBySchedule(cx)) {
      userName = lex.getText("automaticTrigger");
      remoteAddr = LOCALHOST_IP_ADDRESS;
    }

    // Allows only one backup at a time. In that case the literal text null is returned, and
    // doBackup turns it into an ord.
    if (BCloudCreateBackupJob.isBackupRunning()) {
      // a backup job is already running, don't start a new one
      return "null";
    } else {
      // Returns the string form of the ord that submit gives back for the new job.
      return new BCloudCreateBackupJob(remoteAddr, userName, 
          createInfo.getBackupNotes(), createInfo.getRetentionPolicy()).submit(cx).toString();
    }
  }

  // A null context or a context with no user means no interactive caller, so the request counts as
  // coming from the schedule.
  private static boolean isTriggeredBySchedule(Context cx) {
    return cx == null || cx.getUser() == null;
  }
  
  @NiagaraRpc(
      permissions = "W",
      transports = @Transport(type = TransportType.box))
  public JSONArray listBackups(Context cx)
      throws Exception
  {
      // checkHealth runs first and throws a runtime exception if the service is disabled, fatally
      // faulted or cannot ping the cloud, so no list request is sent.
      BCloudBackupService backupSrv = getBackupService();
      backupSrv.checkHealth();
      
      try
      {
        Optional<BCloudConnector> connectorSrv = BIBearerTokenProvider.getCloudConnector();
        if (!connectorSrv.isPresent())
        {
          throw new LocalizableException(getType().getModule().getModuleName(),
                                         "connectorNotAvailable");
        }

        String listBackupsUri = String.format("%s/api/v1/systems/%s/backups",
                                              backupSrv.getBackupUrl(),
                                              URLEncoder.encode(connectorSrv.get().getId(), "UTF-8"));

        // A GET with the bearer token in the auth header, whose response body is parsed into a
        // JSONArray. A successful call clears any earlier config failure.
        JSONArray backupList = (JSONArray)httpUtils.get(listBackupsUri, 
                                                        HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()), 
                                                        Optional.of(HttpUtils::fromInputStreamToJsonArray), 
                                                        Optional.empty());
        configOk();
        return backupList;
      }
      catch(HttpStatusException hse)
      {
        // A 403 reply is treated as an unregistered connector and reported with its own lexicon
        // key. Every other HTTP status is reported as unableToConnectToCloud.
        if (hse.getStatusCode() == 403)
        {
          log.log(Level.WARNING, "Unable to list backups: Cloud Connector is unregistered", hse);
  
          configFail(lex.getText("connectorNotRegistered"));
          throw new LocalizableException(getType().getModule().getModuleName(), "connectorNotRegistered");
        }
        else
        {
          log.log(Level.WARNING, "Unable to list backups: NC Backup Service returned HTTP Error Code " + hse.getStatusCode(), hse);
  
          configFail(lex.getText("unableToConnectToCloud"));
          throw new LocalizableException(getType().getModule().getModuleName(), "unableToConnectToCloud");
        }
      }
      catch(Exception e)
      {
        log.log(Level.WARNING, "Unable to list backups", e);

        configFail(lex.getText("unableToConnectToCloud"));
        throw new LocalizableException(getType().getModule().getModuleName(), "unableToConnectToCloud");
      }
  }
  
  @NiagaraRpc(
      permissions = "W",
      transports = @Transport(type = TransportType.box))
  public JSONObject getPolicy(Context cx)
      throws Exception
    {
        // Follows the same health check, URL building and error mapping as listBackups, but calls
        // the backuplimits endpoint and parses a JSONObject.
        BCloudBackupService backupSrv = getBackupService();
        backupSrv.checkHealth();
        
        try
        {
          Optional<BCloudConnector> connectorSrv = BIBearerTokenProvider.getCloudConnector();
          if (!connectorSrv.isPresent())
          {
            throw new LocalizableException(getType().getModule().getModuleName(),
                                           "connectorNotAvailable");
          }

          String getPolicyUri = String.format("%s/api/v1/systems/%s/backuplimits",
                                                backupSrv.getBackupUrl(),
                                                URLEncoder.encode(connectorSrv.get().getId(), "UTF-8"));

          JSONObject policy = (JSONObject)httpUtils.get(getPolicyUri, 
                                                      HttpUtils.makeAuthHeaderMap(backupSrv.getBearerToken()), 
                                                      Optional.of(HttpUtils::fromInputStreamToJsonObject), 
                                                      Optional.empty());
          configOk();
          return policy;
        }
        catch(HttpStatusException hse)
        {
          // 404 Not found means there was no specific policy for this system
          if (hse.getStatusCode() == 404)
          {
            configOk();
            
            JSONObject obj = new JSONObject();
            obj.put("status","notFound");
            
            return obj;
          }
          else if (hse.getStatusCode() == 403)
          {
            log.log(Level.WARNING, "Unable to get backup policy", hse);
    
            configFail(lex.getText("connectorNotRegistered"));
            throw new LocalizableException(getType().getModule().getModuleName(), "connectorNotRegistered");
          }
          else
          {
            log.log(Level.WARNING, "Unable to get backup policy", hse);
    
            configFail(lex.getText("unableToConnectToCloud"));
            throw new LocalizableException(getType().getModule().getModuleName(), "unableToConnectToCloud");
          }
        }
        catch(Exception e)
        {
          log.log(Level.WARNING, "Unable to get backup policy", e);

          configFail(lex.getText("unableToConnectToCloud"));
          throw new LocalizableException(getType().getModule().getModuleName(), "unableToConnectToCloud");
        }
    }

  // The deletion runs asynchronously in a BCloudDeleteBackupJob. The caller only gets the string
  // form of the job's ord.
  @NiagaraRpc(
    permissions = "W",
    transports = @Transport(type = TransportType.box))
  public String delete(List<String> backupIds, Context cx)
    throws Exception
  {
    return new BCloudDeleteBackupJob(backupIds).submit(cx).toString();
  }

  // Needs only read permission. Each map's url and fileName values become a child download info,
  // added with a null name. An empty list still raises a notification with no children.
  @NiagaraRpc(
      permissions = "R",
      transports = @Transport(type = TransportType.box))
  public void triggerDownloadNotification(List<Map<String, String>> downloadList, Context cx)
  {
    BCloudBackupDownloadNotification notification = new BCloudBackupDownloadNotification();
    downloadList.stream().forEach(i -> notification.add(null, new BCloudBackupDownloadInfo(i.get("url"), i.get("fileName"))));
    notification.raise(false);
  }
  
  @NiagaraRpc(
    permissions = "R",
    transports = @Transport(type = TransportType.box))
  public String getLastBackupJob(Context cx)
    throws Exception
  {
    // Returns the name of a running cloud backup job if one exists. Otherwise it returns the name
    // of the cloud backup job with the latest end time, or null if the job service has none. For
    // example, with a finished job ending at 10:00, another ending at 11:00 and none alive, the
    // 11:00 job's name is returned.
    BJobService jobSrv = BJobService.getService();
    BJob[] jobs = jobSrv.getJobs();
    
    // Return a running backup job if there is one, else return the most recently run
    BJob job = Arrays.stream(jobs)
                     .filter(j -> j instanceof BCloudBackupJob && j.isAlive())
                     .findFirst()
                     .orElse(null);
    if (job == null)
    {
      job = Arrays.stream(jobs)
                  .filter(j -> j instanceof BCloudBackupJob)
                  .max(Comparator.comparing(BJob::getEndTime))
                  .orElse(null);
    }
    return job != null ? job.getName() : null;
  }
  
  // Checks run in this order: disabled, fatal fault, then a network ping. Only the last one
  // reaches the cloud, and each failure throws a LocalizableRuntimeException with its own lexicon
  // key.
  void checkHealth() throws LocalizableRuntimeException
  {
    if (isDisabled())
    {
      throw new LocalizableRuntimeException(getType().getModule().getModuleName(), "disabled");
    }
    else if (isFatalFault())
    {
      throw new LocalizableRuntimeException(getType().getModule().getModuleName(), "fatalFault");
    }
    else if (!ping())
    {
      throw new LocalizableRuntimeException(getType().getModule().getModuleName(), "unableToConnectToCloud");
    }
  }
  
  boolean ping()
  {
    try
    {
      // The ping sends no auth headers. Any response that parses as a JSON object counts as
      // reachable, and the parsed value is not examined.
      JSONObject pingResp = (JSONObject)httpUtils.get(getBackupUrl() + "/ping", Collections.emptyMap(), 
                                                      Optional.of(HttpUtils::fromInputStreamToJsonObject), 
                                                      Optional.empty());
      configOk();
      return true;
    }
    catch(Exception e)
    {
      // The exception's text is appended to the fault message so the config status shows why the
      // ping failed.
      configFail(lex.getText("unableToConnectToCloud") + ' ' + Objects.toString(e));
      return false;
    }
  }
  
  /** Handles making fault/normal alarms and setting the alarm status bits */
  @Override
  public void updateStatus()
  {
      // The super call runs first so that getStatus reflects the current fault state. Before
      // serviceStarted has created alarmSupport, the method returns without touching the alarm
      // bits.
      super.updateStatus();
      if (alarmSupport == null) return;

      BStatus status = getStatus();
      // Alarms fire only on a change of state. inAlarm ensures that one fault alarm is raised when
      // a fault starts and one return-to-normal when it clears, not one on every status update.
      // For example, a fault with acknowledgement required sets alarmBits to ALARM plus
      // UNACKED_ALARM. When the fault clears and normal needs no acknowledgement, alarmBits goes
      // back to 0.
      if (!inAlarm && status.isFault())
      {
          inAlarm = true;
          alarmBits = BStatus.ALARM;
          if (alarmSupport.isAckRequired(BSourceState.fault))
          {
              alarmBits |= BStatus.UNACKED_ALARM;
          }

          try
          {
              alarmSupport.newFaultAlarm(BFacets.DEFAULT);
          } catch (Exception e)
          {
              log.log(Level.SEVERE, "Unable to create fault alarm", e);
          }
      }
      else if (inAlarm && !status.isFault())
      {
          inAlarm = false;
          alarmBits = 0;
          if (alarmSupport.isAckRequired(BSourceState.normal))
          {
              alarmBits |= BStatus.UNACKED_ALARM;
          }

          try
          {
              alarmSupport.toNormal((Context) null);
          } catch (Exception e)
          {
              log.log(Level.SEVERE, "Unable to create normal alarm", e);
          }
      }

      // Set status bits
      setStatus(BStatus.make(status.getBits() | alarmBits));
  }

  // Returns false when the service is not running or alarmSupport has not been created yet,
  // without calling alarmSupport.
  public BBoolean doAckAlarm(BAlarmRecord record)
  {
      if (!isRunning() || alarmSupport == null)
      {
          return BBoolean.FALSE;
      }

      BBoolean res = BBoolean.FALSE;
      try
      {
          // Any exception while acknowledging is logged and reported to the caller as FALSE.
          res = BBoolean.make(alarmSupport.ackAlarm(record));
          // On a successful acknowledgement, UNACKED_ALARM is cleared both in alarmBits and in the
          // current status. Otherwise the next updateStatus would OR it back in.
          if (res.getBoolean())
          {
              // Clear the unacked alarm bit
              alarmBits &= ~BStatus.UNACKED_ALARM;
              setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
          }
      } catch (Exception ex)
      {
          log.log(Level.SEVERE, "Unable to acknowledge alarm", ex);
      }

      return res;
  }

  // Raises an alert whose facets carry the failure cause, remote address, user and timestamp. If
  // the service has not started, alarmSupport is null and no alert is raised. Errors from creating
  // the alert are logged and not passed on.
  void backupFailed(String cause, String remoteAddr, String userName, BAbsTime timestamp)
  {
      Map<String, BIDataValue> data = new HashMap<>();
      data.put("backupFailureCause", BString.make(cause));
      data.put("backupRemoteAddr", BString.make(remoteAddr));
      data.put("backupUser", BString.make(userName));
      ((Map) data).put("backupTimestamp", timestamp);

      if (alarmSupport != null)
      {
          try
          {
              alarmSupport.newAlert(BFacets.make(data));
          } catch (Exception e)
          {
              log.log(Level.SEVERE, "Failed to create backup failure alarm", e);
          }
      }
  }

  // ** BIAlarmSource implementation
  private AlarmSupport alarmSupport;
  // These fields are written by updateStatus and doAckAlarm, which may run on different threads,
  // so they are volatile to keep writes visible between threads.
  private volatile boolean inAlarm;
  private volatile int alarmBits;

  String getBearerToken()
  {
      // The provider is called inside a privileged block. The token is looked up by ncpTokenId,
      // and the empty string is returned when no bearer token provider is available.
      return AccessController.doPrivileged((PrivilegedAction<String>) () -> BIBearerTokenProvider.getBearerTokenProvider()
              .map(issuer -> issuer.getBearerToken(getNcpTokenId()))
              .orElse(""));
  }

  protected String getFoxChannelId()
  {
    return "backup";
  }

  // Only the case marked above adds work, setting shareMode from the license. Every x, handled or
  // not, is then forwarded to super with the same arguments, and super's result is returned.
  @Override
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch (x)
    {
      // component started
      case 11:
        fwStarted();
        break;
    }

    return super.fw(x, a, b, c, d);
  }

  private void fwStarted()
  {
    // If the license feature has no shareMode attribute, the value default is used, which matches
    // the slot's starting range.
    setShareModeFromLicense(getLicenseFeature().get(SHARE_MODE_ATTR, "default"));
  }

  // The license value is split on commas to form an enum range. For example, default,shared gives
  // the tags default and shared, and ordinal 0 (default) is selected. The slot is changed only
  // when the ranges differ.
  private void setShareModeFromLicense(String bkupFeatureStr)
  {
    try
    {
      BEnumRange myShareRange = getShareMode().getRange();
      BEnumRange licShareRange = BEnumRange.make(bkupFeatureStr.split(","));
      if (!myShareRange.equals(licShareRange))
      {
        // the license range must start with the default tag
        if ("default".equals(licShareRange.getTag(0)))
        {
          setShareMode(BDynamicEnum.make(0, licShareRange));
        } else
        {
          throw new IllegalArgumentException("invalid shareMode options range from license: " + bkupFeatureStr);
        }
      }
    }catch (Exception e)
    {
      log.log(Level.FINE, "Exception setting shareMode", e);
      setShareMode((BEnum) getProperty(SHARE_MODE_ATTR).getDefaultValue());  // revert to default
      configFatal(lex.getText("cannotSetShareMode"));
    }
  }

  // Logger shared by every warning and error logged in this service.
  private static final Logger log = Logger.getLogger("cloudBackup");
  // Lexicon that supplies every localized fault and alarm text used here.
  private final static Lexicon lex = Lexicon.make("cloudBackup");
  // Shared HTTP helper used for the ping, list and policy requests.
  private final HttpUtils httpUtils = StandardHttpUtils.getInstance();
}
