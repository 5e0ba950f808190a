/*
 * Compiles the robot source held by an editor into a uniquely named class by running javac through
 * a workbench console. It stages the resulting bytecode in an in-memory BCode until it is copied
 * onto a robot. load seeds that staging code from an existing robot. compile rewrites RobotImpl to
 * a generated name, writes the source under the user's temp directory, builds a classpath from
 * bin/ext jars, baja.jar and transitive module dependencies, and runs the compile command.
 * consoleExecDone then reads the class and inner-class files into the staging code and signs it,
 * or empties it on failure, and deletes the temporary files. saveRobot copies the staged code and
 * checksum onto a robot.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.program.BCode;
import com.tridium.program.BProgram;
import com.tridium.program.ui.Compiler;
import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.workbench.console.BConsole;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.baja.nre.util.TextUtil;
import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BBlob;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public class ProvisioningCompiler
  implements BConsole.ExecCallback
{

  public ProvisioningCompiler(BProvisioningRobotEditor editor)
  {
    this.editor = editor;
  }

  public void load(BProvisioningRobot robot)
  {
    // Keeping the robot's class name and checksum lets saveRobot write back unchanged values when
    // nothing was recompiled.
    this.className = robot.getRobotCode().getClassName();
    this.checksum  = robot.getChecksum();

    tempCode.setClassName(robot.getRobotCode().getClassName());
    tempCode.setClassFile(robot.getRobotCode().getClassFile());
    tempCode.setSignature(robot.getRobotCode().getSignature());
    tempCode.setDependencies(robot.getRobotCode().getDependencies());
    // Copies each dynamic BBlob property of the robot's code into the staging code; saveRobot
    // copies them back the same way.
    for(SlotCursor<Property> c = robot.getRobotCode().getProperties(); c.next(BBlob.class);)
      if (c.property().isDynamic()) tempCode.add(c.property().getName(), c.get(), 1);
  }

  public void compile(boolean submitOnSuccess)
      throws Exception
  {
    this.submitOnSuccess = submitOnSuccess;
    String source = editor.getSource();

    // A fresh name is generated for every compile, and every occurrence of RobotImpl is replaced,
    // so both "class RobotImpl" and a constructor "RobotImpl()" are renamed.
    className = BCode.generateClassName();

    int x = source.indexOf("RobotImpl");
    if (x < 0) throw new Exception("Class name must be RobotImpl");
    source = TextUtil.replace(source, "RobotImpl", className);

    temp      = new File(Sys.getNiagaraUserHome(), "temp");
    java      = new File(temp, className+".java");
    classFile = new File(temp, className+".class");
    // Reset so that cleanup after a failed compile deletes only the main class file and the source
    // file.
    innerClassFiles = null;

    // Throws if the temp directory neither exists nor can be created.
    AccessController.doPrivileged(
      new PrivilegedExceptionAction<Void>()
      {
        public Void run() throws Exception
        {
          if (!temp.exists() && !temp.mkdirs())
            throw new Exception(String.format("Could not create directory %s" ,temp.getAbsolutePath()));
          return null;
        }
      });

    try (FileWriter out = new FileWriter(java))
    {
      writeSource(out, source);
    }

    String sep = File.separator;
    String pathSep = File.pathSeparator;
    StringBuilder cp = new StringBuilder();

    File binDir = new File(Sys.getNiagaraHome(),"bin");
    File binExtDir = new File(binDir,"ext");
    String[] binJars = binExtDir.list(new Compiler.JarFilenameFilter());
    // Each jar entry is preceded by this leading separator and followed by the one appended in the
    // loop. With jars a.jar and b.jar on Unix, the result is
    // ":<home>/bin/ext/a.jar::<home>/bin/ext/b.jar:" before baja.jar is added.
    String binMbase = pathSep + Sys.getNiagaraHome() + sep + "bin" + sep + "ext" + sep;
    for(String binJar : binJars)
    {
      cp.append(binMbase).append(binJar).append(pathSep);
    }

    cp.append(Sys.getNiagaraHome()).append(sep).append("modules").append(sep).append("baja.jar");

    String[] depends = parseDependencies();
    String mbase = pathSep + Sys.getNiagaraHome() + sep + "modules" + sep;
    for(String depend : depends)
    {
      // baja.jar is already on the classpath from the line above.
      if (depend.equals("baja"))
        continue;
      cp.append(mbase).append(depend).append(".jar");
    }


    String profile = Compiler.getCompactProfile(depends);

    try
    {
      String cmd = Compiler.getCompileJavaCommand(profile, cp.toString(), temp.toString(), java.toString());
      // The console calls consoleExecDone on this object with javac's exit code.
      openConsole().exec(cmd, this);
    }
    catch(Exception e)
    {
      // If building or launching the command fails, the editor shows an error, temp files are
      // deleted and the exception is rethrown.
      System.out.println("Problem loading 'javac' command.");
      e.printStackTrace();
      editor.updateStatusToError();
      cleanup();
      throw e;
    }
  }

  public String[] parseDependencies()
       throws Exception
  {
    // The set removes duplicates, so the returned array has no fixed order.
    Set<String> deps = new HashSet<>();
    StringTokenizer st = new StringTokenizer(editor.getDependencies(), ";");
    while(st.hasMoreTokens())
    {
      String name = st.nextToken().trim();
      // Blank tokens, for example from a trailing ';', and special modules are skipped.
      if (name.length() > 0 && !BProgram.isSpecialModule(name))
        accumDependencies(deps, name);
    }
    return deps.toArray(new String[deps.size()]);
  }

  protected void accumDependencies(Set<String> acc, String modulePartName)
      throws Exception
  {
    // This check ends recursion on repeated or cyclic dependencies. It tests the requested name,
    // while the name added is the registry's module part name.
    if (acc.contains(modulePartName)) return;
    ModuleInfo mi = Sys.getRegistry().moduleForDependency(modulePartName);
    acc.add(mi.getModulePartName());
    for(DependencyInfo dep : mi.getDependencies())
    {
      accumDependencies(acc, dep.getModulePartName());
    }
  }

  public void writeSource(FileWriter out, String source)
    throws Exception
  {
    out.write(source);
  }

  public BConsole openConsole()
  {
    return ((BNiagaraWbShell)editor.getShell()).openConsole();
  }

  public void consoleExecDone(BConsole console, int exitCode)
  {
    try
    {
      // Exceptions from either branch are printed and swallowed so that cleanup still runs.
      if (exitCode == 0)
        compileSuccess(console);
      else
        compileFailed(console);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    cleanup();
  }

  public void compileSuccess(BConsole console)
    throws Exception
  {
    editor.setModified();

    tempCode.setClassName(getClassName());

    tempCode.clearInnerClassFiles();

    // Reads the whole main class file into one buffer sized from the file length.
    byte[] buf = new byte[(int)classFile.length()];
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(classFile)));
    in.readFully(buf);
    in.close();

    tempCode.setClassFile(BBlob.make(buf));
    File[] tempFiles = classFile.getParentFile().listFiles();

    List<File> innerArray = new ArrayList<>();

    assert tempFiles != null;
    for (File tempFile : tempFiles)
    {
      // javac writes nested and anonymous classes as className$....class. For example,
      // "<className>$1.class" loses its six-character ".class" suffix to become "<className>$1".
      if (tempFile.getName().startsWith(className + '$'))
      {
        innerArray.add(tempFile);
        String innerClassName = tempFile.getName();
        // strip the ".class" extension
        innerClassName = innerClassName.substring(0, innerClassName.length() - 6);
        buf = new byte[(int)tempFile.length()];
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
        in.readFully(buf);
        in.close();

        tempCode.addInnerClassFile(innerClassName, BBlob.make(buf));
      }
    }

    // Recorded so that cleanup also deletes the inner class files.
    innerClassFiles = innerArray.toArray(new File[innerArray.size()]);

    tempCode.setDependencies(editor.getDependencies());

    // The checksum of the current editor text is stored with the compiled code it describes.
    checksum = editor.computeChecksum();

    try
    {
      Compiler.signCode(tempCode, console);
    }
    catch(Exception e)
    {
      // A signing failure empties the staging code exactly as compileFailed does, reports the
      // error in the console and rethrows the exception to consoleExecDone.
      tempCode.clearInnerClassFiles();
      tempCode.setClassName("");
      tempCode.setClassFile(BBlob.DEFAULT);
      tempCode.setSignature(BBlob.DEFAULT);
      tempCode.setDependencies("");
      checksum = 0;
      editor.setModified();

      editor.updateStatusToSigningError();
      console.appendLine(progLex.getText("program.couldNotSign", new Object[] { e }));
      console.showLast();

      throw e;
    }

    editor.notifyCodeTextUpToDate();
    editor.updateStatus();
    editor.saveValue();
    // Submission happens only after the signed code has been saved.
    if (submitOnSuccess) editor.submitJob();
  }

  public void compileFailed(BConsole console)
    throws Exception
  {
    // An empty class name, default blobs and a zero checksum mark that no valid compiled code is
    // staged; a later saveRobot writes this empty state.
    tempCode.clearInnerClassFiles();
    tempCode.setClassName("");
    tempCode.setClassFile(BBlob.DEFAULT);
    tempCode.setSignature(BBlob.DEFAULT);
    tempCode.setDependencies("");
    checksum = 0;

    editor.setModified();

    editor.updateStatusToError();
  }

  public void cleanup()
  {
    // innerClassFiles is set only after a successful compile has read the class files.
    classFile.delete();
    if (innerClassFiles != null)
      for (File innerClassFile : innerClassFiles)
      {
        innerClassFile.delete();
      }
    java.delete();
  }

  public String getClassName() { return className; }

  public void saveRobot(BProvisioningRobot robot, String source, String depends)
    throws Exception
  {
    robot.lease(Integer.MAX_VALUE);
    robot.setSource(source);
    robot.getRobotCode().setClassName(tempCode.getClassName());
    robot.getRobotCode().setClassFile(tempCode.getClassFile());
    robot.getRobotCode().setSignature(tempCode.getSignature());
    robot.getRobotCode().setDependencies(tempCode.getDependencies());
    // Existing inner class files are cleared first, so none from an earlier compile remain beside
    // the staged ones.
    robot.getRobotCode().clearInnerClassFiles();

    for(SlotCursor<Property> c = tempCode.getProperties(); c.next(BBlob.class);)
      if (c.property().isDynamic()) robot.getRobotCode().add(c.property().getName(), c.get(), 1);

    robot.setChecksum(checksum);
  }

  /**
   * Staging area that holds compiled code between compile and saveRobot.
   */
  protected BCode tempCode = new BCode();
  protected BProvisioningRobotEditor editor;
  protected String className = null;
  protected boolean submitOnSuccess = false;

  protected File temp = null;
  protected File java = null;
  protected File classFile = null;
  protected File[] innerClassFiles;

  /**
   * Zero accompanies emptied staging code after a failed compile or signing.
   */
  protected int checksum = 0;

  /**
   * Supplies the console message shown when signing fails.
   */
  protected static Lexicon progLex = Lexicon.make("program");

}
