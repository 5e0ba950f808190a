package com.tridium.mbus.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tridium.mbus.enums.BMbusDeviceTypeId;
import com.tridium.mbus.types.BMbusPrimaryAddressRange;
import com.tridium.mbus.types.BMbusSecondaryAddressFilters;

import java.util.ArrayList;
import java.util.List;

import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.jupiter.api.Test;

/**
 * The address field editors, as the registry picks them for their values: a primary range saves
 * its start and end (0 to 250, start not past end); secondary filters keep a three letter
 * manufacturer code in upper case and the device type they were loaded with.
 */
class BMbusAddressFETest
{
  static List<BTextField> fields(BWidget w, List<BTextField> r)
  {
    if (w instanceof BTextField) r.add((BTextField)w);
    for (BWidget kid : w.getChildWidgets()) fields(kid, r);
    return r;
  }

  @Test
  void rangesAndFiltersAreSavedOrRefused() throws Exception
  {
    BMbusPrimaryAddressRange range = new BMbusPrimaryAddressRange();
    BWbFieldEditor fe = BWbFieldEditor.makeFor(range);
    List<BTextField> f = fields(fe, new ArrayList<>());
    f.get(0).setText("5");
    f.get(1).setText("20");
    fe.saveValue();
    assertEquals(5, range.getStart());
    assertEquals(20, range.getEnd());
    f.get(0).setText("30");
    assertThrows(CannotSaveException.class, fe::saveValue);
    f.get(0).setText("251");
    assertThrows(CannotSaveException.class, fe::saveValue);

    BMbusSecondaryAddressFilters filters = new BMbusSecondaryAddressFilters();
    filters.setDeviceTypeId(BMbusDeviceTypeId.water);
    BWbFieldEditor sfe = BWbFieldEditor.makeFor(filters);
    ((BMbusSecondaryAddressFE)sfe).manuField.setText("abcd");
    ((BMbusSecondaryAddressFE)sfe).versionField.setText("7");
    sfe.saveValue();
    assertEquals("ABC", filters.getManufacturer());
    assertEquals(7, filters.getVersionNumber());
    assertEquals(BMbusDeviceTypeId.water, filters.getDeviceTypeId());
  }
}
