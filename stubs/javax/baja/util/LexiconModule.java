// Stand-in for the framework's lexicon module handle (javax.baja.util.LexiconModule): the lexicon of
// one module, looked up in the language of the context.
package javax.baja.util;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.Context;

public class LexiconModule
{
  public static LexiconModule make(String module) { return new LexiconModule(module); }
  /** The lexicon of the class's module. */
  public static LexiconModule make(Class<?> cls) { return make(javax.baja.sys.Sys.getType(cls).getModuleName()); }
  public static LexiconModule make(javax.baja.sys.Type type) { return make(type.getModuleName()); }

  private LexiconModule(String module) { this.module = module; }

  public String getModuleName() { return module; }
  public String get(String key, Context cx) { return Lexicon.make(module, cx).get(key); }
  public String getText(String key, Context cx) { return Lexicon.make(module, cx).getText(key); }
  public String getText(String key, Context cx, Object[] args) { return Lexicon.make(module, cx).getText(key, args); }
  /** The text with the HTML special characters escaped. */
  public String getHtmlSafe(String key, Context cx) { return HtmlWriter.escape(getText(key, cx)); }

  public javax.baja.sys.BModule getModule() { return javax.baja.sys.Sys.loadModule(module); }
  public String getHtmlSafeText(String key, Context cx) { return getHtmlSafe(key, cx); }

  private final String module;
}
