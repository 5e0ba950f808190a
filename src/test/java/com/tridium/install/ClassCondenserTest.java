package com.tridium.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.util.BTypeSpec;

import com.tridium.install.part.BModulePart;
import org.junit.jupiter.api.Test;

/** Condensing a class file drops its line number tables; the class still loads and runs. */
class ClassCondenserTest
{
  /** A class with code, to condense. */
  public static class Sample
  {
    public int twice(int x) { return x * 2; }
    public void fail() { throw new IllegalStateException("sample"); }
  }

  private static Class<?> define(byte[] cls)
  {
    return new ClassLoader(null) { Class<?> d() { return defineClass(Sample.class.getName(), cls, 0, cls.length); } }.d();
  }

  /** The line number the class reports where fail() throws. */
  private static int failLine(Class<?> c) throws Exception
  {
    try { c.getMethod("fail").invoke(c.getDeclaredConstructor().newInstance()); }
    catch (InvocationTargetException e) { return e.getCause().getStackTrace()[0].getLineNumber(); }
    throw new AssertionError("fail() did not throw");
  }

  @Test void stripsLineNumbersAndStillRuns() throws Exception
  {
    byte[] original;
    try (InputStream in = Sample.class.getResourceAsStream("ClassCondenserTest$Sample.class")) { original = in.readAllBytes(); }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ClassCondenser().condense(new ByteArrayInputStream(original), out);
    byte[] condensed = out.toByteArray();

    assertTrue(failLine(define(original)) > 0);
    Class<?> c = define(condensed);
    assertTrue(failLine(c) < 0);
    assertTrue(condensed.length < original.length);
    assertEquals(42, c.getMethod("twice", int.class).invoke(c.getDeclaredConstructor().newInstance(), 21));
  }

  /** Each later dependency is merged with the one kept so far: the exact 1.5 stays, apart from the minimum 2. */
  @Test void mergeKeepsAnExactRequirementAgainstLaterOnes()
  {
    BTypeSpec module = BModulePart.TYPE.getTypeSpec();
    BDependency[] merged = BDependency.merge(new BDependency[] {
      new BDependency("a", new BVersion("1"), BVersionRelation.minimum, module),
      new BDependency("a", new BVersion("1.5"), BVersionRelation.exact, module),
      new BDependency("a", new BVersion("2"), BVersionRelation.minimum, module) });
    assertEquals(2, merged.length);
    assertEquals(BVersionRelation.exact, merged[0].getVersionRelation());
  }
}
