package com.tridium.smartTableHx.filter;

import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.fieldeditors.BHxSmartDefaultFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilterSheet is the HxFieldSheet used to generate FieldEditors for filter
 * value rows.
 * <p>
 * BFilterSheet simply overrides the makeFor() method.
 */
public class BHxFilterSheet
    extends BHxFieldSheet
{
  public static final BHxFilterSheet INSTANCE = new BHxFilterSheet();
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHxFilterSheet.class);

          /////////////////////////////////////////////////////////////////
          // Overloads
          /////////////////////////////////////////////////////////////////

  /**
   * Returns the default FieldEditor for the property value, falling back
   * to BHxSmartDefaultFE if none can be made.
   */
  public BHxFieldEditor makeFor(BComplex obj, Property prop, BValue propValue, String fieldEditor, HxOp op)
  {
    try
    {
      // The editor is chosen from the value alone; the fieldEditor argument and the property's
      // facets are ignored.
      return BHxFieldEditor.makeFor(propValue, null);
    }
    catch (Exception ee)
    {
      // Any failure to make an editor falls back to the smart default editor.
      return BHxSmartDefaultFE.INSTANCE;
    }
  }
}
