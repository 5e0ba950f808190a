/*
 * A multi-row field editor for a BSimpleMap of property names to pattern strings. makeRowValues
 * turns each map key into a Pair. addRowWidget builds one row per Pair, with two string editors
 * named propName and pattern. makeSaveValue finds those editors by name and rebuilds the map in
 * row order. Rows where both strings are empty are dropped. A duplicate name keeps its first
 * position, but the later row's pattern replaces the earlier one, as LinkedHashMap.put does.
 */
package com.tridium.exporttags.ui;

import com.tridium.nd.util.BSimpleMap;
import com.tridium.workbench.fieldeditors.BMultiRowFE;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Multi-row field editor for a map of property names to pattern filters.
 */
public final class BPropertyFiltersFE
  extends BMultiRowFE
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @ignore */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertyFiltersFE.class);

////////////////////////////////////////////////////////////////
// BMultiRowFE 
////////////////////////////////////////////////////////////////

  protected Object[] makeRowValues(BObject bobj, Context cx)
    throws Exception
  {
    // The casts assume the map's keys and values are BStrings.
    BSimpleMap map = (BSimpleMap)bobj;
    BSimple[] list = map.list();
        
    // There is one Pair per key, in the order list() returns them.
    Pair[] ret = new Pair[list.length];
    
    for(int i = 0; i < ret.length; i++)
    {
      ret[i] = new Pair();
      ret[i].name = (BString)list[i];
      ret[i].pattern = (BString)map.get(list[i]);
    }
    
    return ret;
  }
  
  protected BObject makeSaveValue(BWidget[] rowWidgets, BObject bobj, Context cx)
    throws CannotSaveException, Exception
  {
    Map<BString, BString> map = new LinkedHashMap<BString, BString>();

    for(int i = 0; i < rowWidgets.length; i++)
    {
      // These names must match the ones addRowWidget passes to rowPane.add.
      BWbFieldEditor propNameFe = (BWbFieldEditor)findWidget(rowWidgets[i], "propName");
      BWbFieldEditor patternFe = (BWbFieldEditor)findWidget(rowWidgets[i], "pattern");
      
      BString propName = (BString)propNameFe.saveValue(cx);
      BString pattern = (BString)patternFe.saveValue(cx);
      
      // A row is dropped only when both strings are blank. A name with a blank pattern is kept,
      // and so is a pattern with a blank name.
      if (propName.getString().length() > 0 || pattern.getString().length() > 0) 
        map.put(propName, pattern);
    }
    
    return BSimpleMap.make(map);
  }
  
  /**
   * When value is null, both editors start with BString.DEFAULT.
   */
  protected BWidget addRowWidget(BWidget parentWidget, Object value, Context cx)
  {                        
    BString propName = BString.DEFAULT;
    BString pattern = BString.DEFAULT;

    if (value != null)
    {
      Pair p = (Pair)value;
      propName = p.name;
      pattern = p.pattern;
    }

    BWbFieldEditor propNameFe = BWbFieldEditor.makeFor(BString.DEFAULT);
    BWbFieldEditor patternFe = BWbFieldEditor.makeFor(BString.DEFAULT);
    
    // A fieldWidth facet of 20 is layered over the caller's context and applied to both editors.
    Context c = new BasicContext(cx, BFacets.make("fieldWidth", BInteger.make(20)));
    
    propNameFe.loadValue(propName, c);
    patternFe.loadValue(pattern, c);
    
    // The four columns are a label, the name editor, a label, and the pattern editor.
    BGridPane rowPane = new BGridPane(4);
    rowPane.add(null, new BLabel(lex.getText("propFiltersFe.propName")));
    rowPane.add("propName", propNameFe);
    rowPane.add(null, new BLabel("  " + lex.getText("propFiltersFe.patternFilter")));
    rowPane.add("pattern", patternFe);
    
    BBorder border = BBorder.make(0, 0, BBrush.NULL, 0, 0, BBrush.NULL, 1, 4, BColor.black.toBrush(), 0, 0, BBrush.NULL);

    // The readonly state is copied when the row is created.
    propNameFe.setReadonly(isReadonly());
    patternFe.setReadonly(isReadonly());
    
    // An edit in either editor marks the whole field editor as modified.
    linkTo(propNameFe, BWbFieldEditor.setModified, setModified);
    linkTo(patternFe, BWbFieldEditor.setModified, setModified);
    
    BWidget w = new BBorderPane(rowPane, border, BInsets.make(0, 0, 3, 0));
    
    parentWidget.add(null, (BValue)w);
    
    return w;
  }

////////////////////////////////////////////////////////////////
// private 
////////////////////////////////////////////////////////////////
  
  private static class Pair // struct
  {
    /**
     * Pair carries one map entry from makeRowValues to addRowWidget.
     */
    BString name;
    BString pattern;
  }
  
  private static final Lexicon lex = Lexicon.make(BPropertyFiltersFE.class);

}
