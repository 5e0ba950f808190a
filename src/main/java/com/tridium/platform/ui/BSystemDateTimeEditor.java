package com.tridium.platform.ui;

import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BDateFE;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Editor that serves as the component view for the "tridium:SystemPlatformService"
 * component.
 */
public class BSystemDateTimeEditor
  extends BWbComponentView
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Action "timeModified"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code timeModified} action.
   * @see #timeModified()
   */
  public static final Action timeModified = newAction(4, null);

  /**
   * Invoke the {@code timeModified} action.
   * @see #timeModified
   */
  public void timeModified() { invoke(timeModified, null, null); }
////////////////////////////////////////////////////////////////
// Action "timeZoneModified"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code timeZoneModified} action.
   * @see #timeZoneModified()
   */
  public static final Action timeZoneModified = newAction(4, null);

  /**
   * Invoke the {@code timeZoneModified} action.
   * @see #timeZoneModified
   */
  public void timeZoneModified() { invoke(timeZoneModified, null, null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemDateTimeEditor.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /**
   * Constructor
   */
  public BSystemDateTimeEditor()
  {
    // Registration is done in doLoadValue against the resolved service, not against whatever value
    // the view was loaded with.
    autoRegisterForComponentEvents = false;

    ledgerPane = new BGridPane(2);
    ledgerPane.setHalign(BHalign.left);
    ledgerPane.setValign(BValign.top);
    ledgerPane.setColumnGap(10.0);
    ledgerPane.setRowGap(6.0);
    ledgerPane.setColorRows(true);

    LabelUtil.addLabelWidgetPair(ledgerPane,
                                 LexiconText.make(TYPE, "labels.system.systemTime"),
                                 timeEditor = BWbFieldEditor.makeFor(BAbsTime.DEFAULT,
                                                                     HOUR_MINUTE));

    LabelUtil.addLabelWidgetPair(ledgerPane,
                                 LexiconText.make(TYPE, "labels.system.systemDate"),
                                 dateEditor = new BDateFE());

    LabelUtil.addLabelWidgetPair(ledgerPane,
                                 LexiconText.make(TYPE, "labels.system.systemTimeZone"),
                                 timeZoneDropDown = new BListDropDown());
    // Only one zone can be chosen, and doSaveValue casts the single selected item to BTimeZone.
    timeZoneDropDown.getList().setMultipleSelection(false);

    buttonPane = new BButtonPane();

    // Build a scroll pane that contains all editors/widgets
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(ledgerPane));
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());

    // Both time and date editors feed the same action, so a change in either marks the combined
    // date-time as modified.
    linkTo(null, timeZoneDropDown, BListDropDown.valueModified, timeZoneModified);
    linkTo(null, timeEditor, BWbPlugin.pluginModified, timeModified);
    linkTo(null, dateEditor, BWbPlugin.pluginModified, timeModified);

    setContent(new BTitlePane(getTypeDisplayName(null),
                              new BEdgePane(null,
                                            new BBorderPane(buttonPane, 5, 5, 0, 5),
                                            null, null,
                                            new BBorderPane(scrollPane,
                                                            BBorder.inset,
                                                            BInsets.DEFAULT))));
  }


  /**
   * Load the time and date editors with the given time in the given zone.
   *
   * @param millis the time to show
   * @param tz the time zone to show the time in
   * @param contextIn the context, or null
   */
  protected void loadTimeEditors(long millis, BTimeZone tz, Context contextIn)
  {
    Context cx = contextIn != null ? contextIn : new BasicContext();

    BAbsTime time = BAbsTime.make(millis, tz);

    // The time editor gets HOUR_MINUTE plus the zone so it renders hours and minutes in that zone;
    // the date editor gets only the zone.
    BasicContext feContext = new BasicContext(cx, BFacets.make(HOUR_MINUTE,
                                                               "TimeZone",
                                                               tz));
    timeEditor.loadValue(time, feContext);

    feContext = new BasicContext(cx, BFacets.make("TimeZone", tz));
    dateEditor.loadValue(time, feContext);

    boolean readonly = systemPlatformService.getIsServiceReadonly();

    timeEditor.setReadonly(readonly);
    dateEditor.setReadonly(readonly);

    // The time zone drop down always uses a read only model.  Instead,
    // edit access is controlled via the enable state of the widget
    timeZoneDropDown.setDropDownEnabled(!readonly);
  }


  /**
   * Load the value under edit.
   *
   * @param value
   * @param contextIn
   */
  protected void doLoadValue(BObject value, Context contextIn)
  {
    Context cx = contextIn != null ? contextIn : new BasicContext();

    // The previous loading flag is saved and restored at the end so a nested load does not clear
    // the flag set by an outer one.
    boolean loadingRestore = loading;
    loading = true;

    // Resolve incoming component to an actual SystemPlatformService instance
    // For this view, incoming value can be a PlatformServiceContainer or
    // component of type SystemPlatformService
    if (value instanceof BSystemPlatformService)
    {
      systemPlatformService = (BSystemPlatformService)value;
    }
    else if (value instanceof BPlatformServiceContainer)
    {
      // A container is resolved to its first SystemPlatformService child; an empty child array
      // throws ArrayIndexOutOfBoundsException here.
      systemPlatformService =
        ((BSystemPlatformService[])(((BPlatformServiceContainer)value).
          getChildren(BSystemPlatformService.class)))[0];
    }
    else throw new ClassCastException();

    // Polling before reading refreshes the service so the editors show the current system time and
    // zone rather than stale values.
    systemPlatformService.poll();

    // Events are registered only once the service is known, because the constructor turns
    // automatic registration off.
    registerForComponentEvents(systemPlatformService, 4);

    loadTimeEditors(systemPlatformService.getSystemTime().getMillis(),
                    systemPlatformService.getTimeZone(),
                    cx);


    ZoneListModel listModel =
      new ZoneListModel(systemPlatformService.getAllTimeZones());
    timeZoneDropDown.getList().setModel(listModel);


    // Selection is made after the model is installed, since the zone must be one of the model's
    // items to be selected.
    timeZoneDropDown.setSelectedItem(systemPlatformService.getTimeZone());

    // Initialize flags
    isTimeModified = false;
    isTimeZoneModified = false;
    // Whether a zone change asks for a station restart or a full reboot is fixed at load time from
    // this value.
    restartEnabled = systemPlatformService.getAllowStationRestart();

    buttonPane.removeAll();
    buttonPane.addWorkbenchButtons(this);

    getContent().relayout();

    loading = loadingRestore;
  }


  /**
   * Persist the property that was being edited.
   *
   * @param value the value with which this view was loaded
   * @param cx the context
   * @return the finished object being edited
   * @throws Exception if a problem occurs
   */
  protected final BObject doSaveValue(BObject      value,
                                      javax.baja.sys.Context cx)
    throws Exception
  {
    saving = true;
    try
    {

    // Resolve incoming component to an actual SystemPlatformService instance
    // For this view, incoming value can be a PlatformServiceContainer or
    // component of type SystemPlatformService
    if (value instanceof BSystemPlatformService)
    {
      systemPlatformService = (BSystemPlatformService)value;
    }
    else if (value instanceof BPlatformServiceContainer)
    {
      systemPlatformService =
        ((BSystemPlatformService[])(((BPlatformServiceContainer)value).
          getChildren(BSystemPlatformService.class)))[0];
    }
    else throw new ClassCastException();

    // A zone change alone also rewrites the system time, so the date and time shown are
    // reinterpreted in the newly selected zone.
    if (isTimeModified || isTimeZoneModified)
    {
      BAbsTime date = (BAbsTime)dateEditor.saveValue();
      BAbsTime time = (BAbsTime)timeEditor.saveValue();

      // Seconds and milliseconds are always zeroed because the time editor shows only hours and
      // minutes; for example 14:07:42 saved unchanged becomes 14:07:00.
      BAbsTime newValue =
        BAbsTime.make(date.getYear(), date.getMonth(), date.getDay(),
                      time.getHour(), time.getMinute(), 0, 0, (BTimeZone)timeZoneDropDown.getSelectedItem());

      if (!systemPlatformService.getIsServiceReadonly())
      {
        systemPlatformService.set(BSystemPlatformService.systemTime, newValue, cx);
      }

      isTimeModified = false;
    }

    // The zone is set after the time so that both reach the service before the single
    // savePlatformServiceProperties call below.
    if (isTimeZoneModified)
    {
      if (!systemPlatformService.getIsServiceReadonly())
        systemPlatformService.setTimeZone((BTimeZone)timeZoneDropDown.getSelectedItem());
      isTimeZoneModified = false;
    }

    // Persist changes with the PlatformServiceContainer
    systemPlatformService.savePlatformServiceProperties();

    // Notify user if new property values require a reboot or station restart
    if (rebootFieldDirty)
    {
      if (!systemPlatformService.getIsServiceReadonly())
      {
        if (BDialog.YES ==
          BDialog.confirm(this,
            getLexicon().getText("SystemPlatformServicePlugin.rebootNow.title"),
            getLexicon().getText("SystemPlatformServicePlugin.rebootNow.message")))
          systemPlatformService.reboot();
      }
      else BDialog.message(this,
        getLexicon().getText("SystemPlatformServicePlugin.rebootRequired.title"),
        getLexicon().getText("SystemPlatformServicePlugin.rebootRequired.message"));
    }
    else if (restartFieldDirty)
    {
      // Restarting needs at least restricted daemon access; otherwise the user is only told a
      // restart is required.
      if (systemPlatformService.getLocalDaemonAccess().atLeast(BDaemonAccessLevel.restricted))
      {
        if (BDialog.YES ==
          BDialog.confirm(this,
            getLexicon().getText("SystemPlatformServicePlugin.restartNow.title"),
            getLexicon().getText("SystemPlatformServicePlugin.restartNow.message")))
          systemPlatformService.restartStation();
      }
      else BDialog.message(this,
        getLexicon().getText("SystemPlatformServicePlugin.restartRequired.title"),
        getLexicon().getText("SystemPlatformServicePlugin.restartRequired.message"));
    }

    // Reset the reboot and restart flags
    rebootFieldDirty = restartFieldDirty = false;
    }
    finally
    {
      // Cleared even if a step above throws, so component events are handled again after the save.
      saving = false;
    }

    return value;
  }


  public void handleComponentEvent(BComponentEvent evt)
  {
    // Events raised by this view's own writes during save are ignored so they do not reload the
    // editors mid-save.
    if (!saving && (evt.getSlot().isProperty()))
    {
      if (evt.getSourceComponent() instanceof BSystemPlatformService)
      {
        BSystemPlatformService systemPlatformService =
          (BSystemPlatformService)evt.getSourceComponent();
        Property property = evt.getSlot().asProperty();


        Object propertyValue = systemPlatformService.get(property);

        // Check for changes in system time property
        if (property == BSystemPlatformService.systemTime)
        {
          // Update editors with the new time unless the user has
          // pending time edits
          if (!isTimeModified)
          {
            // The event's new time is shown in the service's current zone, which may differ from
            // the zone picked but not yet saved.
            loadTimeEditors(((BAbsTime)propertyValue).getMillis(),
                            systemPlatformService.getTimeZone(),
                            getCurrentContext());
          }
        }
        else if (property == BSystemPlatformService.timeZone)
        {
          // Update the drop down with the new time zone unless the user
          // has a pending time zone edit
          if (!isTimeZoneModified)
          {
            timeZoneDropDown.setSelectedItem(systemPlatformService.getTimeZone());
          }
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Action events
  ////////////////////////////////////////////////////////////////

  public void doTimeModified()
  {
    if (!isModifiedStateLocked())
    {
      isTimeModified = true;
      invoke(setModified, null, null);
    }
  }

  public void doTimeZoneModified()
  {
    if (!isModifiedStateLocked())
    {
      isTimeZoneModified = true;
      // A zone change is treated as needing a restart when station restart is allowed, and a
      // reboot otherwise.
      if (!restartEnabled) rebootFieldDirty = true;
      else restartFieldDirty = true;

      invoke(setModified, null, null);
    }
  }


  /**
   * The main UI layout manager for the widget.
   */
  protected BGridPane ledgerPane;

  /**
   * Time and date field editors.
   */
  private BWbFieldEditor timeEditor;
  private BDateFE dateEditor;

  /**
   * Time zone drop down.
   */
  private BListDropDown timeZoneDropDown;

  /**
   * The panel that holds the workbench buttons.
   */
  private BButtonPane buttonPane;

  private boolean isTimeModified = false;
  private boolean isTimeZoneModified = false;

  protected boolean saving = false;
  protected boolean loading = false;
  protected boolean restartEnabled = false;
  private boolean restartFieldDirty = false;
  private boolean rebootFieldDirty = false;

  private BSystemPlatformService systemPlatformService = null;

  // Facets used to create appropriate field editor for time
  private static final BFacets HOUR_MINUTE =
    BFacets.make(new String[]
      {
        "timeFormat",
        "showDate",
        "showTime",
        "showSeconds"
      },
    new BIDataValue[]
      {
        BString.make("HH:mm"),
        BBoolean.FALSE,
        BBoolean.TRUE,
        BBoolean.FALSE
      }
    );


  /**
   * This class is a simple list model implementation for the
   * time zone drop down.
   *
   * Model is read only - there is no way to add or remove custom
   * time zones.
   */
  private static class ZoneListModel
      extends ListModel
  {

    /**
     * @param zones the vector holding the available time zones
     */
    public ZoneListModel(BVector zones)
    {
      // Only BTimeZone children of the vector become items; other children are skipped.
      items = (BTimeZone[])zones.getChildren(BTimeZone.class);
    }


    /**
     * @see javax.baja.ui.list.ListModel#getItemCount()
     */
    public int getItemCount()
    {
      return items.length;
    }


    /**
     * Retrieve the time zone at the given row.
     *
     * @param row index of the item
     * @return the time zone at that row
     */
    public BTimeZone getTimeZone(int row)
    {
      return items[row];
    }


    /**
     * @see javax.baja.ui.list.ListModel#getItem(int)
     */
    public Object getItem(int row)
    {
      return getTimeZone(row);
    }

    BTimeZone[] items;
  }
}
