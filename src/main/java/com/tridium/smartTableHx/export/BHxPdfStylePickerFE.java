/*
 * Hx field editor that picks a component by name. It is backed by one BPdfStylePickerFE, built
 * once from that type and returned by getPicker to every instance of this class.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.fieldeditors.BHxComponentNamePickerFE;
import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxPdfStylePickerFE extends BHxComponentNamePickerFE
{
  public static final BHxPdfStylePickerFE INSTANCE = new BHxPdfStylePickerFE();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.smartTableHx.export.BHxPdfStylePickerFE(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPdfStylePickerFE.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BComponentNamePickerFE getPicker() { return picker; }

  /**
   * Created through the type's getInstance and cast to the picker base type; being static, it is
   * shared by all instances.
   */
  public static final BComponentNamePickerFE picker = (BComponentNamePickerFE) BPdfStylePickerFE.TYPE.getInstance();
}
