/*
 * Loads border, layout and layout dimension values into their field editors and checks what
 * saveValue returns. The border editor picks its mode from the value: all sides when every side
 * matches, each side otherwise. The two modes are radio buttons, found by walking the widget tree
 * in order. Selecting a mode's toggle command carries the values across modes, and the layout
 * editors must give back the values they loaded.
 */
package com.tridium.workbench.fieldeditors.bajaui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLayout;
import javax.baja.ui.BLayoutDimension;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;

import org.junit.jupiter.api.Test;

/** The border, layout and layout dimension editors load a value into their cell editors and save it back. */
class BajauiFieldEditorsTest
{
  /**
   * Solid brushes, compared by equality with the brushes of the saved sides.
   */
  private static final BBrush RED = BBrush.makeSolid(BColor.make(255, 0, 0));
  private static final BBrush BLUE = BBrush.makeSolid(BColor.make(0, 0, 255));

  @Test
  void borderWithFourSameSidesIsEditedAsOne()
    throws Exception
  {
    BBorderFE fe = new BBorderFE();
    // One width, style and brush make four equal sides, which selects the first radio button.
    fe.loadValue(BBorder.make(2, BBorderStyle.DASHED, RED));
    assertTrue(radio(fe, 0).isSelected(), "the all-sides mode");
    BBorder saved = (BBorder)fe.saveValue();
    assertEquals(2, saved.leftWidth);
    assertEquals(BBorderStyle.DASHED, saved.bottomStyle);
    assertEquals(RED, saved.rightBrush);
  }

  @Test
  void eachSideKeepsWhatItsStyleDraws()
    throws Exception
  {
    BBorderFE fe = new BBorderFE();
    // The groups are top, right, bottom and left, as the saved fields show: right is 3 and blue,
    // bottom is inset, and left has no border.
    fe.loadValue(BBorder.make(1, BBorderStyle.SOLID, RED, 3, BBorderStyle.DOTTED, BLUE,
                              4, BBorderStyle.INSET, RED, 5, BBorderStyle.NONE, BLUE));
    assertTrue(radio(fe, 1).isSelected(), "the each-side mode");
    BBorder saved = (BBorder)fe.saveValue();
    assertEquals(3, saved.rightWidth);
    assertEquals(BLUE, saved.rightBrush);
    // an inset side draws with a fixed width and no brush, a side with no border neither
    assertEquals(1, saved.bottomWidth);
    assertEquals(BBrush.DEFAULT, saved.bottomBrush);
    assertEquals(BBorderStyle.NONE, saved.leftStyle);
    assertEquals(1, saved.leftWidth);
    assertEquals(BBrush.DEFAULT, saved.leftBrush);
  }

  @Test
  void switchingModesCarriesTheValuesAcross()
    throws Exception
  {
    BBorderFE fe = new BBorderFE();
    fe.loadValue(BBorder.make(2, BBorderStyle.SOLID, RED, 3, BBorderStyle.DOTTED, BLUE,
                              4, BBorderStyle.DASHED, RED, 5, BBorderStyle.SOLID, BLUE));
    // to "all": the top side stands for every side
    ((ToggleCommand)radio(fe, 0).getCommand()).setSelected(true);
    BBorder all = (BBorder)fe.saveValue();
    assertEquals(2, all.rightWidth);
    assertEquals(BBorderStyle.SOLID, all.bottomStyle);
    assertEquals(RED, all.leftBrush);

    // back to "each": every side starts from the all-sides values
    ((ToggleCommand)radio(fe, 1).getCommand()).setSelected(true);
    BBorder each = (BBorder)fe.saveValue();
    assertEquals(2, each.leftWidth);
    assertEquals(RED, each.bottomBrush);
  }

  @Test
  void layoutAndDimensionRoundTrip()
    throws Exception
  {
    BLayoutFE layout = new BLayoutFE();
    BLayout ly = BLayout.make(10, BLayout.ABS, 20, BLayout.PERCENT, 30, BLayout.PERCENT, 0, BLayout.PREF);
    layout.loadValue(ly);
    // Compared by encoded string, which covers all four dimensions and their units.
    assertEquals(ly.encodeToString(), ((BLayout)layout.saveValue()).encodeToString());
    layout.loadValue(BLayout.FILL);
    // FILL comes back as the very same instance, not merely an equal one.
    assertSame(BLayout.FILL, layout.saveValue());

    BLayoutDimensionFE dim = new BLayoutDimensionFE();
    dim.loadValue(BLayoutDimension.make(50, BLayout.PERCENT));
    assertEquals(BLayoutDimension.make(50, BLayout.PERCENT), dim.saveValue());
    // a preferred size keeps its number hidden
    dim.loadValue(BLayoutDimension.make(7, BLayout.PREF));
    // Though the number is hidden, the 7 survives the round trip.
    assertEquals(BLayoutDimension.make(7, BLayout.PREF), dim.saveValue());
  }

  /** The i-th radio button of the editor's tree. */
  private static BRadioButton radio(BWidget w, int i)
  {
    List<BRadioButton> found = new ArrayList<>();
    collect(w, found);
    // Buttons are collected parent before children, so index 0 is the first radio in tree order
    // and index 1 the second.
    return found.get(i);
  }

  private static void collect(BWidget w, List<BRadioButton> found)
  {
    if (w instanceof BRadioButton) found.add((BRadioButton)w);
    for (BWidget kid : w.getChildWidgets()) collect(kid, found);
  }
}
