/*
 * Panel holding a three-column grid of check boxes, one for each ordinal in the BMbusBaudRate
 * range, with only the 300 box checked at first. Each box is named after its escaped ordinal.
 * getSelectedBaudRates unescapes and parses those names to rebuild the rates, so a box's name is
 * the only link back to its rate.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.enums.BMbusBaudRate;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;

/**
 * BAddressAndBaudRateRange is a gui panel for selecting baud rates.
 */
public class BAddressAndBaudRateRange
      extends BGridPane
{
  public BAddressAndBaudRateRange()
  {
    init();
  }

  public BAddressAndBaudRateRange(BWidget mainWidget)
  {
    init();
  }

  private void init()
  {
    setColumnCount(1);

    baudRatesPane.setRowGap(20);
    baudRatesPane.setColumnGap(10);
    baudRatesPane.setHalign(BHalign.left);
    baudRatesPane.setValign(BValign.center);
    baudRatesPane.setColumnCount(3);

    int[] rangeOrdinals = BMbusBaudRate.baud300.getRange().getOrdinals();
    // The range is walked from its last ordinal to its first, so the boxes fill rows of three in
    // reverse range order.
    for (int i = rangeOrdinals.length - 1; i > -1; i--)
    {
      // The box label is the rate's display tag, and it starts checked only when its ordinal is
      // 300.
      BCheckBox newOption = new BCheckBox(BMbusBaudRate.make(rangeOrdinals[i]).getDisplayTag(null),
                                          rangeOrdinals[i] == 300);
      // The ordinal is escaped so it can serve as a child slot name; getSelectedBaudRates reverses
      // this with unescape and parseInt.
      baudRatesPane.add(SlotPath.escape(String.valueOf(rangeOrdinals[i])), newOption);
    }

    add("baudRatesPane", baudRatesPane);
  }

  /**
   * Returns the selected baud rates in a Vector of BMbusBaudRate.
   */
  public BVector getSelectedBaudRates()
  {
    BVector results = new BVector();

    // Only the check box children of the grid are read, in the order the pane returns them.
    Object[] chkBoxes = baudRatesPane.getChildren(BCheckBox.class);
    for (int i = 0; i < chkBoxes.length; i++)
    {
      BCheckBox currentItem = (BCheckBox)chkBoxes[i];
      // Unchecked boxes are skipped, so with nothing checked the returned vector is empty.
      if (currentItem.getSelected())
        results.add(null, BMbusBaudRate.make(Integer.parseInt(SlotPath.unescape(currentItem.getName()))));
    }

    return results;
  }

  private BGridPane baudRatesPane = new BGridPane();

  /////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressAndBaudRateRange.class);
}
