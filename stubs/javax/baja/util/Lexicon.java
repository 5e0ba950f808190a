// Stand-in for the framework's lexicons (javax.baja.util): localized text of a module, read from the
// classpath resource <module>/<module>.lexicon (properties format) when there is one; else the default
// given, else the key.
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class Lexicon
{
  public static Lexicon make(String module) { return LEXICONS.computeIfAbsent(module, Lexicon::new); }

  /** Where the installation keeps the lexicons that override the modules' own. */
  public static final javax.baja.file.FilePath LEXICON_HOME_PATH = new javax.baja.file.FilePath("!etc/lexicon");
  public static Lexicon make(String module, Context cx) { return make(module); }
  public static Lexicon make(String module, String language) { return make(module); }
  public static Lexicon make(javax.baja.sys.BModule module, Context cx) { return make(module.getModuleName()); }
  public static Lexicon make(Type type) { return make(type.getModuleName()); }
  public static Lexicon make(Class<?> cls) { return make(javax.baja.sys.Sys.loadType(cls).getModuleName()); }

  protected Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream(module + "/" + module + ".lexicon"))
    {
      if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (java.io.IOException e) { /* no lexicon: keys stand for themselves */ }
  }

  public String getModuleName() { return module; }
  public String getHtmlSafe(String key) { return javax.baja.io.HtmlWriter.escape(getText(key)); }

  public String get(String key) { return props.getProperty(key); }
  public String get(String key, String def) { return props.getProperty(key, def); }
  public String getText(String key) { return props.getProperty(key, key); }
  public String getText(String key, String def) { return props.getProperty(key, def); }
  /** The text of the key with its arguments, HTML special characters escaped. */
  public String getHtmlSafeText(String key, Object[] args)
  {
    return getText(key, args).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
  }

  public String getText(String key, Object... args) { return MessageFormat.format(getText(key), args); }
  public String getHtmlSafeText(String key) { return getHtmlSafeText(key, new Object[0]); }
  /** The module's own texts. */
  public java.util.Properties getModuleProperties() { return props; }
  /** The texts of the language (the stand-in holds one language: the module's). */
  public java.util.Properties getLanguageProperties() { return props; }

  private static final Map<String, Lexicon> LEXICONS = new ConcurrentHashMap<>();

  public final String module;
  private final Properties props = new Properties();

  /** The text of the key, as a name (the key itself when the lexicon has none). */
  public String getTextAsName(String key) { return getText(key); }
}
