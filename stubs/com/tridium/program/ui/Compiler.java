// Stand-in for the program module's compiler helper (com.tridium.program.ui): the javac command
// that compiles program source, the profile its modules need, and the signing of compiled code.
// The stand-in workbench holds no code-signing certificate, so signing is refused.
package com.tridium.program.ui;

import java.io.File;
import java.io.FilenameFilter;

import com.tridium.program.BCode;
import com.tridium.workbench.console.BConsole;

public final class Compiler
{
  /** Accepts jar files. */
  public static class JarFilenameFilter implements FilenameFilter
  {
    public boolean accept(File dir, String name) { return name.endsWith(".jar"); }
  }

  /** The Java profile the modules need: "" (the whole platform) for workbench modules, else "compact3". */
  public static String getCompactProfile(String[] modules)
  {
    for (String m : modules) if (m.endsWith("-wb") || m.endsWith("-se") || m.endsWith("-ux")) return "";
    return "compact3";
  }

  /** The command that compiles the source file into the folder, on the class path. */
  public static String getCompileJavaCommand(String profile, String classPath, String outDir, String javaFile)
  {
    String javac = new File(System.getProperty("java.home"), "bin" + File.separator + "javac").getPath();
    return javac + " -nowarn -d " + outDir + " -cp " + classPath + " " + javaFile;
  }

  /** Signs the code's class files with the workbench's code-signing certificate. */
  public static void signCode(BCode code, BConsole console) throws Exception
  {
    throw new Exception("this workbench holds no code-signing certificate");
  }

  /** Checks that the workbench holds the signing key of the alias (and its password opens it). */
  public static void checkSigningKey(String alias, char[] password) throws javax.baja.sys.LocalizableException
  {
    throw new javax.baja.sys.LocalizableException("program", "signing.noKey", new Object[] { alias });
  }

  private Compiler() {}
}
