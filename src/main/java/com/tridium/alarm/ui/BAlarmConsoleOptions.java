/*
 * Stores the alarm console's user preferences as typed component properties: acknowledgement
 * notes, sounds, priority colors, time zone display, column layout and sort, alarm filters, class
 * mappings and acknowledgement responses. getDefault lazily creates or loads one shared instance.
 * While doing so it relabels each filter entry with lexicon text keyed by the entry's name. When
 * no workbench application is running, the instance is built directly and save does nothing, so
 * preferences are only persisted inside an application. A box-transport RPC method returns the
 * same shared instance encoded as a BSON string.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmFilterSet;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.options.BUserOptions;
import javax.baja.ui.util.UiLexicon;

/**
 * BAlarmConsoleOptions holds the preferences of the alarm console
 * 
 */
public class BAlarmConsoleOptions 
  extends BUserOptions
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public final static Property notesRequiredOnAck = newProperty(0, false, null);
  public boolean getNotesRequiredOnAck() { return getBoolean(notesRequiredOnAck); }
  public void setNotesRequiredOnAck(boolean v) { setBoolean(notesRequiredOnAck, v, null); }
  
  public final static Property soundsEnabled = newProperty(0, true, null);
  public boolean getSoundsEnabled() { return getBoolean(soundsEnabled); }
  public void setSoundsEnabled(boolean v) { setBoolean(soundsEnabled, v, null); }
  /**
  * Slot for the defaultSoundFile property.
  */
  public final static Property defaultSoundFile = newProperty(0,BOrd.make("module://alarm/com/tridium/alarm/ui/sounds/smallBeep.wav"), 
    BFacets.make("targetType", BString.make("file:AudioFile")));
  public BOrd getDefaultSoundFile() { return (BOrd)get(defaultSoundFile); }
  public void setDefaultSoundFile(BOrd v) { set(defaultSoundFile, v, null); }

  public final static Property continuousAlarm = newProperty(0, false, null);
  public boolean getContinuousAlarm() { return getBoolean(continuousAlarm); }
  public void setContinuousAlarm(boolean v) { setBoolean(continuousAlarm, v, null); }

  /**
   * Default of 10000 ms, which is 10 seconds.
   */
  public final static Property continuousAlarmDelay = newProperty(0, BRelTime.make(10000L), null);
  public BRelTime getContinuousAlarmDelay() { return (BRelTime)get(continuousAlarmDelay); }
  public void setContinuousAlarmDelay(BRelTime v) { set(continuousAlarmDelay, v, null); }
  
  /**
   * Hidden from the options editor; getDefault reads the BFilterEntry properties of this set to
   * give them lexicon labels.
   */
  public final static Property alarmFilters = newProperty(Flags.HIDDEN, new BAlarmFilterSet(), null);
  public BFilterSet getAlarmFilters() { return (BFilterSet)get(alarmFilters); }
  public void setAlarmFilters(BFilterSet v) { set(alarmFilters, v, null); }
  
  /**
   * Each of the three priority colors defaults to the current theme's table window background
   * color, read when the class loads; the cast requires that brush to be a solid brush.
   */
  public final static Property lowPriorityColor = newProperty(0, ((BBrush.Solid) Theme.table().getWindowBackground().getPaint()).getColor(), null);  
  public BColor getLowPriorityColor() { return (BColor)get(lowPriorityColor); }
  public void setLowPriorityColor(BColor v) { set(lowPriorityColor, v, null); }

  public final static Property midPriorityColor = newProperty(0, ((BBrush.Solid) Theme.table().getWindowBackground().getPaint()).getColor(), null); 
  public BColor getMidPriorityColor() { return (BColor)get(midPriorityColor); }
  public void setMidPriorityColor(BColor v) { set(midPriorityColor, v, null); }

  public final static Property highPriorityColor = newProperty(0, ((BBrush.Solid) Theme.table().getWindowBackground().getPaint()).getColor(), null);  
  public BColor getHighPriorityColor() { return (BColor)get(highPriorityColor); }
  public void setHighPriorityColor(BColor v) { set(highPriorityColor, v, null); }
  
  /**
  * Slot for the timeZoneDisplay property.
  */
  public final static Property timeZoneDisplay = newProperty(0, BTimeZoneDisplay.console, null);  
  public BTimeZoneDisplay getTimeZoneDisplay() { return (BTimeZoneDisplay)get(timeZoneDisplay); }
  public void setTimeZoneDisplay(BTimeZoneDisplay v) { set(timeZoneDisplay, v, null); }
  

  /**
  * Slot for the displayColumns property.
  * Undisplayed Columns are hidden
  */
  public final static Property displayColumns = newProperty(Flags.HIDDEN, "0,2,3,5,6,7,14", null);
  public String getDisplayColumns() { return getString(displayColumns); }
  public void setDisplayColumns(String v) { setString(displayColumns, v, null); }

  /**
  * Slot for the sortColumn property.
  */
  public final static Property sortColumn = newProperty(Flags.HIDDEN, 7, null);
  public int getSortColumn() { return getInt(sortColumn); }
  public void setSortColumn(int v) { setInt(sortColumn, v, null); }

  /**
  * Slot for the sortAscending property.
  */
  public final static Property sortAscending = newProperty(Flags.HIDDEN, true, null);
  public boolean getSortAscending() { return getBoolean(sortAscending); }
  public void setSortAscending(boolean v) { setBoolean(sortAscending, v, null); }
  
  /**
  * Slot for the alarmDataCols property.
  */
  public final static Property alarmDataCols = newProperty(Flags.HIDDEN, new BAlarmDataCols(new String[]{"msgText"}), null);
  public BVector getAlarmDataCols() { return (BVector)get(alarmDataCols); }
  public void setAlarmDataCols(BVector v) { set(alarmDataCols, v, null); }

  /**
  * Slot for the alarmClassMapping property.
  */
  public final static Property alarmClassMapping = newProperty(0, new BAlarmClassMapping(), 
    BFacets.make("fieldEditor", BString.make("alarm:AlarmClassMappingFE")));
  public BAlarmClassMapping getAlarmClassMapping() { return (BAlarmClassMapping)get(alarmClassMapping); }
  public void setAlarmClassMapping(BAlarmClassMapping v) { set(alarmClassMapping, v, null); }
  
  /**
  * Slot for the alarmAckResponses property.
  */
  public final static Property alarmAckResponses = newProperty(0, new BVector(), 
      BFacets.make("fieldEditor", BString.make("alarm:StringListFE")));
  public BVector getAlarmAckResponses() { return (BVector)get(alarmAckResponses); }
  public void setAlarmAckResponses(BVector v) { set(alarmAckResponses, v, null); }

  /**
  * Slot for the viewInstructions property.
  */
  public final static Property viewInstructions = newProperty(0, false, null);
  public boolean getViewInstructions() { return getBoolean(viewInstructions); }
  public void setViewInstructions(boolean v) { setBoolean(viewInstructions, v, null); }

  /**
  * Slot for the instructionsDividerPosition property.
  */
  public final static Property instructionsDividerPosition = newProperty(Flags.HIDDEN, 80.0, null);
  public double getInstructionsDividerPosition() { return getDouble(instructionsDividerPosition); }
  public void setInstructionsDividerPosition(double v) { setDouble(instructionsDividerPosition, v, null); }
  
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmConsoleOptions.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public BAlarmConsoleOptions()
  {
    // The micro edition check runs for every instance, so the sound file property is hidden there
    // whether the options are loaded or created directly.
    if (UiEnv.get().isMicroEdition())
    {
      // Do not display soundfile on micro edition
      int flags = getFlags(defaultSoundFile);
      // Only HIDDEN is added; any other flags already set on the slot are kept.
      setFlags(defaultSoundFile, flags | Flags.HIDDEN);
    }
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public static BAlarmConsoleOptions getDefault()
  {
    // Built once and then cached in the static options field; every later call returns the same
    // instance.
    if (options == null)
    {
      // With no running application nothing can be loaded, so defaults are used; save skips
      // persisting in the same case.
      if (BWidget.getApplication() == null)
      {
        // without a running application the options are created directly instead of loaded
        options = new BAlarmConsoleOptions();
      }
      else
        options = (BAlarmConsoleOptions)load(TYPE);
      
      UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmConsole.class);
      SlotCursor<Property> c = options.getAlarmFilters().getProperties();
      // The cursor only stops on properties that are BFilterEntry instances, so other slots in the
      // filter set keep their labels.
      while (c.next(BFilterEntry.class))
      {
        BFilterEntry entry = (BFilterEntry)c.get(); 
        entry.setLabel(lexicon.getText(entry.getName()));
      }
    }
    return options;
  }
  
  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
  public static String getDefault(Context cx)
    throws Exception
  {
    // Encodes the shared default instance, so the caller receives the current preferences rather
    // than a freshly made object.
    return BsonEncoderPlugin.marshal(getDefault(), cx);
  }
  
  public void save()
  {
    // Without an application nothing is written, which keeps a directly created default instance
    // from being persisted.
    if (BWidget.getApplication() != null)
      super.save();
  }


  private static BAlarmConsoleOptions options;

}
