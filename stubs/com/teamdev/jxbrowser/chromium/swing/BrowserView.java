// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the Swing component that shows a browser (a lightweight widget inside; it paints nothing).
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget;
import com.teamdev.jxbrowser.chromium.swing.internal.Widget;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class BrowserView extends JPanel
{
  public BrowserView(Browser browser)
  {
    super(new BorderLayout());
    this.browser = browser;
    add(browser.getType() == BrowserType.LIGHTWEIGHT ? new LightWeightWidget() : new Widget(), BorderLayout.CENTER);
  }

  public Browser getBrowser() { return browser; }

  private final Browser browser;
}
