package com.tridium.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import com.tridium.migrator.lexicon.BLexiconMigrator;
import com.tridium.util.CommandLineArguments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "plat lexmigrate": a lexicon module of the older release becomes a module of the new one. */
class LexiconMigratorTest
{
  @TempDir Path dir;

  Path module(String name, boolean withClass) throws Exception
  {
    Path jar = dir.resolve(name + ".jar");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar.toFile())))
    {
      zip.putNextEntry(new ZipEntry("meta-inf/module.xml"));
      zip.write(("<module name='" + name + "' vendor='Acme' vendorVersion='3.8.1' description='French texts'"
        + " preferredSymbol='fr'><lexicons><lexicon module='alarm' resource='fr/alarm.lexicon' language='fr'/></lexicons></module>")
        .getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("fr/alarm.lexicon"));
      zip.write("ack=Acquitter\n".getBytes(StandardCharsets.UTF_8));
      if (withClass) zip.putNextEntry(new ZipEntry("a/B.class"));
    }
    return jar;
  }

  @Test
  void lexiconModuleIsRewrittenForTheNewRelease() throws Exception
  {
    Path dest = Files.createDirectories(dir.resolve("out"));
    BLexiconMigrator m = new BLexiconMigrator();
    int rc = m.invoke(new CommandLineArguments(new String[] { "-src:" + module("frLex", false), "-dest:" + dest, "-lexversion:4.1" }));
    assertEquals(0, rc);

    try (ZipFile zip = new ZipFile(dest.resolve("frLex.jar").toFile()))
    {
      XElem xml = XParser.make(zip.getInputStream(zip.getEntry("META-INF/module.xml"))).parse();
      assertEquals("frLex", xml.get("name"));
      assertEquals("4.1", xml.get("vendorVersion"));
      assertEquals("rt", xml.get("runtimeProfile"));
      assertEquals("baja", xml.elem("dependencies").elems()[0].get("name"));
      assertEquals("fr/alarm.lexicon", xml.elem("lexicons").elems()[0].get("resource"));
      assertEquals("ack=Acquitter\n", new String(zip.getInputStream(zip.getEntry("fr/alarm.lexicon")).readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void moduleWithClassesOrNoSourceIsRefused() throws Exception
  {
    BLexiconMigrator m = new BLexiconMigrator();
    BajaRuntimeException e = assertThrows(BajaRuntimeException.class,
      () -> m.invoke(new CommandLineArguments(new String[] { "-src:" + module("code", true), "-dest:" + dir })));
    assertTrue(e.getMessage().contains("class files"), e.getMessage());
    assertEquals(2, m.invoke(new CommandLineArguments(new String[0])));
    // the source module's own folder as destination leaves the module whole
    Path src = module("frLex", false);
    long size = Files.size(src);
    assertThrows(BajaRuntimeException.class, () -> m.invoke(new CommandLineArguments(new String[] { "-src:" + src, "-dest:" + dir })));
    assertEquals(size, Files.size(src));
  }
}
