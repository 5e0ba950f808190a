/*
 * Gives a program duplicate imports and one of an unknown module plus source code, runs the
 * program converter on it for 3.8.38, and checks the imports left and that a class file was
 * produced.
 */
package com.tridium.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.util.Version;

import com.tridium.migrator.program.BProgramConverter;
import com.tridium.program.BProgram;
import com.tridium.program.BProgramCode;

import org.junit.jupiter.api.Test;

/** A migrated program object keeps the imports of modules that still exist and is recompiled. */
class ProgramConverterTest
{
  @Test
  void importsOfGoneModulesAreDroppedAndTheCodeIsRecompiled() throws Exception
  {
    BProgram prog = new BProgram();
    BProgramCode code = prog.getCode();
    // control appears twice and gone once; afterwards a single control import remains, so the
    // duplicate goes as well.
    code.setUserDefinedImports("control:javax.baja.control;gone:org.acme.util;control:javax.baja.control");
    code.setString(BProgramCode.source, "public class Prog1 { public int answer() { return 42; } }", null);
    code.setClassName("Prog1");

    new BProgramConverter().convertComplex(null, null, prog, new Version("3.8.38"));

    assertEquals("control:javax.baja.control", code.getUserDefinedImports());
    byte[] cls = code.getClassFile().copyBytes();
    // 0xCA and 0xFE are the first two bytes of the Java class file magic number, showing the
    // source was compiled.
    assertTrue(cls.length > 4 && (cls[0] & 0xff) == 0xca && (cls[1] & 0xff) == 0xfe, "a class file");
  }
}
