/*
 * Edits a facet key as free text, with a drop-down that offers the keys listed in a properties
 * file under the Niagara home directory. The file is read once and kept in a static field that
 * every instance shares. Each load clears the old links, puts the value in the text field, refills
 * the sorted key list, reapplies the read-only state and then links the drop-down and text events
 * again. Saving returns whatever text is in the field.
 */
package com.tridium.workbench.fieldeditors.facets;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.baja.file.BFileSystem;
import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.BTextEditorOptions;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.celleditor.BTextDropDownCE;

/**
 * Editor for edit Facet keys.
 */
public class BFacetsKeyCE
  extends BTextDropDownCE
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFacetsKeyCE.class);

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    super.doLoadValue(value, cx);
    // Links from an earlier load are removed first because linkTo below adds them again under the
    // same names.
    remove("linkMod");
    remove("linkText");

    //set text for the edit field
    getTextDropDown().getEditor().setText(value.toString());
    // The text is coloured by the editor's colour-coding options, and no background is painted.
    getTextDropDown().getEditor().setRenderer(new TextRenderer()
    {
      public void paintBackground(Graphics g) {}
      public BBrush getForeground(Segment seg)
      {
        return BTextEditorOptions.make().getColorCoding().getColor(seg).toBrush();
      }
    });

    //set drop down selections
    getTextDropDown().getList().removeAllItems();
    Properties props = getPredefinedKeys();
    // Only the property names are used; their values are ignored. They are sorted so the list
    // shows them in order.
    String[] keys = props.keySet().toArray(new String[props.size()]);
    SortUtil.sort(keys);
    for(int i=0; i<keys.length; i++)
      getTextDropDown().getList().addItem(keys[i]);

    //linking
    doSetReadonly(isReadonly());
    linkTo("linkMod", getTextDropDown(), BDropDown.valueModified, dropDownModified);
    linkTo("linkText", getTextDropDown().getEditor(), BTextEditor.textModified, textModified);
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    // The typed text is returned as is, even when it is not one of the predefined keys; the value
    // argument is not used.
    return BString.make(getTextDropDown().getEditor().getText());
  }

////////////////////////////////////////////////////////////////
// PredefinedKeys
////////////////////////////////////////////////////////////////

  /**
   * Get the predefined facet keys.
   */
  public static Properties getPredefinedKeys()
  {
    // Loads on first use only. If reading fails, the empty Properties object stays cached and is
    // never read again, so the list stays empty.
    if (predefinedKeys == null)
    {
      predefinedKeys = new Properties();
      try
      {
        // Resolves to <Niagara home>/defaults/workbench/facetKeys.properties.
        File file = new File(Sys.getNiagaraHome(), "defaults" + File.separator + "workbench" + File.separator + "facetKeys.properties");
        BFileSystem.INSTANCE.makeFile(BFileSystem.INSTANCE.localFileToPath(file));
        try (FileInputStream in = new FileInputStream(file))
        {
          predefinedKeys.load(in);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return predefinedKeys;
  }

  private static Properties predefinedKeys;

}
