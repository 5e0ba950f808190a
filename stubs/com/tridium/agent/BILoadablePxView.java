// Stand-in for the framework's loadable px view contract (com.tridium.agent.BILoadablePxView): a px
// view that can tell when its document changed since it was loaded.
package com.tridium.agent;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;

public interface BILoadablePxView extends BInterface
{
  boolean isPxViewModified(BAbsTime lastModifiedTime);

  /** Loads the view's document again. */
  void reloadPxView();

  /** Whether the view's document is being loaded. */
  boolean isPxViewLoading();
}
