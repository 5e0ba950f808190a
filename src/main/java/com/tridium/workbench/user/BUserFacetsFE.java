/*
 * Edits a user's facets through two sub-editors in a two-column grid: a time format and a unit
 * conversion. Links forward each sub-editor's pluginModified to this editor's setModified and pass
 * its actionPerformed through. Loading reads the "timeFormat" and "unitConversion" keys, with
 * defaults for missing ones. Saving builds a new BFacets that holds only those two keys.
 */
package com.tridium.workbench.user;

import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BTimeFormatFE;

import java.util.HashMap;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.units.BUnitConversion;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BUserFacetsFE
  extends BWbFieldEditor
{
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserFacetsFE.class);

  @SuppressWarnings("all")
  public BUserFacetsFE()
  {
    BGridPane pane = new BGridPane(2);
    pane.setColumnGap(10);
    timeFormat = new BTimeFormatFE();
    // Without this link, edits inside the sub-editor would not mark this editor as modified.
    linkTo(null, timeFormat, pluginModified, setModified);
    linkTo(null, timeFormat, actionPerformed, actionPerformed);
    pane.add(null, new BLabel(lex.getText("user.timeFormat")));
    pane.add(null, timeFormat);
    unitConversion = new BFrozenEnumFE();
    linkTo(null, unitConversion, pluginModified, setModified);
    linkTo(null, unitConversion, actionPerformed, actionPerformed);
    pane.add(null, new BLabel(lex.getText("user.unitConversion")));
    pane.add(null, unitConversion);
    setContent(pane);
  }

  @SuppressWarnings("all")
  protected void doSetReadonly(boolean readonly)
  {
    // Read-only mode is passed straight to both sub-editors.
    timeFormat.setReadonly(readonly);
    unitConversion.setReadonly(readonly);
  }

  @SuppressWarnings("all")
  protected void doLoadValue(BObject value, Context cx)
  {
    BFacets facets = (BFacets) value;
    // A missing "timeFormat" key loads as BString.DEFAULT.
    timeFormat.loadValue(facets.get("timeFormat", BString.DEFAULT));
    // A missing "unitConversion" key loads as a dynamic enum of BUnitConversion.none.
    unitConversion.loadValue(facets.get("unitConversion", BDynamicEnum.make(BUnitConversion.none)));
  }

  @SuppressWarnings("all")
  protected BObject doSaveValue(BObject input, Context cx)
    throws Exception
  {
    HashMap<String, BIDataValue> map = new HashMap<String, BIDataValue>();
    map.put("timeFormat", (BIDataValue) timeFormat.saveValue());
    // The sub-editor's enum is stored as a BDynamicEnum, the same form that doLoadValue reads
    // back.
    map.put("unitConversion", BDynamicEnum.make((BEnum) unitConversion.saveValue()));
    return BFacets.make(map);
  }

  static final Lexicon lex = UiLexicon.bajaui();
  BWbFieldEditor timeFormat;
  BWbFieldEditor unitConversion;
//@formatter:on
}
