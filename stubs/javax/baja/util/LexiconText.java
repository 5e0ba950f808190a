// Stand-in for the framework's utilities (javax.baja.util): a lexicon key of a module, looked up when
// its text is asked for.
package javax.baja.util;

import javax.baja.sys.Context;

public class LexiconText
{
  public static LexiconText make(String module, String key) { return new LexiconText(module, key); }

  private LexiconText(String module, String key) { this.module = module; this.key = key; }

  public String getText(Context cx) { return Lexicon.make(module).getText(key); }
  public String getText(Context cx, Object[] args) { return Lexicon.make(module).getText(key, args); }

  public String toString() { return getText(null); }

  private final String module;
  private final String key;
}
