package com.tridium.workbench.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;

public final class GradleFileUtil
{
  private GradleFileUtil()
  {
  }
  

  /**
   * Creates the environment.gradle file under the root directory
   * @param moduleRoot the module root directory for the build file location
   * @param vendor the name of the vendor for copyright attribution attached to the resource
   */
  public static void createEnvironmentGradle(FilePath moduleRoot,
                                             String vendor)
    throws IOException 
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    
    StringBuffer buf = new StringBuffer();
    
    buf.append("/*\n");
    buf.append(" * " + NewModuleWizard.getCopyrightStatement(vendor) + '\n');
    buf.append(" */\n");
    buf.append("/* Environment Configuration File */\n");
    buf.append('\n');
    buf.append("// Change niagara_home and niagara_user_home as needed to point to the\n");
    buf.append("// correct path to your desired Niagara install and its associated\n");
    buf.append("// user home\n");
    // Backslashes become forward slashes so Windows paths stay valid inside the double-quoted
    // Gradle string, where a backslash would start an escape.
    String devhomePath = fs.pathToLocalFile(moduleRoot).toString().replace("\\", "/");
    buf.append("gradle.ext.niagara_dev_home = \"" +  devhomePath + "\"\n");
    String niagaraHome = Sys.getNiagaraHome().toString().replace("\\", "/");
    buf.append("gradle.ext.niagara_home = \"" + niagaraHome + "\"\n");
    String niagaraUserHome = Sys.getNiagaraUserHome().toString().replace("\\", "/");
    buf.append("gradle.ext.niagara_user_home = \"" + niagaraUserHome + "\"\n");
    
    BIFile buildFile = fs.makeFile(moduleRoot.merge("environment.gradle"), null);
    // Try-with-resources closes the writer and stream even if writing fails; an IOException
    // propagates to the caller.
    try(OutputStream out = buildFile.getOutputStream(); PrintWriter pw = new PrintWriter(out)) {
      pw.write(buf.toString());
      pw.flush();
    }
  }
}
