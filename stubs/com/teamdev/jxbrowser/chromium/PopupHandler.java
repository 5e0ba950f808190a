// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): opens the popup windows of a page (null: no popup).
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface PopupHandler
{
  Object handlePopup(PopupParams params);
}
