// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the component a browser view draws the page in.
package com.teamdev.jxbrowser.chromium.swing.internal;

import javax.swing.JComponent;

public class Widget extends JComponent
{
}
