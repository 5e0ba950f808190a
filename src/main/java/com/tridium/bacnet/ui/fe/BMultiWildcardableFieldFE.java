package com.tridium.bacnet.ui.fe;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BMultiWildcardableFieldFE edits a value made of several numeric fields
 * (a BACnet date or time), each of which may be the wildcard: one text
 * field per field, "*" for the wildcard. A subclass sets fields, in the
 * order they are shown, and reads and writes each field's value.
 */
@NiagaraType
public abstract class BMultiWildcardableFieldFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiWildcardableFieldFE.class);

  public BMultiWildcardableFieldFE()
  {
    setContent(pane);
  }

  /** A typed text is read into its field before the editor reports the change. */
  public void doSetModified()
  {
    if (fields != null)
      for (WCField f : fields) f.read();
    super.doSetModified();
  }

  protected void doSetReadonly(boolean readonly)
  {
    if (fields != null)
      for (WCField f : fields) f.text.setEditable(!readonly);
  }

  /** The fields of the value, in the order they are shown. */
  protected WCField[] fields;

  private final BGridPane pane = new BGridPane(8);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * One field: its value (the wildcard is stored as the value whose text
   * is "*"), shown in a text field of the editor.
   */
  public abstract class WCField
  {
    protected WCField(String label, int columns)
    {
      text = new BTextField("*", columns);
      pane.add(null, new javax.baja.ui.BLabel(label));
      pane.add(null, text);
      linkTo(null, text, BTextField.textModified, setModified);
    }

    /** Shows the value. */
    public void set(int v)
    {
      value = v;
      text.setText(isWildcard() ? "*" : toText(v));
    }

    /** Reads the typed text (a number in the field's range, or "*"). */
    void read()
    {
      String t = text.getText().trim();
      if (t.equals("*") || t.isEmpty()) { value = wildcard(); return; }
      try
      {
        int v = fromText(t);
        if (v >= min() && v <= max()) value = v;
      }
      catch (NumberFormatException e)
      {
        // not a number: the value stays
      }
    }

    public boolean isWildcard() { return value == wildcard(); }

    /** The value that stands for the wildcard. */
    protected int wildcard() { return 255; }
    protected abstract int min();
    protected abstract int max();
    protected String toText(int v) { return String.valueOf(v); }
    protected int fromText(String t) { return Integer.parseInt(t); }

    public int value = 255;
    final BTextField text;
  }

  public class HourField extends WCField
  {
    public HourField() { super("h", 2); }
    protected int min() { return 0; }
    protected int max() { return 23; }
  }

  public class MinuteField extends WCField
  {
    public MinuteField() { super("m", 2); }
    protected int min() { return 0; }
    protected int max() { return 59; }
  }

  public class SecondField extends WCField
  {
    public SecondField() { super("s", 2); }
    protected int min() { return 0; }
    protected int max() { return 59; }
  }

  public class HundredthField extends WCField
  {
    public HundredthField() { super("1/100", 2); }
    protected int min() { return 0; }
    protected int max() { return 99; }
  }

  /** The year, shown as the year; set from and read as years since 1900 plus 1900. */
  public class YearField extends WCField
  {
    public YearField() { super("year", 4); value = wildcard(); }
    public void set(int yearsSince1900) { super.set(yearsSince1900 + 1900); }
    protected int wildcard() { return 255 + 1900; }
    protected int min() { return 1900; }
    protected int max() { return 2154; }
  }

  /** The month, zero based (January 0). */
  public class MonthField extends WCField
  {
    public MonthField() { super("month", 2); value = wildcard(); }
    protected int wildcard() { return 254; }
    protected int min() { return 0; }
    protected int max() { return 11; }
    protected String toText(int v) { return String.valueOf(v + 1); }
    protected int fromText(String t) { return Integer.parseInt(t) - 1; }
  }

  public class DayField extends WCField
  {
    public DayField() { super("day", 2); }
    protected int min() { return 1; }
    protected int max() { return 31; }
  }

  /** The day of the week, Monday 1 to Sunday 7. */
  public class WeekdayField extends WCField
  {
    public WeekdayField() { super("weekday", 1); }
    protected int min() { return 1; }
    protected int max() { return 7; }
  }
}
