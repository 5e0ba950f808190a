package com.tridium.workbench.web.browser.fx;

import javafx.scene.web.WebEngine;

/**
 * IWebSource is used to load content into a
 * WebEngine
 */
interface IWebSource
{

  /**
   * Implementations either pass content inline or navigate to a location on the given engine.
   */
  public void load(WebEngine engine) throws Exception;

}
