package com.tridium.workbench.tools;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * Navigation tool for TODO list.
 */
public class BTodoListTool extends BWbNavNodeTool {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Type for BTodoListTool. */
  public static final Type TYPE = Sys.loadType(BTodoListTool.class);

  /**
   * Returns the type loaded once at class init, keeping every instance on one registered type.
   */
  @Override
  public Type getType() {
    return TYPE;
  }

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
