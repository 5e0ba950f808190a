package com.tridium.mbus.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.mbus.mspec.BManuSpecDef;
import com.tridium.mbus.mspec.BManuSpecDefElement;
import com.tridium.mbus.mspec.BManuSpecDefElementBit;

import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.ui.table.TableModel;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

/**
 * The definitions manager lists definitions and New adds one; the elements manager lists the
 * elements of a definition, the bit columns blank for elements that are not bits.
 */
class BManuSpecDefManagerTest
{
  @Test
  void definitionsAndElementsAreListedAndCreated() throws Exception
  {
    BFolder defs = new BFolder();
    Sys.getStation().add("mbusManuSpecDefs", defs);
    BManuSpecDef def = new BManuSpecDef();
    defs.add("acme", def);

    BManuSpecDefManager defMgr = new BManuSpecDefManager();
    defMgr.loadValue(defs);
    defMgr.getController().newCommand.invoke();
    assertEquals(2, defs.getChildren(BManuSpecDef.class).length);
    assertEquals(2, defMgr.getModel().getTable().getModel().getRowCount());

    def.add("flow", new BManuSpecDefElement());
    def.add("alarm", new BManuSpecDefElementBit());
    BManuSpecDefElementManager elemMgr = new BManuSpecDefElementManager();
    elemMgr.loadValue(def);
    TableModel rows = elemMgr.getModel().getTable().getModel();
    assertEquals(2, rows.getRowCount());
    assertEquals("", rows.getValueAt(0, 4));
    assertEquals("255", rows.getValueAt(1, 4));
  }
}
