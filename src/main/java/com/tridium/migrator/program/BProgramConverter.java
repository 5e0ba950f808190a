package com.tridium.migrator.program;

import com.tridium.migrator.MigReportUtil;
import com.tridium.program.BProgram;
import com.tridium.program.BProgramCode;
import com.tridium.program.ui.BProgramEditor;
import com.tridium.program.ui.RecompileTool;
import com.tridium.program.ui.signing.BCodeSigningOptions;
import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.io.Console;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.migration.ConverterRegistry;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * Program Object converter to recompile code in the Program Object so that the Program Object
 * is compatible with the current Niagara platform.
 */
@NiagaraType
public class BProgramConverter
    extends BComponent
    implements BIBogElementConverter
{
  @Override
  public Type getType() { return TYPE; }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public BProgramConverter()
  {
    // no-op
  }

//////////////////////////////////////////////////////////////////////////
// BIBogElementConverter implementation
//////////////////////////////////////////////////////////////////////////

  /**
   * List the types handled by this converter.  This method must return
   * a [!]non-null[!] list of type specs.
   *
   * @return the type list
   */
  public List<String> getConvertTypes()
  {
    return convertTypes;
  }

  /**
   * Convert the passed in object.
   *
   * @param root         The root object that conversions should be done on.
   *                     The structure of this object is dependent on what this converter
   *                     is converting: bog, db, model, mod, etc... The model can be traversed
   *                     from this point.
   * @param resolver     a type resolver helpful for resolving component slot types
   *                     in cases such as Folder where you can not resolve by structure.
   * @param toConvert    a component, getting passed in by its model position in its parent.
   *                     this is the component to do the conversion on
   * @param sourceVersion The versionString portion of the source module id
   */
  @Override
  public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
    throws Exception
  {
    BProgram prog = (BProgram)toConvert;

    fixProgram(prog);

    // The recompiler is static and built lazily on the first conversion, so signing setup and any
    // password prompt happen once per run.
    if (recompiler == null)
    {
      // Once setup has failed, every later conversion rethrows the same cause instead of prompting
      // again.
      if (failCause != null)
      {
        log.severe(failCause.getLocalizedMessage());
        throw failCause;
      }

      BCodeSigningOptions options = BCodeSigningOptions.make();
      String alias = options.getSigningCert();
      String tsaUrl = options.getTsaUrl();
      char[] password = null;

      if (alias != null && !alias.isEmpty())
      {
        // System.console() is null when no interactive console is attached, so setup fails here
        // instead of prompting.
        Console console = AccessController.doPrivileged((PrivilegedAction<Console>) () -> System.console());
        if (console == null)
        {
          failCause = new IllegalStateException("No console is available to read the private key password for " + alias);
          log.severe(failCause.getLocalizedMessage());
          throw failCause;
        }
        password = console.readPassword("Enter private key password for " + alias + ": ");

        try
        {
          com.tridium.program.ui.Compiler.checkSigningKey(alias, password);
        }
        catch(LocalizableException le)
        {
          failCause = le;
          log.severe(le.getLocalizedMessage());
          throw le;
        }
      }
      else
        log.warning(lex.getText("program.willNotSign"));

      // With no signing alias, both alias and password go to the tool as they are and no prompt is
      // shown.
      recompiler = new RecompileTool(alias, tsaUrl, password);
    }

    try
    {
      recompiler.recompile(prog);
    }
    catch (Throwable t)
    {
      // A compile failure is only logged, so one bad Program does not stop the rest of the
      // migration.
      log.warning("unable to compile Program object " + MigReportUtil.getReportName(prog) + "\n" + t.getMessage());
    }
  }

  /**
   * Do any necessary work on the Program object to make it modern.
   */
  public static void fixProgram(BProgram prog)
  {
    BProgramCode pc = prog.getCode();
    // Imports are remapped before the editor loads the program, so the editor sees module names
    // that now exist.
    pc.setUserDefinedImports(fixImports(pc.getUserDefinedImports()));

    BProgramEditor editor = new BProgramEditor();

    try
    {
      editor.doLoadValue(prog, null);
      // The editor's import set is saved back into the code, which rewrites the user imports in
      // the editor's form.
      editor.getImports().save(pc);
    }
    catch (Throwable t)
    {
      log.warning("error in Program object " + MigReportUtil.getReportName(prog) + "\n" + t.getMessage());
    }
  }

  private static String fixImports(String im)
  {
    // An empty import string is returned as it is, because split would otherwise produce one empty
    // entry without a colon.
    if (im.length() == 0) return im;

    String[] imports = im.split(";");
    StringBuilder sb = new StringBuilder();

    for (String imp : imports)
    {
      imp = ConverterRegistry.lookUpPackageConversion(imp);
      // Each import must read module:package; an entry with no colon makes sa[1] throw.
      String[] sa = imp.split(":");
      String mod = sa[0];
      String impS = sa[1];

      try
      {
        Sys.getRegistry().moduleForDependency(mod);
      }
      catch (ModuleNotFoundException e)
      {
        // Look for the module part that now contains the imported package
        String newMod = null;

        try
        {
          for (NModule nmodule : Nre.getModuleManager().loadModuleParts(mod))
          {
            if (nmodule.containsPackage(impS))
            {
              newMod = nmodule.getModulePartName();
              break;
            }
          }
        }
        catch (ModuleNotFoundException e1)
        {
        }

        // If no module part contains the package, mod becomes null and the import is dropped.
        mod = newMod;
      }

      if (mod != null) sb.append(mod).append(":").append(impS).append(";");
    }

    // This removes the trailing semicolon, so "a:x;b:y;" becomes "a:x;b:y".
    if (sb.length() > 1) sb.deleteCharAt(sb.length() - 1);

    return sb.toString();
  }

  @Override
  public BValue newInstance(String moduleName, String typeName)
  {
    return (BValue)BTypeSpec.make(moduleName, typeName).getInstance();
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static final List<String> convertTypes = new ArrayList<>();
  private static RecompileTool recompiler;
  protected static Lexicon      lex;
  private static Exception failCause;

  static
  {
    convertTypes.add("program:Program");

    lex = Lexicon.make("program");
  }

  public static final Type TYPE = Sys.loadType(BProgramConverter.class);

}
