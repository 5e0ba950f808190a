/*
 * Configures the component name picker for PDF styles: it targets BPdfStyle components, accepts
 * any BComponent as a folder, names no service type and reports "Default" as its no-item name.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.fieldeditors.BSmartComponentNamePickerFE;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPdfStylePickerFE extends BSmartComponentNamePickerFE
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.smartTableHx.export.BPdfStylePickerFE(2979906276)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfStylePickerFE.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getNoItemName()
  {
    return "Default";
  }

  @Override
  public Type getFolderType()
  {
    return BComponent.TYPE;
  }

  @Override
  public Type getServiceType()
  {
    return null;
  }

  @Override
  public Type getTargetType()
  {
    // Restricts the picked components to BPdfStyle.
    return BPdfStyle.TYPE;
  }
}
