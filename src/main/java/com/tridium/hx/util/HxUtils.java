/*
 * Static helpers that build script snippets for hx pages and write them into an op's response.
 * writeAutoRefresh reads the profile's "autoRefreshTrigger", turns it into milliseconds until the
 * next trigger time and emits the auto-refresh script only for a positive delay. forceUpdate
 * schedules a quick hx.poll call, writing the script straight into a POST response or adding it as
 * an onload handler otherwise. The default poll delay comes from the hx.poll.quick system
 * property, which is read once when the class loads.
 */
package com.tridium.hx.util;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.control.trigger.TriggerScheduler;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;

public class HxUtils {
  
  private HxUtils() {
  }

  /**
   * Define a key for filtering out deprecated behavior(s).
   */
  public static final String DEPRECATION_KEY = "deprecationFilter";
  /**
   * The key repeats DEPRECATION_KEY's literal, and its value is false.
   */
  public static final BFacets DEPRECATION_FACETS = BFacets.make("deprecationFilter", false);

  public static String getInitSyncedSessionStorageScript()
  {
    // Loads the synced session storage module and only logs a failure to the console; page loading
    // goes on either way.
    return "<script type='text/javascript'>\n" +
           "require(['nmodule/webEditors/rc/util/SyncedSessionStorage'], function (SyncedSessionStorage) {\n" +
           "  SyncedSessionStorage.getInstance()\n" +
           "    .catch(function (err) {\n" +
           "      console.error(err);\n" +
           "    });\n" +
           "});\n" +
           "</script>";
  }
  
  public static String getAutoRefreshScript(long millis)
  {
    // Builds a script that waits the given time and then checks the top window and every iframe
    // for an onbeforeunload handler that returns something truthy. If any does, it logs a lexicon
    // message before reloading; if reading a frame throws, it reloads at once. doRefresh clears
    // every handler so no leave-page prompt blocks the reload of hx's top window. For example,
    // millis 60000 ends the script with "}, 60000);".
    return String.join("\n",
        "<script type='text/javascript'>",
        "setTimeout(function () {",
        "  var iframes = Array.prototype.slice.call(document.querySelectorAll('iframe'));",
        "  var allWindows = [ window ].concat(iframes.map(getWindow));",
        "  var unsavedChangesDetected = false;",
        "  try {",
        "    for (var i = 0; i < allWindows.length; i++) {",
        "      if (hasUnsavedChanges(allWindows[i])) { unsavedChangesDetected = true; }",
        "    }",
        "  } catch (ignore) {",
        "    return doRefresh();",
        "  }",
        "",
        "  if (unsavedChangesDetected) {",
        "    require(['lex!web', 'log!com.tridium.hx.util.HxUtils'], function (lexs, log) {",
        "      var webLex = lexs[0];",
        "      log.info(webLex.get('autoRefresh.changesWereLost')).then(doRefresh, doRefresh);",
        "    }, doRefresh);",
        "  } else {",
        "    doRefresh();",
        "  }",
        "",
        "  function doRefresh() {",
        "    allWindows.forEach(function (window) {",
        "      try { window.onbeforeunload = function () {}; } catch (ignore) {}",
        "    });",
        "    hx.topWindow().location.reload();",
        "  }",
        "",
        "  function hasUnsavedChanges(window) {",
        "    return typeof window.onbeforeunload === 'function' && window.onbeforeunload();",
        "  }",
        "",
        "  function getWindow(iframe) { return iframe.contentWindow; }",
        "",
        "}, " + millis + ");",
        "</script>");
  }

  /**
   * Add code to the op to force an update of the
   * hx poller.
   * This will force the current hx window to refresh after
   * a short delay (see hx.poll.quick if you need to change it)
   */
  public static void forceUpdate(HxOp op)
    throws IOException
  {
    // A null delay makes the two-argument form use the default from hx.poll.quick.
    forceUpdate(null, op);
  }

  /**
   * Add code to the op to force an update of the
   * hx poller.
   */
  public static void forceUpdate(BRelTime millisDelay, HxOp op)
    throws IOException
  {
    if (millisDelay == null) millisDelay = BRelTime.make(forceUpdate);

    String invokeCode = "setTimeout(function(){ hx.poll(); }, " + millisDelay.getMillis() + ");";

    // A POST response runs the script inline, while a full page load needs it queued as an onload
    // handler.
    if (HxUtil.isPost(op))
      op.getHtmlWriter().w(invokeCode);
    else
      op.addOnload(invokeCode);
  }

  public static void writeAutoRefresh(HxOp op) throws IOException
  {
    Object autoReloadObject = op.getProfileConfig().get("autoRefreshTrigger");
    // A missing entry or a value of any other type fails this check, so nothing is written.
    if (autoReloadObject instanceof BTriggerMode)
    {
      long millis = getMillisToNextTrigger((BTriggerMode) autoReloadObject);
      // Zero or negative values, including the -1 meaning "no further trigger", produce no script.
      if (millis > 0) op.getResponse().getWriter().println(getAutoRefreshScript(millis));
    }
  }

  private static long getMillisToNextTrigger(BTriggerMode triggerMode)
  {
    TriggerScheduler triggerScheduler = triggerMode.makeScheduler(new BTimeTrigger());
    BAbsTime now = BAbsTime.now();
    BAbsTime nextTrigger = triggerScheduler.getNextTriggerTime(now, now);
    // END_OF_TIME means the mode has no future trigger, so -1 is returned.
    if (BAbsTime.END_OF_TIME.equals(nextTrigger)) return -1;

    // For example, a next trigger 30 seconds after now gives 30000.
    return nextTrigger.getMillis() - now.getMillis();
  }


  static int forceUpdate =
    AccessController.doPrivileged((PrivilegedAction<Integer>) () -> Integer.getInteger("hx.poll.quick", 100));
}
