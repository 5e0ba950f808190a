/*
 * Fallback source that shows any object as markup by loading the string its toString returns.
 */
package com.tridium.workbench.web.browser.fx;

import javafx.scene.web.WebEngine;

import javax.baja.sys.Context;

/**
 * GenericWebSource loads just about anything
 */
class GenericWebSource implements IWebSource
{

  GenericWebSource(Object source, Context cx)
  {
    this.source = source;
  }

  public void load(WebEngine engine) throws Exception
  {
    // The one-argument loadContent treats the string as text/html; source must not be null here.
    engine.loadContent(source.toString());
  }


  ////////////////////////////////////////////////////////////////
  // Attribs
  ////////////////////////////////////////////////////////////////

  private Object source;
}
