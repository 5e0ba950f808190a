/*
 * Contract for a command with an int id that is given a JSONObject through sync.
 */
package com.tridium.workbench.web.browser;

import com.tridium.json.JSONObject;

public interface IWbJsCommand
{
  int getId();
  void sync(JSONObject obj);
}
