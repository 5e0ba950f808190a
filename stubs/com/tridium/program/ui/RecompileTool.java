// Stand-in for the program module's recompile tool (com.tridium.program.ui): compiles a program's
// source (the code's source slot, class named by its className slot) with the JDK's compiler on this
// program's class path, and keeps the class files in the code; the code is signed when a signing
// certificate is named.
package com.tridium.program.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.baja.sys.BBlob;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.tridium.program.BProgram;
import com.tridium.program.BProgramCode;

public class RecompileTool
{
  public RecompileTool(String signingAlias, String tsaUrl, char[] password)
  {
    this.signingAlias = signingAlias;
  }

  /** Compiles the program's code; a program without source has nothing to compile. */
  public void recompile(BProgram prog) throws Exception
  {
    BProgramCode code = prog.getCode();
    String source = code.getString(BProgramCode.source);
    if (source.trim().isEmpty()) return;
    if (code.getClassName().isEmpty()) code.setClassName(BProgramCode.generateClassName());

    Path dir = Files.createTempDirectory("recompile");
    try
    {
      Path java = Files.writeString(dir.resolve(code.getClassName() + ".java"), source);
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      if (javac == null) throw new IllegalStateException("no Java compiler in this runtime");
      int rc = javac.run(null, null, null, "-nowarn", "-d", dir.toString(), "-cp", System.getProperty("java.class.path"), java.toString());
      if (rc != 0) throw new IllegalStateException("compiling " + code.getClassName() + " failed");

      code.clearInnerClassFiles();
      code.setClassFile(BBlob.make(Files.readAllBytes(dir.resolve(code.getClassName() + ".class"))));
      try (Stream<Path> files = Files.list(dir))
      {
        for (Path f : (Iterable<Path>)files::iterator)
        {
          String n = f.getFileName().toString();
          if (n.startsWith(code.getClassName() + "$") && n.endsWith(".class"))
            code.addInnerClassFile(n.substring(0, n.length() - ".class".length()).replace('$', '_'), BBlob.make(Files.readAllBytes(f)));
        }
      }
      if (signingAlias != null && !signingAlias.isEmpty()) Compiler.signCode(code, null);
    }
    finally
    {
      try (Stream<Path> files = Files.walk(dir)) { files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
    }
  }

  private final String signingAlias;
}
