/*
 * Edits a BSize page size with two dropdowns: named sizes read from the "pdf" lexicon, and
 * portrait or landscape. Loading matches the current size against each entry in either
 * orientation, and saving rebuilds the BSize, swapping width and height for landscape. doLoadValue
 * creates both dropdowns, so it must run before doSetReadonly or doSaveValue.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BSize;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BPageSizeFE 
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPageSizeFE.class);
  
  protected void doSetReadonly(boolean readonly)
  {
    sizes.setEnabled(!readonly);
    orient.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx) 
  {
    sizes = new BListDropDown();
    orient = new BListDropDown();
    // The list holds semicolon-separated keys, and each key needs displayName, width and height
    // entries; parseDouble throws if a width or height is missing or not numeric.
    String list = pdf.getText("pageSize.list");
    String[] keys = TextUtil.split(list, ';');
    BSize size = (BSize) value;
    int sel = 0;
    boolean landscape = false;
    
    for(int i = 0; i < keys.length; i++)
    {
      String key = "pageSize." + keys[i];
      PageSize item = new PageSize();
      item.displayName = pdf.getText(key + ".displayName");
      item.width = Double.parseDouble(pdf.getText(key + ".width"));
      item.height = Double.parseDouble(pdf.getText(key + ".height"));
      sizes.getList().addItem(item);
      // Sizes match within 0.1, and a later match overrides an earlier one. With no match the
      // first entry is selected in portrait. For example, a size of 11 by 8.5 against an 8.5 by 11
      // entry hits the second branch and selects landscape.
      if (Math.abs(size.height - item.height) < 0.1 &&
          Math.abs(size.width - item.width) < 0.1)
      {
        sel = i;
        landscape = false;
      }
      else if (Math.abs(size.height - item.width) < 0.1 &&
               Math.abs(size.width - item.height) < 0.1)
      {
        sel = i;
        landscape = true;
      }
    }      
    sizes.getList().setSelectedIndex(sel);
    
    orient.getList().addItem(pdf.getText("pageSize.orient.portrait"));
    orient.getList().addItem(pdf.getText("pageSize.orient.landscape"));
    // Index 1 means landscape only because of the order of the two addItem calls above, and
    // doSaveValue relies on that order.
    orient.getList().setSelectedIndex(landscape?1:0);
    
    BGridPane grid = new BGridPane(2);
    grid.add(null, sizes);
    grid.add(null, orient);
    
    setContent(grid);
    
    linkTo(sizes, BListDropDown.valueModified, setModified);
    linkTo(orient, BListDropDown.valueModified, setModified);
  }

  protected BObject doSaveValue(BObject facetsValue, Context cx) throws Exception 
  {
    PageSize item = (PageSize) sizes.getList().getSelectedItem();
    if (orient.getSelectedIndex() == 0) 
    {
      return BSize.make(item.width, item.height);
    }
    else 
    {
      // In landscape an 8.5 by 11 entry saves as 11 by 8.5.
      return BSize.make(item.height, item.width);
    }
  }
  
  /**
   * The dropdown shows each entry through toString.
   */
  class PageSize 
  {
    String displayName;
    double width;
    double height;
    
    public String toString()
    {
      return displayName;
    }
  }
  
  static Lexicon pdf = Lexicon.make("pdf");
  
  BListDropDown sizes = null;
  BListDropDown orient = null;
}
