/*
 * Callbacks for a single or double click, each given the BTrayIcon clicked.
 */
package com.tridium.alarm.ui;

public interface TrayIconListener
{
  void onTrayIconClicked(BTrayIcon source);
  void onTrayIconDoubleClicked(BTrayIcon source);
}
