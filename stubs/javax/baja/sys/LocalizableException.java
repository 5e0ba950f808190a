// Stand-in for the framework core (javax.baja.sys): a checked exception whose message is a lexicon text.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableException extends BajaException
{
  public LocalizableException(Lexicon lexicon, String key)
  {
    super(lexicon.getText(key));
    this.key = key;
  }

  public LocalizableException(String module, String key) { this(Lexicon.make(module), key); this.module = module; }

  public LocalizableException(String module, String key, Object[] args)
  {
    super(args == null ? Lexicon.make(module).getText(key) : Lexicon.make(module).getText(key, args));
    this.module = module; this.key = key; this.args = args;
  }

  public String getLexiconModule() { return module; }
  public String getLexiconKey() { return key; }
  public Object[] getLexiconArguments() { return args; }
  private String module, key;
  private Object[] args;
}
