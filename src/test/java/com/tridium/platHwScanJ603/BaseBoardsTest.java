package com.tridium.platHwScanJ603;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.baja.nre.util.Array;

import org.junit.jupiter.api.Test;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.util.BHardwareRef;
import com.tridium.platHwScanJ645.BJ645Board;

/** The two base boards configure their ports and option slot from the option cards' function codes. */
class BaseBoardsTest
{
  private static Array<String> codes(String... c)
  {
    Array<String> a = new Array<>(String.class);
    for (String s : c) a.add(s);
    return a;
  }

  @Test void emptySlotAndStandardPorts()
  {
    BJ603Board j603 = new BJ603Board();
    j603.autoConfig(codes("FF", "FF"), true);
    assertTrue(j603.getOptionSlot1().isEmpty());
    assertEquals(BHwScanStatusEnum.empty, j603.getOptionSlot1().getContents());
    assertEquals("COM1", j603.getDisplayName(BJ603Board.COM1, null));
    Vector<BHardwareRef> refs = j603.getHardwareRefs();
    assertEquals(14, refs.size());
    assertEquals("COM1", refs.get(4).getDescription());
    assertEquals("module://platHwScanJ603/platHwScanJ603/J603Board.px", j603.getView(null));

    BJ645Board j645 = new BJ645Board();
    j645.autoConfig(codes("FF", "FF"), true);
    assertEquals(15, j645.getHardwareRefs().size());
  }

  /** A card the catalog does not know is put in the slot as an unknown card of its codes; the slot is no longer empty. */
  @Test void unknownCardInSlot()
  {
    for (BBaseBoard board : new BBaseBoard[] { new BJ603Board(), new BJ645Board() })
    {
      board.autoConfig(codes("12", "A0"), true);
      BOptionCard card = (BOptionCard)((com.tridium.platHwScan.optionCards.BOptionSlot)board.get("optionSlot1")).getContents();
      assertEquals("12 A0", card.getString(BOptionCard.functionCodes));
      assertFalse(((com.tridium.platHwScan.optionCards.BOptionSlot)board.get("optionSlot1")).isEmpty());
    }
  }
}
