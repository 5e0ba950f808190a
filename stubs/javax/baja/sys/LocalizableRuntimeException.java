// Stand-in for the framework core (javax.baja.sys): a runtime exception whose message is a lexicon key
// of a module, with arguments.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException extends BajaRuntimeException
{
  public LocalizableRuntimeException(String module, String key) { this(module, key, (Object[])null); }

  public LocalizableRuntimeException(String module, String key, Throwable cause) { this(module, key, (Object[])null); initCause(cause); }

  public LocalizableRuntimeException(String module, String key, Object[] args)
  {
    super(text(module, key, args));
    this.module = module; this.key = key; this.args = args;
  }

  public String getLexiconModule() { return module; }
  public String getLexiconKey() { return key; }
  public Object[] getLexiconArguments() { return args; }
  private String module, key;
  private Object[] args;

  public LocalizableRuntimeException(String module, String key, Object[] args, Throwable cause) { this(module, key, args); initCause(cause); }

  static String text(String module, String key, Object[] args)
  {
    return args == null ? Lexicon.make(module).getText(key) : Lexicon.make(module).getText(key, args);
  }
}
