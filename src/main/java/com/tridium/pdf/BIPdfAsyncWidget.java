package com.tridium.pdf;

import java.util.concurrent.CompletableFuture;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPdfAsyncWidget is a PDF widget whose content is ready only some time after it is built (a web
 * page that loads): the exporter waits for initializeAsync before painting it, and for
 * cleanupAsync after.
 */
public interface BIPdfAsyncWidget
  extends BIPdfWidget
{
  /** How long, in ms, the exporter waits for the widget to initialize or clean up. */
  long ASYNC_WAIT_TIME = 30000;

  /** How long, in ms, the exporter lets an initialized widget settle before painting it. */
  long POST_INITIALIZE_DELAY_TIME = 1000;

  /** Complete once the widget is ready to paint. */
  CompletableFuture<Void> initializeAsync();

  /** Complete once the widget has let go of what it used for the export. */
  CompletableFuture<Void> cleanupAsync();

  Type TYPE = Sys.loadType(BIPdfAsyncWidget.class);
}
