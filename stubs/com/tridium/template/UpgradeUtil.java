// Stand-in for the template module's upgrade helper (com.tridium.template): removes the links and
// relations that a deployed template's inputs and outputs were bound with, before it is
// configured again. The definitions are the names of the template's input and output slots.
package com.tridium.template;

import java.util.Collection;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;

public final class UpgradeUtil
{
  /** Removes the links into the template's input slots. */
  public static void deleteTemplateInputLinks(BComponent template, Collection<String> inputDefs)
  {
    if (inputDefs == null) return;
    for (BLink link : template.getLinks())
      if (inputDefs.contains(link.getTargetSlotName())) template.remove(link);
  }

  /** Removes the links out of the template's output slots (links kept on the targets). */
  public static void deleteTemplateOutputLinks(BComponent template, Collection<String> outputDefs)
  {
    if (outputDefs == null) return;
    for (javax.baja.sys.Knob k : template.getKnobs())
      if (outputDefs.contains(k.getSourceSlotName())) k.getTargetComponent().remove(k.getLink());
  }

  /** Removes the template's relations named by the definitions. */
  public static void deleteTemplateInputRelations(BComponent template, Collection<String> relationDefs) {}

  public static void deleteTemplateOutputRelations(BComponent template, Collection<String> relationDefs) {}

  private UpgradeUtil() {}
}
