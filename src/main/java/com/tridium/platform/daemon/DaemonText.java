/*
 * Turns a daemon XML response into a message string. It reads the "message" child, or the response
 * itself when that child is absent. A "localized" element wins: its module, key and lexArg values
 * are resolved through the Lexicon. Otherwise a "nonlocalized" element's text is used, or an empty
 * string if neither exists.
 */
package com.tridium.platform.daemon;

import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;

class DaemonText {

/*- constructors -*/

  public DaemonText(XElem responseElem) {
    XElem parentElem = responseElem.elem("message");
    // Lets callers pass either the wrapper response or a bare message element.
    if (parentElem == null) { parentElem = responseElem; }

    XElem localizedElem = parentElem.elem("localized");
    if (localizedElem == null) {
      XElem nonLocalizedElem = parentElem.elem("nonlocalized");
      if (nonLocalizedElem == null) {
        this.message = "";
      }
      else {
        message = nonLocalizedElem.get("text");
      }
    }
    else {
      XElem[] argsElems = localizedElem.elems("lexArg");
      // Argument order follows the lexArg element order, since the lexicon fills placeholders by
      // position.
      this.lexArgs = new Object[argsElems.length];
      for (int i = 0 ; i < argsElems.length ; i++) {
        lexArgs[i] = argsElems[i].get("value");
      }

      this.lexModule = localizedElem.get("module");
      this.lexKey = localizedElem.get("key");
      this.message = Lexicon.make(lexModule).getText(lexKey, lexArgs);
    }
  }

/*- attributes -*/

  public String lexModule = null;
  public String lexKey = null;
  /**
   * Stays empty, and the lex fields stay null, unless the localized form is present.
   */
  public Object[] lexArgs = new Object[0];
  public String message = null;
}
