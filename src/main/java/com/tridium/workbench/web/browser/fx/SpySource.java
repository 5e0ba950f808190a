/*
 * Renders a spy page to HTML with the given context and shows it in the web engine as text/html.
 */
package com.tridium.workbench.web.browser.fx;

import com.tridium.workbench.web.browser.BrowserUtil;

import javafx.scene.web.WebEngine;

import javax.baja.spy.BSpy;
import javax.baja.sys.Context;

/**
 * SpySource loads a spy page
 */
class SpySource implements IWebSource
{

  SpySource(BSpy spy, Context cx)
  {
    this.spy = spy;
    // The context is kept because the HTML is built at load time, not at construction.
    this.cx = cx;
  }

  public void load(WebEngine engine) throws Exception
  {
    // The markup is generated on every load, so reloading shows the spy's current state.
    engine.loadContent(BrowserUtil.createSpyHtml(spy, cx), "text/html");
  }


  ////////////////////////////////////////////////////////////////
  // Attribs
  ////////////////////////////////////////////////////////////////

  private BSpy spy;
  private Context cx;
}
