package com.tridium.workbench.nav;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;

 /*
 *
 * Interface BIComponentMenuDecorator used to decorate add-ons to ComponentMenuAgent.
 * There can be multiple implementations.  One for example may decorate for add-ons to
 * Property Sheet menu, while another may decorate for nav menu.  The implementations
 * will discriminate on cx and modify the menu accordingly.
 */

@NiagaraType
public interface BIComponentMenuDecorator
  extends BIAgent
{
  /**
   * Decorate the menu for the target using the BIMenuDecorator add-ons
   * @param component the target
   * @param cx the context to make the menu
   */
  public void decorateMenu(BComponentMenuAgent agent, BMenu menu, BWidget owner, BComponent component, Context cx);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
public static final Type TYPE = Sys.loadType(BIComponentMenuDecorator.class);

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
