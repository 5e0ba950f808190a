/*
 * Tests two converter field editors on small converter types declared here. The numeric one starts
 * with a single range from 0 to 10 mapped to "low", with "none" as its default. The status one has
 * a black brush property for each status. Each test loads a converter into its editor, acts on it,
 * saves, and reads the converter's properties back.
 */
package com.tridium.px.editor.fieldeditors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.converters.BINumericToSimple;
import javax.baja.converters.BIStatusToSimple;
import javax.baja.converters.BNumericToSimpleMap;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.status.BStatus;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BWidget;

import org.junit.jupiter.api.Test;

/** The px converter editors edit a numeric range map and the status colours of a binding's converters. */
class ConverterFieldEditorsTest
{
  /**
   * A minimal numeric converter registered through Sys.loadType, with one map property read and
   * written by getMap and setMap.
   */
  public static class BNumConv extends BStruct implements BINumericToSimple
  {
    /**
     * One range with minimum 0 and maximum 10 that maps to "low", and "none" as the map's default.
     */
    public static final Property map = newProperty(0, BNumericToSimpleMap.make(new double[] { 0 }, new double[] { 10 },
      new BSimple[] { BString.make("low") }, BString.make("none")), null);
    public BNumericToSimpleMap getMap() { return (BNumericToSimpleMap)get(map); }
    public void setMap(BNumericToSimpleMap m) { set(map, m, null); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNumConv.class);
  }

  /**
   * Every status brush starts black, so the test can tell which ones the editor writes.
   */
  public static class BStatusConv extends BIStatusToSimple
  {
    public static final Property alarm = newProperty(0, BColor.black.toBrush(), null);
    public static final Property disabled = newProperty(0, BColor.black.toBrush(), null);
    public static final Property fault = newProperty(0, BColor.black.toBrush(), null);
    public static final Property down = newProperty(0, BColor.black.toBrush(), null);
    public static final Property stale = newProperty(0, BColor.black.toBrush(), null);
    public static final Property overridden = newProperty(0, BColor.black.toBrush(), null);
    public static final Property nullStatus = newProperty(0, BColor.black.toBrush(), null);
    public static final Property unackedAlarm = newProperty(0, BColor.black.toBrush(), null);
    public static final Property ok = newProperty(0, BColor.black.toBrush(), null);
    public BSimple getAlarm() { return (BSimple)get(alarm); }
    public void setAlarm(BSimple v) { set(alarm, v, null); }
    public BSimple getDisabled() { return (BSimple)get(disabled); }
    public void setDisabled(BSimple v) { set(disabled, v, null); }
    public BSimple getFault() { return (BSimple)get(fault); }
    public void setFault(BSimple v) { set(fault, v, null); }
    public BSimple getDown() { return (BSimple)get(down); }
    public void setDown(BSimple v) { set(down, v, null); }
    public BSimple getStale() { return (BSimple)get(stale); }
    public void setStale(BSimple v) { set(stale, v, null); }
    public BSimple getOverridden() { return (BSimple)get(overridden); }
    public void setOverridden(BSimple v) { set(overridden, v, null); }
    public BSimple getNullStatus() { return (BSimple)get(nullStatus); }
    public void setNullStatus(BSimple v) { set(nullStatus, v, null); }
    public BSimple getUnackedAlarm() { return (BSimple)get(unackedAlarm); }
    public void setUnackedAlarm(BSimple v) { set(unackedAlarm, v, null); }
    public BSimple getOk() { return (BSimple)get(ok); }
    public void setOk(BSimple v) { set(ok, v, null); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BStatusConv.class);
  }

  /** A range added after 0-10 starts at 10 (ranges kept in sync) and is saved into the map. */
  @Test void numericEditorAddsASyncedRange() throws Exception
  {
    BNumConv conv = new BNumConv();
    BINumericToSimpleFE fe = new BINumericToSimpleFE();
    fe.loadValue(conv);
    // Presses the add button found by its text, adding a second range after 0-10.
    press(fe, "commands.add");
    // Saving writes the edited ranges back into the converter's map property.
    fe.saveValue();
    BNumericToSimpleMap m = conv.getMap();
    assertEquals(2, m.size(), fe.toTreeString());
    // The new range starts at the previous maximum of 10, giving 0-10 followed by a range from 10.
    assertEquals(10.0, m.getMinimums()[1]);
    assertEquals("none", m.getDefault().toString());
  }

  /** "Use foreground" loads the status foreground colours, which saving writes to the converter. */
  @Test void statusEditorAppliesTheStatusColours() throws Exception
  {
    BStatusConv conv = new BStatusConv();
    BIStatusToSimpleFE fe = new BIStatusToSimpleFE();
    fe.loadValue(conv);
    // Calls useFg directly rather than through a button.
    fe.useFg();
    fe.saveValue();
    assertEquals(BStatus.alarmFg.toBrush(), conv.getAlarm());
    assertEquals(BStatus.staleFg.toBrush(), conv.getStale());
    // ok ends up as a solid brush of BColor.NULL rather than black, so it too is overwritten.
    assertEquals(BBrush.makeSolid(BColor.NULL), conv.getOk());
  }

  private static void press(BWidget w, String label)
  {
    // A matching button is pressed and its children are skipped. Any other widget is searched
    // below, so every matching button in the tree is pressed.
    if (w instanceof BAbstractButton && label.equals(((BAbstractButton)w).getText())) { ((BAbstractButton)w).press(); return; }
    for (BWidget k : w.getChildWidgets()) press(k, label);
  }
}
