// Stand-in for the framework's utilities (javax.baja.util): a lexicon key of a module, looked up when
// its text is asked for.
package javax.baja.util;

import javax.baja.sys.Context;

public class LexiconText
{
  public static LexiconText make(String module, String key) { return new LexiconText(module, key); }
  /** The text of the key in the lexicon of the type's module. */
  public static LexiconText make(javax.baja.sys.Type type, String key) { return make(type.getModuleName(), key); }

  private LexiconText(String module, String key) { this.module = module; this.key = key; }

  public String getText(Context cx) { return Lexicon.make(module).getText(key); }
  public String getText(Context cx, Object[] args) { return Lexicon.make(module).getText(key, args); }

  /** The text made safe to write into a page. */
  public String getHtmlSafeText(Context cx) { return Lexicon.make(module).getHtmlSafeText(key); }
  /** The text, or the default where the lexicon has no such key. */
  public String get(Context cx, String def) { return Lexicon.make(module).getText(key, def); }

  public String toString() { return getText(null); }

  private final String module;
  private final String key;
}
