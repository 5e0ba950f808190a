/*
 * Points the web engine at the URI held by an HTTP object, so the engine fetches the page itself
 * instead of being given markup.
 */
package com.tridium.workbench.web.browser.fx;

import com.tridium.net.BHttpObject;

import javafx.scene.web.WebEngine;

import javax.baja.sys.Context;

/**
 * HttpObjectSource loads the uri of a BHttpObject
 * in the browser
 */
class HttpObjectSource implements IWebSource
{

  HttpObjectSource(BHttpObject httpObject, Context cx)
  {
    this.httpObject = httpObject;
  }

  public void load(WebEngine engine) throws Exception
  {
    // load navigates to the address, so relative links and history work, whereas the other sources
    // push content in with loadContent.
    engine.load(httpObject.getUri());
  }


  ////////////////////////////////////////////////////////////////
  // Attribs
  ////////////////////////////////////////////////////////////////

  private BHttpObject httpObject;
}
