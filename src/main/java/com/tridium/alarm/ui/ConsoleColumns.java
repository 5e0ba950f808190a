/*
 * Holds the ordered columns of the alarm console table and the rules for turning an alarm record
 * into each cell. The constructor makes one column per property of a prototype BAlarmRecord, with
 * time-typed properties as TimeColumn. Callers may then append or remove DataColumns that read
 * keys from the record's alarm data. After any change they call fireModified to tell the attached
 * ConsoleTableModels. Until init supplies an alarm service view and context, the alarm class
 * column shows raw class names; after it, display names are fetched per station and cached.
 */
package com.tridium.alarm.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;

/**
 * All columns in a {@link BAlarmConsole}
 */
public class ConsoleColumns
{
  public ConsoleColumns()
  {
    // A default-id prototype is only used to enumerate the fixed record properties in their
    // declared order.
    BAlarmRecord prototype = new BAlarmRecord(BUuid.DEFAULT);
    Property[] props = prototype.getPropertiesArray();
    columns = new ArrayList<Column>(props.length);
    for (Property prop : props)
    {
      if (prop.getType() == BAbsTime.TYPE)
        columns.add(new TimeColumn (prop));
      else
        columns.add(new PropertyColumn (prop));
    }
  }

  public void init(BIAlarmServiceView alarmServiceView, Context cx)
  {
    this.alarmServiceView = alarmServiceView;
    this.cx = cx;
    this.inited = true;
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  public Column getColumn(int index)
  {
    return columns.get(index);
  }

  /**
   * Add a new column based on the AlarmData key.
   */
  public void addDataColumn(String name, String key)
  {
    // Keys are stored escaped; dataColumnIndex escapes its argument the same way, so callers
    // always pass unescaped keys. Duplicates are not checked.
    columns.add(new DataColumn(name, SlotPath.escape(key)));
  }

  public int removeDataColumn(String key)
  {
    // Only the first matching column is removed; the returned index is -1 if none matched.
    int index = dataColumnIndex(key);
    if (index != -1)
      columns.remove(index);
    return index;
  }

  public int dataColumnIndex(String key)
  {
    int count = columns.size();
    for (int i=0; i<count; ++i)
    {
      Column c = columns.get(i);
      if (c instanceof DataColumn && ((DataColumn)c).key.equals(SlotPath.escape(key)))
        return i;
    }
    return -1;
  }

  public void addModel(ConsoleTableModel model)
  {
    models.add(model);
  }

  public void removeModel(ConsoleTableModel model)
  {
    models.remove(model);
  }

  /**
   * Notify any attached models that the columns were modified.
   */
  public void fireModified()
  {
    // Column edits do not notify models on their own; callers must invoke this afterwards.
    int count = models.size();
    for (int i=0; i<count; ++i)
      models.get(i).columnsModified();
  }


  public static abstract class Column
  {
    public abstract String getName();

    public abstract String getQueryName();

    public abstract Object getValue(BAlarmRecord rec);

    /**
     * Default ignores the context; PropertyColumn overrides it to render source names.
     */
    public Object getValue(BAlarmRecord rec, Context cx)
    {
      return getValue(rec);
    }
  }

  /**
   * Wrapper for a fixed property slot on BAlarmRecord
   */
  public class PropertyColumn
    extends Column
  {
    public PropertyColumn(Property prop)
    {
      this.prop = prop;
    }

    public String getName()
    {
      return prop.getDefaultDisplayName(null);
    }

    public Object getValue(BAlarmRecord rec)
    {
      return getValue(rec, null);
    }
    public Object getValue(BAlarmRecord rec, Context cx)
    {
      // When alarm data carries a non-default sourceName, its text, rendered with the context, is
      // used as a BFormat pattern evaluated against the record; otherwise the raw source property
      // is shown.
      if (prop.equals(BAlarmRecord.source))
      {
        BString sourceName = (BString)rec.getAlarmData().get("sourceName");
        if ((sourceName == null) || (sourceName == BString.DEFAULT))
        {
          return rec.get(prop);
        }
        return BFormat.make(sourceName.toString(cx)).format(rec);
      }
      else if (prop.equals(BAlarmRecord.alarmClass))
        return getAlarmClassDisplayName(rec);
      else
        return rec.get(prop);
    }

    public String getQueryName()
    {
      return prop.getName();
    }

    private Property prop;
  }

  public class TimeColumn
      extends PropertyColumn
  {
    public TimeColumn(Property prop)
    {
      super(prop);
    }

    @Override
    public Object getValue(BAlarmRecord rec)
    {
      // Time properties fall through to rec.get in PropertyColumn, so this cast raises
      // ClassCastException if a value is not a BAbsTime.
      return (BAbsTime)super.getValue(rec);
    }
  }

  /**
   * Wrapper for custom columns based on key in AlarmData
   */
  public class DataColumn
    extends Column
  {
    public DataColumn(String name, String key)
    {
      this.name = name;
      this.key  = key;
    }

    public String getName()
    {
      // The name is resolved once and cached: an explicit name, else the lexicon entry
      // "alarmData."+key, else a friendly form of the key; unescaping is applied on every call.
      if (name == null)
        name = lexicon.get("alarmData."+key, null);
      if (name == null)
        name = TextUtil.toFriendly(key);
      return SlotPath.unescape(name);
    }

    public String getKey()
    {
      return key;
    }

    public Object getValue(BAlarmRecord rec)
    {
      // "sourceOrd" returns the record's source ord list itself instead of a formatted alarm data
      // value.
      if (key.equals("sourceOrd"))
        return rec.getSource();
      else
        return rec.getFormattedAlarmDataValue(key, null);
    }

    public String getQueryName()
    {
      return "alarmData." + key;
    }

    private String name, key;

  }

  private class AlarmClassKey
  {
    String station;
    String alarmClass;

    public AlarmClassKey(String station, String alarmClass)
    {
      this.station = station;
      this.alarmClass = alarmClass;
    }

    @Override
    public boolean equals(Object o)
    {
      if (o instanceof AlarmClassKey)
      {
        AlarmClassKey key = (AlarmClassKey)o;
        return key.station.equals(station) && key.alarmClass.equals(alarmClass);
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Built from the same two strings equals compares, so equal keys always hash equally.
      return new String(station + "|" + alarmClass).hashCode();
    }
  }

  protected String getAlarmClassDisplayName(BAlarmRecord rec)
  {
    String alarmClass = rec.getAlarmClass();
    if (inited)
    {
      // The last ord in the source list identifies the origin; anything from "|station:|" on is
      // cut off, e.g. "ip:host|fox:|station:|slot:/a" becomes "ip:host|fox:".
      BOrdList almSrc = rec.getSource();
      BOrd almOrd = almSrc.get(almSrc.size()-1);
      String station = almOrd.toString();
      if (station.indexOf("|station:|") >= 0)
      {
        station = station.substring(0, station.indexOf("|station:|"));
      }
      AlarmClassKey key = new AlarmClassKey(station, alarmClass);
      String displayName = alarmClassDisplayNames.get(key);
      if (displayName == null)
      {
        BAlarmService alarmSvc = alarmServiceView.getAlarmService(rec);
        // Without a service the raw class name is returned and not cached, so a later call can
        // still resolve it.
        if (alarmSvc == null)
        {
          displayName = alarmClass;
        }
        else
        {
          displayName = alarmSvc.getAlarmClassDisplayName(BString.make(alarmClass), cx).toString();
          alarmClassDisplayNames.put(key, displayName);
        }
      }
      return displayName;
    }
    else
    {
      return alarmClass;
    }
  }

  protected List<Column> columns;
  protected List<ConsoleTableModel> models = new ArrayList<ConsoleTableModel>();
  protected BIAlarmServiceView alarmServiceView;
  /**
   * Display names per station and alarm class; in this class entries are only added, never
   * removed.
   */
  protected Map<AlarmClassKey, String> alarmClassDisplayNames = new HashMap<AlarmClassKey, String>();
  private boolean inited = false;
  Context cx;
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmConsole.class);

}
