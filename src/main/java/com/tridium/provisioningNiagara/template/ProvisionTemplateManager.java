package com.tridium.provisioningNiagara.template;

import com.tridium.template.file.TemplateManager;

import javax.baja.file.BDirectory;
import javax.baja.naming.BOrd;

/**
 * ProvisionTemplateManager extends TemplateManager to give
 * provisioningNiagara a local template folder as the place to find
 * previously cached template files.
 */
public class ProvisionTemplateManager extends TemplateManager {

  /**
   * Override this method so that provisioningNiagara is bound to the
   * local templateCache directory
   */
  @Override
  protected BDirectory getTemplateDir() {
    // hard code the template directory to be referenced from
    // file:^templateCache
    if (templateDir == null){
      // The directory is resolved once and cached in templateDir; later calls reuse it.
      BOrd templateOrd  = BOrd.make("local:|file:^templateCache");
      try {
        templateDir = (BDirectory)templateOrd.resolve().get();
      } catch (Exception e) {
        // A failed lookup is not remembered, so the next call tries to resolve the directory
        // again.
        templateDir = null;
      }
    }
    return templateDir;
  }

  @Override
  protected BDirectory getApplicationDir() {
    // Application templates come from the same cache folder, so both lookups search one place.
    return getTemplateDir();
  }

}
