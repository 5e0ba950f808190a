package com.tridium.workbench.web.browser.fx.interop;

import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.fx.BFxWebBrowserImpl;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The {@code Console} class is used to redirect the JS {@code console.log} to
 * the Baja console.
 *
 */
public class Console
{
  /**
   * Registers the Java consumers first so the script below has window functions to call; messages
   * logged before this script runs do not reach the Baja console.
   */
  public static void init(BFxWebBrowserImpl browser)
  {
    browser.registerConsumer("console_log", (o) -> BWebBrowser.consoleLog.info(jsObjectToString(o)));
    browser.registerConsumer("console_error", (o) -> BWebBrowser.consoleLog.severe(jsObjectToString(o)));

    // Route window.console calls to the consumers registered above
    browser.executeScriptAsync(
        "(function () {" +
        "  window.console = {" +
        "    log: function (msg) {" +
        "       window.console_log(msg);" +
        "    }," +
        "    error: function (msg) {" +
        "       window.console_error(msg);" +
        "    }" +
        "  };" +
        "  window.console.warn = window.console.info = window.console.debug = window.console.log;" +
        "}());"
    );

  }

  private static String jsObjectToString(Object jsObject)
  {
    if (jsObject instanceof JSObject)
    {
      JSObject obj = (JSObject) jsObject;

      // Error objects serialize to little more than an empty object under JSON.stringify, so they
      // take a separate path that reads message and stack directly.
      if ((boolean) obj.eval("this instanceof Error"))
      {
        return jsErrorToString(obj);
      }
      return jsonStringify(obj);
    }
    // Non-JSObject values arrive already converted to Java types; a JS null is logged as the text
    // "null" rather than throwing.
    return jsObject == null ? "null" : jsObject.toString();
  }

  /**
   * Returns a printable form of an Error object.  These objects are special,
   * and will only print their message, as a string, unless special handling.
   */
  private static String jsErrorToString(JSObject error)
  {
    // Members that a JS object lacks come back as the string "undefined", which isDefined treats
    // the same as null.
    Object message = error.getMember("message");
    Object stackTrace = error.getMember("stack");


    // Fall back to the non-standard javaStackTrace member
    if (!isDefined(stackTrace))
    {
      stackTrace = error.getMember("javaStackTrace");
    }

    if (isDefined(stackTrace))
    {
      return message + "\nStack trace: " + stackTrace;
    }

    // With no stack available at all, the error is printed as JSON rather than as its message
    // alone.
    return jsonStringify(error);
  }

  private static String jsonStringify(JSObject obj)
  {
    try
    {
      return obj.eval("JSON.stringify(this, null, 2)").toString();
    }
    catch (JSException e)
    {
      return obj.toString();
    }
  }

  /**
   * Guards against both a Java null and the "undefined" marker string returned for missing JS
   * members.
   */
  private static boolean isDefined(Object obj)
  {
    return obj != null && !"undefined".equals(obj);
  }
}
