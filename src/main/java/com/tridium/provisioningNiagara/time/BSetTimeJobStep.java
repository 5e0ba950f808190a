package com.tridium.provisioningNiagara.time;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.message.UpdateTimeMessage;
import com.tridium.platform.npsdk.BNtpPlatformServiceNpsdk;
import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServerVector;
import com.tridium.platform.qnx.BNtpPlatformServiceQnx;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDate;
import javax.baja.sys.BTime;
import javax.baja.sys.BajaException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * BSetTimeJobStep takes a timeZone and either an AbsTime or a (Date, Time) in
 * order to set the time of the target device, or a BNtpSettings to apply the
 * NTP configuration of the target. For NTP, only NPSDK and QNX based
 * ntpPlatformService types are supported.
 */
@NiagaraType
@NiagaraProperties({
    // Which properties are used depends on timeSetMethod: date, time, dateTime and timeZone are
    // read only for selected, and ntpSettings only for ntp.
    @NiagaraProperty(
        name = "date",
        type = "baja:Date",
        defaultValue = "BDate.NULL"
    ),
    @NiagaraProperty(
        name = "time",
        type = "baja:Time",
        defaultValue = "BTime.DEFAULT"
    ),
    @NiagaraProperty(
        name = "dateTime",
        type = "baja:AbsTime",
        defaultValue = "BAbsTime.NULL"
    ),
    @NiagaraProperty(
        name = "timeZone",
        type = "baja:TimeZone",
        defaultValue = "BTimeZone.NULL"
    ),
    @NiagaraProperty(
        name = "ntpSettings",
        type = "provisioningNiagara:NtpSettings",
        defaultValue = "BNtpSettings.NULL"
    ),
    @NiagaraProperty(
        name = "timeSetMethod",
        type = "provisioningNiagara:TimeStepEnum",
        defaultValue = "BTimeStepEnum.DEFAULT"
    )
})
public class BSetTimeJobStep
    extends BDeviceJobStep
{

  //region Property "date"

  /**
   * Slot for the {@code date} property.
   * @see #getDate
   * @see #setDate
   */
  public static final Property date = newProperty(0, BDate.NULL, null);

  /**
   * Get the {@code date} property.
   * @see #date
   */
  public BDate getDate() { return (BDate)get(date); }

  /**
   * Set the {@code date} property.
   * @see #date
   */
  public void setDate(BDate v) { set(date, v, null); }

  //endregion Property "date"

  //region Property "time"

  /**
   * Slot for the {@code time} property.
   * @see #getTime
   * @see #setTime
   */
  public static final Property time = newProperty(0, BTime.DEFAULT, null);

  /**
   * Get the {@code time} property.
   * @see #time
   */
  public BTime getTime() { return (BTime)get(time); }

  /**
   * Set the {@code time} property.
   * @see #time
   */
  public void setTime(BTime v) { set(time, v, null); }

  //endregion Property "time"

  //region Property "dateTime"

  /**
   * Slot for the {@code dateTime} property.
   * @see #getDateTime
   * @see #setDateTime
   */
  public static final Property dateTime = newProperty(0, BAbsTime.NULL, null);

  /**
   * Get the {@code dateTime} property.
   * @see #dateTime
   */
  public BAbsTime getDateTime() { return (BAbsTime)get(dateTime); }

  /**
   * Set the {@code dateTime} property.
   * @see #dateTime
   */
  public void setDateTime(BAbsTime v) { set(dateTime, v, null); }

  //endregion Property "dateTime"

  //region Property "timeZone"

  /**
   * Slot for the {@code timeZone} property.
   * @see #getTimeZone
   * @see #setTimeZone
   */
  public static final Property timeZone = newProperty(0, BTimeZone.NULL, null);

  /**
   * Get the {@code timeZone} property.
   * @see #timeZone
   */
  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }

  /**
   * Set the {@code timeZone} property.
   * @see #timeZone
   */
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  //endregion Property "timeZone"

  //region Property "ntpSettings"

  /**
   * Slot for the {@code ntpSettings} property.
   * @see #getNtpSettings
   * @see #setNtpSettings
   */
  public static final Property ntpSettings = newProperty(0, BNtpSettings.NULL, null);

  /**
   * Get the {@code ntpSettings} property.
   * @see #ntpSettings
   */
  public BNtpSettings getNtpSettings() { return (BNtpSettings)get(ntpSettings); }

  /**
   * Set the {@code ntpSettings} property.
   * @see #ntpSettings
   */
  public void setNtpSettings(BNtpSettings v) { set(ntpSettings, v, null); }

  //endregion Property "ntpSettings"

  //region Property "timeSetMethod"

  /**
   * Slot for the {@code timeSetMethod} property.
   * @see #getTimeSetMethod
   * @see #setTimeSetMethod
   */
  public static final Property timeSetMethod = newProperty(0, BTimeStepEnum.DEFAULT, null);

  /**
   * Get the {@code timeSetMethod} property.
   * @see #timeSetMethod
   */
  public BTimeStepEnum getTimeSetMethod() { return (BTimeStepEnum)get(timeSetMethod); }

  /**
   * Set the {@code timeSetMethod} property.
   * @see #timeSetMethod
   */
  public void setTimeSetMethod(BTimeStepEnum v) { set(timeSetMethod, v, null); }

  //endregion Property "timeSetMethod"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetTimeJobStep.class);

  //endregion Type

  //region Constructor

  /**
   * Default constructor is the supervisor time sync method which simply
   * takes the current local time on invocation as the value to set on the
   * target
   */
  public BSetTimeJobStep()
  {
    // The no-arg form defaults to supervisor, which sends the local clock at the moment the step
    // runs.
    super();
    setTimeSetMethod(BTimeStepEnum.supervisor);
  }

  /**
   * NTP time sync method using the given NTP settings
   */
  public BSetTimeJobStep(BNtpSettings ntpSettings)
  {
    super();
    setTimeSetMethod(BTimeStepEnum.ntp);
    setNtpSettings(ntpSettings);
  }

  /**
   * Explicit timeZone, date and time set method
   */
  public BSetTimeJobStep(BAbsTime dateTime, BTimeZone timeZone)
  {
    super();
    // The date and time properties stay at their defaults here; dateTime takes precedence in
    // doRun.
    setTimeSetMethod(BTimeStepEnum.selected);
    setDateTime(dateTime);
    setTimeZone(timeZone);
  }

  //endregion Constructor

  //region Attributes

  /**
   * Minimum remote Niagara version that supports the NTP host mode setting
   * on NPSDK and QNX platforms
   */
  private static final Version HOST_MODE_VERSION = new Version("4.9");

  /**
   * The class dictionary
   */
  protected final static Lexicon LEX = Lexicon.make("provisioningNiagara");

  //endregion attributes

  //region Execution

  @Override
  protected void doRun(BBatchJobService svc,
                       BDeviceStepDetails details,
                       BDevice device,
                       DeviceNetworkJobOp op)
      throws Exception
  {
    // make a connection util
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    // Setting time or NTP needs full platform access, so a read-only session fails early with an
    // exception rather than through details.
    if (!util.getDaemonSession().getHostProperties().hasFullAccess())
    {
      throw new BajaException(LEX.getText("SetTimeJobStep.readOnly"));
    }
    switch (getTimeSetMethod().getOrdinal())
    {
      case BTimeStepEnum.SUPERVISOR:
      {
        final BAbsTime timeToSet = BAbsTime.now();
        util.sendDaemonMessage(new UpdateTimeMessage(
            timeToSet, null, timeToSet.getTimeZone(), false));
        break;
      }
      case BTimeStepEnum.SELECTED:
      {
        // A non-NULL dateTime wins; otherwise the separate date and time fields are combined in
        // the given time zone.
        if (getDateTime() != BAbsTime.NULL)
        {
          util.sendDaemonMessage(new UpdateTimeMessage(
              BAbsTime.make(getDateTime(), getTimeZone()),
                null, getTimeZone(), false));
        }
        else
        {
          util.sendDaemonMessage(new UpdateTimeMessage(
              BAbsTime.make(getDate(), getTime(), getTimeZone()),
                  null, getTimeZone(), false));
        }
        break;
      }
      case BTimeStepEnum.NTP:
      {
        try
        {
        BSystemPlatformService systemPlatformService = (BSystemPlatformService)
            BOrd.make("service:platform:SystemPlatformService").get(util.getEngagedFoxSession());
        // The lease pulls the service's properties from the remote platform so that the version
        // read below is filled in.
        systemPlatformService.lease(Integer.MAX_VALUE);
        final Version remoteNiagaraVersion;
        // An empty version string is taken as 3.0, which is below HOST_MODE_VERSION.
        if (systemPlatformService.getNiagaraVersion().equals(""))
        {
          remoteNiagaraVersion = new Version("3.0");
        }
        else
        {
          remoteNiagaraVersion = new Version(systemPlatformService.getNiagaraVersion());
        }
        BNtpPlatformService platformService = (BNtpPlatformService)
            BOrd.make("service:platform:NtpPlatformService").get(util.getEngagedFoxSession());
        platformService.lease(Integer.MAX_VALUE);
        // For an older target this only adds a message; hostMode is still written below.
        if ((platformService instanceof BNtpPlatformServiceNpsdk ||
            platformService instanceof BNtpPlatformServiceQnx) &&
             remoteNiagaraVersion.compareTo(HOST_MODE_VERSION) < 0)
        {
          details.message("provisioningNiagara", "SetTimeJobStep.hostMode.notSupported",
                          new String[] { systemPlatformService.getHost().toString(),
                                         remoteNiagaraVersion.toString(),
                                         HOST_MODE_VERSION.toString()});
        }


        // The QNX check comes first, and only QNX also gets syncAtBoot.
        if (platformService instanceof BNtpPlatformServiceQnx)
        {
          BNtpPlatformServiceQnx npsdkService =
              (BNtpPlatformServiceQnx)platformService;

          npsdkService.setEnabled(getNtpSettings().getNtpEnabled());
          npsdkService.setHostMode(getNtpSettings().getHostMode());
          npsdkService.setNtp(getNtpSettings().getSyncLocal());
          npsdkService.setLocalBackup(getNtpSettings().getLocalAsBackup());
          npsdkService.setStatistics(getNtpSettings().getNtpStats());
          npsdkService.setSyncAtBoot(getNtpSettings().getSyncAtBoot());
        }
        else
        {
          if (platformService instanceof BNtpPlatformServiceNpsdk)
          {
            BNtpPlatformServiceNpsdk npsdkService =
              (BNtpPlatformServiceNpsdk)platformService;

            npsdkService.setEnabled(getNtpSettings().getNtpEnabled());
            npsdkService.setHostMode(getNtpSettings().getHostMode());
            npsdkService.setNtp(getNtpSettings().getSyncLocal());
            npsdkService.setLocalBackup(getNtpSettings().getLocalAsBackup());
            npsdkService.setStatistics(getNtpSettings().getNtpStats());
          }
          else
          {
            // other NTP platform services are not supported
            throw new BajaException(LEX.getText("SetTimeJobStep.ntpReadOnly.notSupported"));
          }
        }
        // sync with time servers
        final BNtpServerVector serverVector =
            platformService.getTimeServers();
        // take a lease on the server vector
        serverVector.lease();
        // remove any existing servers
        serverVector.removeAll();
        // split the ';' delimited server list
        String[] serverStrings = getNtpSettings().getServers().split(";");
        // Note - we should consider validating the host name strings at some
        // point
        serverVector.sync(serverStrings);
        // save the changes on the platform service
        platformService.savePlatformServiceProperties();
        }
        finally
        {
          // and to wrap up, we disengage the foxSession
          util.disengageFoxSession();
        }
        // Only the ntp branch engages a fox session, so only it disengages one.
        break;
      }
    }
    // An ordinal that matches no case still falls through to success with no action taken.
    details.success();
  }

  //region other overrides

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc,
                                                    BDevice device,
                                                    Set<BDevice> allDevices,
                                                    DeviceNetworkJobOp op)
  {
    return Collections.singleton(device);
  }
  //endregion other overrides

  //endregion Execution

}
