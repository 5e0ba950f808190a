/*
 * Wraps a file so its whole text can be shown in the web engine; the file's own MIME type tells
 * the engine how to render the text.
 */
package com.tridium.workbench.web.browser.fx;

import javafx.scene.web.WebEngine;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.sys.Context;

/**
 * FileSource loads html from a BIFile
 */
class FileSource implements IWebSource
{

  FileSource(BIFile file, Context cx)
  {
    this.file = file;
  }

  public void load(WebEngine engine) throws Exception
  {
    // The entire file is read into one string up front, and the file's MIME type is passed along,
    // so a plain-text file is not rendered as HTML.
    engine.loadContent(BajaFileUtil.readString(file), file.getMimeType());
  }


  ////////////////////////////////////////////////////////////////
  // Attribs
  ////////////////////////////////////////////////////////////////

  private BIFile file;
}
