/*
 * Renders and saves a browser editor page for the station's system platform service. The singleton
 * builds its field editors once in the constructor, and adds the Qnx-only editors only when the
 * running service is a Qnx subclass; write and save then reuse the same editors on every request.
 * write refreshes the service and sets each editor's readonly state from the operator's write
 * permission. It then emits a table of read-only facts and editable settings, plus hidden inputs
 * and a save button that call functions in a client script. save copies the editors' values into
 * the service, persists them, and then reboots or restarts if the submitted hidden flags ask for
 * it.
 */
package com.tridium.platform.hx;

import com.tridium.platform.BEngineWatchdogPolicy;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.hx.util.HxBooleanHelper;
import com.tridium.platform.hx.util.HxButtonHelper;
import com.tridium.platform.hx.util.HxMessageHelper;
import com.tridium.platform.hx.util.HxStringHelper;
import com.tridium.platform.hx.util.HxTimeZoneHelper;
import com.tridium.platform.hx.util.HxViewHelper;
import com.tridium.platform.hx.util.NotNullStringValidator;
import com.tridium.platform.qnx.BSystemPlatformServiceQnx;
import com.tridium.platform.qnx.BSystemPlatformServiceQnxJavelina;
import com.tridium.platform.qnx.BSystemPlatformServiceQnxLegacy;

import java.util.HashMap;
import java.util.Map;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * BHxSystemPlatformServiceEditor is the hx view for BSystemPlatformService editor.
 */
public class BHxSystemPlatformServiceEditor
  extends BHxView
{
  /**
   * Obtain type.
   */
  public Type getType() { return TYPE; }

  /**
   * Singleton, use this instance.
   */
  public static final BHxSystemPlatformServiceEditor INSTANCE = new BHxSystemPlatformServiceEditor();

  /**
   * Constructor.
   */
  protected BHxSystemPlatformServiceEditor()
  {
    // Each editor that needs client-side behaviour gets its own new attribute map whose onChange
    // value names a page script function. The map variable is reassigned rather than cleared, so a
    // later put never changes a map already handed to an earlier editor.
    Map<String, String> attrs = new HashMap<String, String>();
    attrs.put ("onChange", "onLocaleChanged(event)");
    // The locale editor rejects a missing value through NotNullStringValidator. It takes its
    // facets from the service's locale property, so limits declared on that property apply to the
    // editor too.
    localeFE = HxStringHelper.makeFE(
      "locale",
      attrs,
      NotNullStringValidator.INSTANCE,
      BSystemPlatformService.locale.getFacets() );

    attrs = new HashMap<String, String>();
    attrs.put ("onChange", "onTimeZoneChanged(event)");
    // write makes this time zone editor readonly not only for operators without write access but
    // also when the service reports itself readonly. save skips the zone in the same case.
    timeZoneFE = HxTimeZoneHelper.makeFE (
      "timeZone",
      attrs,
      BSystemPlatformService.timeZone.getFacets() );

    // The watchdog, auto-save and backup editors all take their facets from the matching property
    // definitions on the service. Changing a property's facets there changes how its editor
    // behaves here.
    engineWatchdogPolicyFE = HxViewHelper.makeFE (
      "engineWatchdogPolicy",
      BEngineWatchdogPolicy.terminate,
      BSystemPlatformService.engineWatchdogPolicy.getFacets() );

    engineWatchdogTimeoutFE = HxViewHelper.makeFE (
      "engineWatchdogTimeout",
      BRelTime.DEFAULT,
      BSystemPlatformService.engineWatchdogTimeout.getFacets() );

    // These true and false label texts come from the auto-save lexicon keys. The battery and
    // tamper editors reuse the same facets, so all three boolean editors show the same pair of
    // labels.
    BFacets trueFalseFacets = BFacets.make (
      new String[] { "trueText", "falseText" },
      new BString[] {
        BString.make ("%lexicon(platform:labels.system.isStationAutoSaveEnabled.true)%"),
        BString.make ("%lexicon(platform:labels.system.isStationAutoSaveEnabled.false)%") } );

    attrs = new HashMap<String, String>();
    attrs.put ("onChange", "onEnableStationAutoSaveChanged(event)");
    // The auto-save toggle calls onEnableStationAutoSaveChanged on the page when its value
    // changes. Its current value is also copied into a hidden input by write.
    isStationAutoSaveEnabledFE = HxBooleanHelper.makeFE (
      "isStationAutoSaveEnabled",
      attrs,
      trueFalseFacets );

    stationAutoSaveFrequencyFE = HxViewHelper.makeFE (
      "stationAutoSaveFrequency",
      BRelTime.DEFAULT,
      BSystemPlatformService.stationAutoSaveFrequency.getFacets() );

    stationSaveBackupCountFE = HxViewHelper.makeFE (
      "stationSaveBackupCount",
      BInteger.DEFAULT,
      BSystemPlatformService.stationSaveBackupCount.getFacets() );

    // The refresh button is always rendered, and the save button only for operators with write
    // access.
    refreshButton = HxButtonHelper.makeRefresh();
    saveButton = HxButtonHelper.makeSave();

    // The service is looked up once, when the singleton is built. Its concrete subclass at that
    // moment decides which optional editors exist for the life of the instance.
    BSystemPlatformService sys = (BSystemPlatformService)Sys.getService (BSystemPlatformService.TYPE);
    sys.poll();

    // Outside this branch every Qnx editor field stays null. Every later use in write and save
    // therefore sits behind the same instanceof check on the service, and the two must stay in
    // step.
    if (sys instanceof BSystemPlatformServiceQnx)
    {
      failureRebootLimitFE = HxViewHelper.makeFE (
        "failureRebootLimit",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.failureRebootLimit.getFacets() );

      failureRebootLimitPeriodFE = HxViewHelper.makeFE (
        "failureRebootLimitPeriod",
        BRelTime.DEFAULT,
        BSystemPlatformServiceQnx.failureRebootLimitPeriod.getFacets() );

      ramDiskMinFreeFE = HxViewHelper.makeFE (
        "ramDiskMinFree",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.minFreeRamDiskPercentage.getFacets() );

      javaHeapMinFreeFE = HxViewHelper.makeFE (
        "javaHeapMinFree",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.minFreeHeap.getFacets() );

      openFileDescriptorsMinFreeFE = HxViewHelper.makeFE (
        "openFileDescriptorsMinFree",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.minFreeFileDescriptors.getFacets() );

      freeRamMinFreeFE = HxViewHelper.makeFE (
        "freeRamMinFree",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.minFreePhysicalMemory.getFacets() );

      diskSpaceMinFreeFE = HxViewHelper.makeFE (
        "diskSpaceMinFree",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.minFreeDiskPercentage.getFacets() );

      minFileFreeFE = HxViewHelper.makeFE (
        "minFileFree",
        BInteger.DEFAULT,
        BSystemPlatformServiceQnx.minAvailableFiles.getFacets() );

      // The battery editor exists only for the legacy subclass and the tamper editor only for the
      // Javelina subclass. A service that is neither leaves both fields null.
      if (sys instanceof BSystemPlatformServiceQnxLegacy)
      {
        batteryPresentFE = HxBooleanHelper.makeFE (
          "batteryPresent",
          BBoolean.FALSE,
          trueFalseFacets );
      }
      if (sys instanceof BSystemPlatformServiceQnxJavelina)
      {
        tamperSwitchEnabledFE = HxBooleanHelper.makeFE (
          "tamperSwitchEnabled",
          BBoolean.DEFAULT,
          trueFalseFacets );
      }
    }
  }

  /**
   * Generate the HTML view.
   */
  public void write(HxOp op)
    throws Exception
  {
    // The script module is registered before any markup is written. The onChange handlers,
    // onSystemPlatformServiceSave and executeOnload used on this page are called by name from the
    // generated HTML.
    BOrd ord = BOrd.make ("module://platform/lib/BHxSystemPlatformServiceEditor.js");
    op.addJavaScript (ord);

    // The properties are checked as loaded and then polled before anything is read, so the page
    // shows the service's current values rather than stale ones.
    BSystemPlatformService service = getSystemPlatformService (op);
    service.checkPropertiesLoaded();
    service.poll();
    HtmlWriter out = op.getHtmlWriter();

    // Messages that save adds under the same SystemPlatformServiceEditor key appear here on the
    // next render, for example the restart or reboot notice.
    HxMessageHelper.writeMessage ("SystemPlatformServiceEditor", op );

    // The time zone has a stricter lock than the other fields. If the operator can write but the
    // service is readonly, restricted is true: the zone is locked while locale, watchdog and
    // auto-save stay editable.
    boolean restricted = !op.canWrite() || service.getIsServiceReadonly();
    // The editors belong to the shared singleton, so their readonly state must be set again on
    // every request. Otherwise the state from the previous operator's request would remain.
    timeZoneFE.setReadonly (restricted);
    localeFE.setReadonly (!op.canWrite());
    engineWatchdogPolicyFE.setReadonly (!op.canWrite());
    engineWatchdogTimeoutFE.setReadonly (!op.canWrite());
    isStationAutoSaveEnabledFE.setReadonly (!op.canWrite());
    stationAutoSaveFrequencyFE.setReadonly (!op.canWrite());
    stationSaveBackupCountFE.setReadonly (!op.canWrite());
    saveButton.setReadonly (!op.canWrite());

    // The Qnx editors get the same write-permission rule only when the service is that subclass,
    // because outside it those fields are null.
    if (service instanceof BSystemPlatformServiceQnx)
    {
      failureRebootLimitFE.setReadonly (!op.canWrite());
      failureRebootLimitPeriodFE.setReadonly (!op.canWrite());
      ramDiskMinFreeFE.setReadonly (!op.canWrite());
      javaHeapMinFreeFE.setReadonly (!op.canWrite());
      openFileDescriptorsMinFreeFE.setReadonly (!op.canWrite());
      freeRamMinFreeFE.setReadonly (!op.canWrite());
      diskSpaceMinFreeFE.setReadonly (!op.canWrite());
      minFileFreeFE.setReadonly (!op.canWrite());
      if (service instanceof BSystemPlatformServiceQnxLegacy)
      {
        batteryPresentFE.setReadonly (!op.canWrite());
      }
      if (service instanceof BSystemPlatformServiceQnxJavelina)
      {
        tamperSwitchEnabledFE.setReadonly (!op.canWrite());
      }
    }

    // Writes the operator's permission as the text true or false, produced by string concatenation
    // of the boolean.
    out.w ("<input type='hidden' name='").w (op.scope ("operatorCanWrite")).println ("' value='" + op.canWrite() + "'/>");
    // Both restart and reboot flags start as false, and save reads them back from the form. If
    // nothing on the page changes them, saving only stores settings and neither reboots nor
    // restarts.
    out.w ("<input type='hidden' name='").w (op.scope ("systemRestart")).println ("' value='false'/>");
    out.w ("<input type='hidden' name='").w (op.scope ("systemReboot")).println ("' value='false'/>");
    // restartEnabled is true only when the operator can write and the service also allows a
    // station restart. If either is false, the value is false.
    out.w ("<input type='hidden' name='").w (op.scope ("restartEnabled")).w ("' value='");
    if (op.canWrite() && service.getAllowStationRestart())
                   out.w( "true" );
    else
                   out.w( "false" );
    out.println ("'/>");
    // Mirrors the current auto-save setting into a hidden input, written directly from the boolean
    // the service returns.
    out.w ("<input type='hidden' name='").w (op.scope ("isStationAutoSaveEnabled")).w ("' value='");
    out.w (service.getIsStationAutoSaveEnabled()).println ("'/>");

    // The main table has two columns. The label cell holds text looked up by key in this type's
    // lexicon and already HTML-escaped by getHtmlSafeText. The value cell holds either service
    // text or an editor.
    out.println ("<table cellpadding='5'>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.name").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getStationName());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.host").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    // Shows the display name of the host that the service's ord resolves to, asked for with a null
    // context.
    out.safe (BOrd.toHost (service).getNavDisplayName (null));
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.model").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getModel());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.product").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getProduct());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.hostId").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getHostId());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.niagaraVersion").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getNiagaraVersion());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.javaVmName").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getJavaVmName());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.javaVmVendor").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getJavaVmVendor());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.javaVmVersion").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getJavaVmVersion());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.osName").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getOsName());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.osArch").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getOsArch());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.osVersion").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.safe (service.getOsVersion());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.daemonPort").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    // The daemon port is an int, so it is turned into a string before being written.
    out.safe (Integer.toString (service.getLocalDaemonPort()));
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.locale").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    // Each editor is written with the property's current value read generically from the service,
    // and this becomes the initial content of the field.
    localeFE.write (service.get (BSystemPlatformService.locale), op);
    out.w ("</td>");

    out.println ("</tr>");
    // The zone is read once and used both to express the system time and as the time zone editor's
    // value, so the shown time and the selected zone agree.
    BTimeZone tz = service.getTimeZone();
    // Rebuilds the service's system time from its raw milliseconds in the service's zone, so the
    // clock is shown in station time rather than server default time.
    BAbsTime sysTime = BAbsTime.make (service.getSystemTime().getMillis(), tz);
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.systemTime").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    // The context has no user and only a timeFormat facet. Under that pattern the time shows a
    // day, abbreviated month, four-digit year, 12-hour clock with seconds and am/pm marker, and
    // the zone.
    Context cx = new BasicContext ((BUser)null, BFacets.make ("timeFormat", "DD-MMM-YYYY h:mm:ss a z"));
    out.safe (sysTime.toString (cx));
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.systemTimeZone").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    timeZoneFE.write (tz, op);
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.engineWatchdogPolicy").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    engineWatchdogPolicyFE.write (service.get (BSystemPlatformService.engineWatchdogPolicy), op);
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.engineWatchdogTimeout").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    engineWatchdogTimeoutFE.write (service.get (BSystemPlatformService.engineWatchdogTimeout), op);
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.isStationAutoSaveEnabled").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    isStationAutoSaveEnabledFE.write (service.get (BSystemPlatformService.isStationAutoSaveEnabled), op);
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.stationAutoSaveFrequency").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    stationAutoSaveFrequencyFE.write (service.get (BSystemPlatformService.stationAutoSaveFrequency), op);
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.stationSaveBackupCount").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    stationSaveBackupCountFE.write (service.get (BSystemPlatformService.stationSaveBackupCount), op);
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.numCpus").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    // The CPU count and both usage values are numbers written directly. Each usage value is
    // followed by a literal percent sign.
    out.w (service.getNumCpus());
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.currentCpuUsage").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.w (service.getCurrentCpuUsage()).w ("%");
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.overallCpuUsage").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");
    out.w (service.getOverallCpuUsage()).w ("%");
    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    // The filesystem cell holds a nested table with one row per filesystem attribute slot on the
    // service.
    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.filesystem").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");

    out.w ("<table cellpadding='5'>");

    out.w ("<tr>");

    out.w ("<td></td>");
    out.w ("<td align='center'><b>").w (LexiconText.make (TYPE, "labels.system.totalKb").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td align='center'><b>").w (LexiconText.make (TYPE, "labels.system.freeKb").getHtmlSafeText (op)).w ("</b></td>");
    // Two file-count header columns are added only for Qnx services. The row loop below adds the
    // matching cells under the same check, so headers and cells line up.
    if (service instanceof BSystemPlatformServiceQnx)
    {
      out.w ("<td align='center'><b>").w (LexiconText.make (TYPE, "labels.system.currentFileCount").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td align='center'><b>").w (LexiconText.make (TYPE, "labels.system.maxFileCount").getHtmlSafeText (op)).w ("</b></td>");
    }

    out.w ("</tr>");

    // The slots are loaded before their properties are iterated. Each property value is expected
    // to be a BFilesystemAttributes, and the cast below fails on anything else.
    SlotCursor<Property> c = service.getFilesystemAttributes().loadSlots().getProperties();
    while (c.next())
    {
      Property p = c.property();
      BFilesystemAttributes attrs = (BFilesystemAttributes)c.get();

      out.w ("<tr>");

      // Slot names are stored escaped, so they are unescaped before being shown as the row label.
      out.w ("<td><b>").w (SlotPath.unescape (p.getName())).w ("</b></td>");
      out.w ("<td align='right'>");
      // Total and free space go through the shared kbFormat formatter, the same one used for
      // physical memory below.
      out.w (DaemonFileUtil.kbFormat.format (attrs.getTotalSpace()));
      out.w ("</td>");

      out.w ("<td align='right'>");
      out.w (DaemonFileUtil.kbFormat.format (attrs.getFreeSpace()));
      out.w ("</td>");

      if (service instanceof BSystemPlatformServiceQnx)
      {
        // A negative count means the value is unavailable, and the unavailable lexicon text is
        // shown instead. For example, -1 shows that label, while 0 shows "0".
        String currentFileText = 0 > attrs.getCurrentFileCount() ? getLexicon().getHtmlSafeText ("labels.system.fileCount.unavailable") : String.valueOf (attrs.getCurrentFileCount());
        String maxFileText = 0 > attrs.getMaxFileCount() ? getLexicon().getHtmlSafeText ("labels.system.fileCount.unavailable") : String.valueOf (attrs.getMaxFileCount());

        out.w ("<td align='right'>");
        out.w (currentFileText);
        out.w ("</td>");

        out.w ("<td align='right'>");
        out.w (maxFileText);
        out.w ("</td>");
      }

      out.w ("</tr>");
    }

    out.w ("</table>");

    out.w ("</td>");

    out.println ("</tr>");
    out.w ("<tr>");

    // Physical memory gets its own small table with one header row and one value row for total and
    // free.
    out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.physicalMemory").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td>");

    out.w ("<table cellpadding='5'>");

    out.w ("<tr>");

    out.w ("<td align='center'><b>").w (LexiconText.make (TYPE, "labels.system.totalKb").getHtmlSafeText (op)).w ("</b></td>");
    out.w ("<td align='center'><b>").w (LexiconText.make (TYPE, "labels.system.freeKb").getHtmlSafeText (op)).w ("</b></td>");

    out.w ("</tr>");

    out.w ("<tr>");

    out.w ("<td>").w (DaemonFileUtil.kbFormat.format (service.getTotalPhysicalMemory())).w ("</td>");
    out.w ("<td>").w (DaemonFileUtil.kbFormat.format (service.getFreePhysicalMemory())).w ("</td>");

    out.w ("</tr>");

    out.w ("</table>");

    out.w ("</td>");
    out.println ("</tr>");

    // The Qnx-only rows show hardware identity first, then the configurable limits and the
    // resource monitors.
    if (service instanceof BSystemPlatformServiceQnx)
    {
      BSystemPlatformServiceQnx sq = (BSystemPlatformServiceQnx)service;
      // legacy stays null unless the service is the legacy subclass. That null check alone decides
      // whether the jumper and battery rows appear.
      BSystemPlatformServiceQnxLegacy legacy = null;
      if (sq instanceof BSystemPlatformServiceQnxLegacy)
        legacy = (BSystemPlatformServiceQnxLegacy)service;
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.serialNumber").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w (String.valueOf (sq.getSerialNumber()));
      out.w ("</td>");
      out.println ("</tr>");

      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.hardwareRevision").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w (String.valueOf (sq.getHardwareRevision()));
      out.w ("</td>");
      out.println ("</tr>");

      if (legacy != null)
      {
        out.w ("<tr>");
        out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.isJumperPresent").getHtmlSafeText (op)).w ("</b></td>");
        out.w ("<td>");
        out.w (String.valueOf (legacy.getIsJumperPresent()));
        out.w ("</td>");
        out.println ("</tr>");

        out.w ("<tr>");
        out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.isBatteryPresent").getHtmlSafeText (op)).w ("</b></td>");
        out.w ("<td>");
        // The battery value is editable through the legacy-only editor, while the jumper value is
        // shown as plain text.
        batteryPresentFE.write (service.get (BSystemPlatformServiceQnxLegacy.isBatteryPresent), op);
        out.w ("</td>");
        out.println ("</tr>");
      }

      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.failureRebootLimit").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      failureRebootLimitFE.write (sq.get (BSystemPlatformServiceQnx.failureRebootLimit), op);
      out.w ("</td>");
      out.println ("</tr>");

      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.failureRebootLimitPeriod").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      failureRebootLimitPeriodFE.write (sq.get (BSystemPlatformServiceQnx.failureRebootLimitPeriod), op);
      out.w ("</td>");
      out.println ("</tr>");

      // Each resource row below has a label column fixed at 206 pixels, then up to four cells: an
      // editable minimum, a maximum, a free value, and a status. A row with no maximum or free
      // value writes empty cells so the status stays in the fourth position.
      out.w ("<table>");

      out.w ("<tr>");
      out.w ("<td width='206'><b>").w (LexiconText.make (TYPE, "labels.system.qnx.ramDisk").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.minFree").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>");
      ramDiskMinFreeFE.write (sq.get (BSystemPlatformServiceQnx.minFreeRamDiskPercentage), op);
      out.w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.max").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>").w (sq.getRamDiskSize()).w ("&nbsp;").w (LexiconText.make (TYPE, "labels.system.qnx.ramDiskSizeUnits").getHtmlSafeText (op)).w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.status").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");

      // Each status cell shows the matching low-resource label when the service's flag is set, and
      // the shared ok label when it is not.
      if (sq.getLowRamDiskSpace())
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.lowRamDiskSpace").getHtmlSafeText (op)).w ("</td>");
      }
      else
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.ok").getHtmlSafeText (op)).w ("</td>");
      }
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("</tr>");

      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.javaHeap").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.minFree").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>");
      javaHeapMinFreeFE.write (sq.get (BSystemPlatformServiceQnx.minFreeHeap), op);
      // The heap minimum, maximum and free values all show the same freeHeapUnits label after the
      // number.
      out.w ("&nbsp;").w (LexiconText.make (TYPE, "labels.system.qnx.freeHeapUnits").getHtmlSafeText (op));
      out.w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.max").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>").w (sq.getMaxHeap()).w ("&nbsp;").w (LexiconText.make (TYPE, "labels.system.qnx.freeHeapUnits").getHtmlSafeText (op)).w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.free").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>").w (sq.getFreeHeap()).w ("&nbsp;").w (LexiconText.make (TYPE, "labels.system.qnx.freeHeapUnits").getHtmlSafeText (op)).w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.status").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      if (sq.getLowHeap())
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.lowHeap").getHtmlSafeText (op)).w ("</td>");
      }
      else
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.ok").getHtmlSafeText (op)).w ("</td>");
      }
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("</tr>");

      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.fileDescriptors").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.minFree").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>");
      openFileDescriptorsMinFreeFE.write (sq.get (BSystemPlatformServiceQnx.minFreeFileDescriptors), op);
      out.w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.maxOpen").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>").w (sq.getMaxOpenFileDescriptors()).w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.free").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      // Free descriptors are not read from the service but computed as maximum minus open. For
      // example, a maximum of 1024 with 300 open shows 724.
      out.w ("<td>").w (sq.getMaxOpenFileDescriptors() - sq.getOpenFileDescriptors()).w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.status").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      if (sq.getTooManyOpenFiles())
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.tooManyOpenFiles").getHtmlSafeText (op)).w ("</td>");
      }
      else
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.ok").getHtmlSafeText (op)).w ("</td>");
      }
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("</tr>");

      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.physMemoryLimits").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.minFree").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>");
      freeRamMinFreeFE.write (sq.get (BSystemPlatformServiceQnx.minFreePhysicalMemory), op);
      out.w ("&nbsp;").w (LexiconText.make (TYPE, "labels.system.qnx.freePhysUnits").getHtmlSafeText (op));
      out.w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.status").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      if (sq.getLowMemory())
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.lowMemory").getHtmlSafeText (op)).w ("</td>");
      }
      else
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.ok").getHtmlSafeText (op)).w ("</td>");
      }
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("</tr>");

      out.w ("<tr>");
      out.w ("<td><b> ").w (LexiconText.make (TYPE, "labels.system.qnx.diskSpace").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.minFree").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>");
      diskSpaceMinFreeFE.write (sq.get (BSystemPlatformServiceQnx.minFreeDiskPercentage), op);
      out.w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.status").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      if (sq.getLowDiskSpace())
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.lowDiskSpace").getHtmlSafeText (op)).w ("</td>");
      }
      else
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.ok").getHtmlSafeText (op)).w ("</td>");
      }
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("</tr>");

      out.w ("<tr>");
      // The available-files row reuses the currentFileCount label and edits the service's
      // minAvailableFiles limit.
      out.w ("<td><b> ").w (LexiconText.make (TYPE, "labels.system.currentFileCount").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.minFree").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      out.w ("<td>");
      minFileFreeFE.write (sq.get (BSystemPlatformServiceQnx.minAvailableFiles), op);
      out.w ("</td>");
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("</td>");
      out.w ("<td>");
      out.w ("<table cellpadding='5'>");
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.status").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("</tr>");
      out.w ("<tr>");
      if (sq.getLowAvailableFiles ())
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.lowFilesAvailable").getHtmlSafeText (op)).w ("</td>");
      }
      else
      {
        out.w ("<td>").w (LexiconText.make (TYPE, "labels.system.qnx.ok").getHtmlSafeText (op)).w ("</td>");
      }
      out.w ("</tr>");
      out.w ("</table>");
      out.w ("</td>");
      out.w ("</tr>");

      out.println ("</table>");

      // Javelina services get two extra rows in their own table, with a 201-pixel label column:
      // the editable tamper-switch setting and the read-only tamper state.
      if (service instanceof BSystemPlatformServiceQnxJavelina)
      {
        out.println ("</table>");

        out.println ( "<table cellpadding='5'>");

        out.w ("<tr>");
        out.w ("<td width='201'><b>").w (LexiconText.make (TYPE, "labels.system.qnx.tamperEnabled").getHtmlSafeText (op)).w ("</b></td>");
        out.w ("<td>");
        tamperSwitchEnabledFE.write (service.get (BSystemPlatformServiceQnxJavelina.tamperSwitchEnabled), op);
        out.w ("</td>");
        out.println ("</tr>");

        out.w ("<tr>");
        out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.qnx.tamperSwitchOk").getHtmlSafeText (op)).w ("</b></td>");
        out.w ("<td>");
        // The tamper state is read through the generic property getter, cast to BBoolean, and
        // written as true or false.
        out.w (String.valueOf (((BBoolean)service.get (BSystemPlatformServiceQnxJavelina.tamperSwitchOk)).getBoolean()));
        out.w ("</td>");
        out.println ("</tr>");
      }
    }

    String fipsStatus = service.getFipsStatus();
    // The FIPS row appears only when the service returns non-null, non-empty text, and the text is
    // written as returned.
    if (fipsStatus != null && !fipsStatus.equals(""))
    {
      out.w ("<tr>");
      out.w ("<td><b>").w (LexiconText.make (TYPE, "labels.system.fipsStatus").getHtmlSafeText (op)).w ("</b></td>");
      out.w ("<td>");
      out.w (fipsStatus);
      out.w ("</td>");
      out.println ("</tr>");
    }

    out.println ("</table>");

    // The button bar sits under the table: refresh always, and save only for operators who can
    // write.
    out.println ("<div style='padding:10px; text-align:center;'>");
    refreshButton.write (op);
    if (op.canWrite())
    {
      Map<String, Object> attrs = new HashMap<String, Object>();
      // The save handler receives three arguments: the scoped submit name, a restart confirmation
      // text and a reboot confirmation text. A writable service gets the "required" texts, while a
      // readonly one gets the "will be required" texts, which matches save, where a readonly
      // service is never rebooted.
      if (!service.getIsServiceReadonly())
      {
        attrs.put ("onclick", "onSystemPlatformServiceSave(" +
                             "\"" + op.scope ("submit") + "\"," +
                             "\"" + getLexicon().getHtmlSafeText("SystemPlatformServicePlugin.restartRequired.hxConfirmMessage") + "\"," +
                             "\"" + getLexicon().getHtmlSafeText("SystemPlatformServicePlugin.rebootRequired.hxConfirmMessage") + "\")");
      }
      else
      {
        attrs.put ("onclick", "onSystemPlatformServiceSave(" +
                             "\"" + op.scope ("submit") + "\"," +
                             "\"" + getLexicon().getHtmlSafeText("SystemPlatformServicePlugin.restartWillBeRequired.hxConfirmMessage") + "\"," +
                             "\"" + getLexicon().getHtmlSafeText("SystemPlatformServicePlugin.rebootWillBeRequired.hxConfirmMessage") + "\")");
      }
      saveButton.write (op, attrs);
    }

    out.println ("</div>");

    // On page load, executeOnload is called with this operation's path.
    String function = "executeOnload(\"" + op.getPath() + "\");";
    op.addOnload (function);
  }

  /**
   * Save the view to the backing store.
   */
  public BObject save(HxOp op) throws Exception
  {
    BSystemPlatformService service = getSystemPlatformService (op);

    // The time zone is saved only when the service is writable, matching write, where the zone
    // editor is readonly for a readonly service.
    if (!service.getIsServiceReadonly())
    {
      BTimeZone zone = (BTimeZone)timeZoneFE.save (service.getTimeZone(), op);
      service.setTimeZone (zone);
    }
    // The locale editor's saved value is stored as its string form.
    service.setLocale (localeFE.save (service.get (BSystemPlatformService.locale), op).toString());
    service.setEngineWatchdogPolicy (
      (BEngineWatchdogPolicy)engineWatchdogPolicyFE.save (service.getEngineWatchdogPolicy(), op));

    service.setEngineWatchdogTimeout (
      (BRelTime)engineWatchdogTimeoutFE.save (service.getEngineWatchdogTimeout(), op));

    // The enabled flag is stored first, and the check below reads back that new value. Turning
    // auto-save off therefore leaves the frequency and backup count as they were, without reading
    // their editors.
    service.setIsStationAutoSaveEnabled (((BBoolean)isStationAutoSaveEnabledFE.save (
      service.get (BSystemPlatformService.isStationAutoSaveEnabled), op)).getBoolean());

    if (service.getIsStationAutoSaveEnabled())
    {
      service.setStationAutoSaveFrequency (
        (BRelTime)stationAutoSaveFrequencyFE.save (service.getStationAutoSaveFrequency(), op));
      service.setStationSaveBackupCount (((BInteger)stationSaveBackupCountFE.save (
        service.get (BSystemPlatformService.stationSaveBackupCount), op)).getInt());
    }

    if (service instanceof BSystemPlatformServiceQnx)
    {
      BSystemPlatformServiceQnx sq = (BSystemPlatformServiceQnx)service;
      // Limits kept as plain ints are wrapped in a BInteger to serve as the editor's current
      // value, and the result is unwrapped with getInt.
      sq.setFailureRebootLimit (((BInteger)failureRebootLimitFE.save (BInteger.make (sq.getFailureRebootLimit()), op)).getInt());

      sq.setFailureRebootLimitPeriod (
        (BRelTime)failureRebootLimitPeriodFE.save (sq.getFailureRebootLimitPeriod(), op));

      sq.setMinFreeRamDiskPercentage (((BInteger)ramDiskMinFreeFE.save (BInteger.make (sq.getMinFreeRamDiskPercentage()), op)).getInt());

      // The battery setting is saved only for the legacy subclass, whose editor is the only one
      // created for it.
      if (service instanceof BSystemPlatformServiceQnxLegacy)
      {
        BSystemPlatformServiceQnxLegacy legacy = (BSystemPlatformServiceQnxLegacy)service;
        legacy.setIsBatteryPresent (((BBoolean)batteryPresentFE.save (
          service.get (BSystemPlatformServiceQnxLegacy.isBatteryPresent), op)).getBoolean());
      }

      sq.setMinFreeHeap (((BInteger)javaHeapMinFreeFE.save (BInteger.make (sq.getMinFreeHeap()), op)).getInt());
      sq.setMinFreeFileDescriptors (((BInteger)openFileDescriptorsMinFreeFE.save (BInteger.make (sq.getMinFreeFileDescriptors()), op)).getInt());
      sq.setMinFreePhysicalMemory (((BInteger)freeRamMinFreeFE.save (BInteger.make (sq.getMinFreePhysicalMemory()), op)).getInt());
      sq.setMinFreeDiskPercentage (((BInteger)diskSpaceMinFreeFE.save (BInteger.make (sq.getMinFreeDiskPercentage()), op)).getInt());
      sq.setMinAvailableFiles (((BInteger)minFileFreeFE.save (BInteger.make (sq.getMinAvailableFiles()), op)).getInt());

      // The tamper-switch setting is saved only for the Javelina subclass, mirroring where its
      // editor exists.
      if (service instanceof BSystemPlatformServiceQnxJavelina)
      {
        BSystemPlatformServiceQnxJavelina sqj = (BSystemPlatformServiceQnxJavelina)service;
        sqj.setTamperSwitchEnabled (((BBoolean)tamperSwitchEnabledFE.save (
          service.get (BSystemPlatformServiceQnxJavelina.tamperSwitchEnabled), op)).getBoolean());
      }
    }

    // All setters run before the properties are persisted, and persisting happens before any
    // reboot or restart is started below.
    service.savePlatformServiceProperties();

    // Reboot is checked before restart, so if both flags are true only the reboot branch runs.
    // Boolean.valueOf gives false for a missing value or any text other than true, ignoring case.
    if (Boolean.valueOf (op.getFormValue ("systemReboot")).booleanValue())
    {
      // A readonly service is not rebooted. The operator instead gets a message that a reboot is
      // needed.
      if (!service.getIsServiceReadonly())
      {
        service.reboot();
        HxMessageHelper.addMessage ("SystemPlatformServiceEditor",
          LexiconText.make ("platform", "SystemPlatformServiceEditor.systemReboot.hxMessage"), op);
      }
      else
      {
        HxMessageHelper.addMessage ("SystemPlatformServiceEditor",
          LexiconText.make ("platform", "SystemPlatformServiceEditor.systemNeedsReboot.hxMessage"), op);
      }
    }
    else if (Boolean.valueOf (op.getFormValue ("systemRestart")).booleanValue())
    {
      // A restart is started only when local daemon access is at least the restricted level.
      // Otherwise only a message saying a restart is needed is added.
      if (service.getLocalDaemonAccess().atLeast (BDaemonAccessLevel.restricted))
      {
        service.restartStation();
        HxMessageHelper.addMessage ("SystemPlatformServiceEditor",
          LexiconText.make ("platform", "SystemPlatformServiceEditor.systemRestart.hxMessage"), op);
      }
      else
      {
        HxMessageHelper.addMessage ("SystemPlatformServiceEditor",
          LexiconText.make ("platform", "SystemPlatformServiceEditor.systemNeedsRestart.hxMessage"), op);
      }
    }
    // Returns the operation's target object, which is either the service or its container.
    return op.get();
  }

  /**
   * The view may be opened either on the service itself or on a platform service container. In the
   * container case the service is taken from the container's children.
   */
  private BSystemPlatformService getSystemPlatformService(HxOp op)
  {
    BObject obj = op.get();
    if (obj instanceof BSystemPlatformService)
    {
      return (BSystemPlatformService)obj;
    }
    else if (obj instanceof BPlatformServiceContainer)
    {
      // Picks the first BSystemPlatformService child returned by the container, by casting the
      // returned array and taking index zero.
      return ((BSystemPlatformService[])((BPlatformServiceContainer)obj).getChildren (BSystemPlatformService.class))[0];
    }
    // Any other target type ends the request with a ClassCastException.
    throw new ClassCastException();
  }

  public static final Type TYPE = Sys.loadType (com.tridium.platform.hx.BHxSystemPlatformServiceEditor.class);
  private static Lexicon lex = Lexicon.make ("platform");

  /**
   * These editors are created once by the constructor and shared by every request served by the
   * singleton. Only their readonly flags change per call, in write.
   */
  HxViewHelper localeFE;
  HxViewHelper timeZoneFE;
  HxViewHelper engineWatchdogPolicyFE;
  HxViewHelper engineWatchdogTimeoutFE;
  HxViewHelper stationAutoSaveFrequencyFE;
  HxViewHelper stationSaveBackupCountFE;
  HxViewHelper isStationAutoSaveEnabledFE;
  HxButtonHelper refreshButton;
  HxButtonHelper saveButton;
  /**
   * The fields from here down stay null unless the service found at construction is a Qnx
   * subclass, and the battery and tamper fields further need the legacy or Javelina subclass.
   */
  HxViewHelper failureRebootLimitFE;
  HxViewHelper failureRebootLimitPeriodFE;
  HxViewHelper ramDiskMinFreeFE;
  HxViewHelper javaHeapMinFreeFE;
  HxViewHelper openFileDescriptorsMinFreeFE;
  HxViewHelper freeRamMinFreeFE;
  HxViewHelper diskSpaceMinFreeFE;
  HxViewHelper minFileFreeFE;
  HxViewHelper batteryPresentFE;
  HxViewHelper tamperSwitchEnabledFE;
}
