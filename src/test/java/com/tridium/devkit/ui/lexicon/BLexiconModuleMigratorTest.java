package com.tridium.devkit.ui.lexicon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.ToIntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.ui.BDialog;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lexicon module migrator writes each picked module again with a regenerated module.xml. */
class BLexiconModuleMigratorTest
{
  @TempDir Path dir;

  @Test void migratesTheModulesPickedInTheTool() throws Exception
  {
    Path jar = dir.resolve("acmeLex.jar");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar.toFile())))
    {
      z.putNextEntry(new ZipEntry("meta-inf/module.xml"));
      z.write(("<module name='acmeLex' vendor='Acme' vendorVersion='1.0' description='Acme texts' preferredSymbol='al'>"
        + "<dependencies><dependency name='gx' vendor='Tridium' vendorVersion='4.0'/></dependencies>"
        + "<lexicons><lexicon module='acme' lang='fr'/></lexicons></module>").getBytes(StandardCharsets.UTF_8));
      z.putNextEntry(new ZipEntry("lex/acme_fr.lexicon"));
      z.write("hello=bonjour\n".getBytes(StandardCharsets.UTF_8));
    }
    BLexiconTool tool = new BLexiconTool();
    tool.selectedFiles.add(jar.toFile());
    tool.migrateModuleVersion = "2.0";
    BLexiconModuleMigrator view = new BLexiconModuleMigrator();
    view.loadValue(tool);
    Path dest = dir.resolve("out");
    dest.toFile().mkdirs();
    view.moduleDestinationField.setText(dest.toString());
    view.migrateModule();

    try (ZipFile out = new ZipFile(dest.resolve("acmeLex.jar").toFile()))
    {
      XElem module = XParser.make(out.getInputStream(out.getEntry("META-INF/module.xml"))).parse();
      assertEquals("2.0", module.get("vendorVersion"));
      assertEquals("acmeLex", module.get("moduleName"));
      XElem[] deps = module.elem("dependencies").elems();
      assertEquals("gx", deps[0].get("name"));
      assertEquals("baja", deps[1].get("name"));
      assertTrue(module.elem("lexicons") != null);
      assertEquals("hello=bonjour\n", new String(out.getInputStream(out.getEntry("lex/acme_fr.lexicon")).readAllBytes(), StandardCharsets.UTF_8));
    }

    // a module already in the destination is kept when the user cancels the overwrite
    ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d -> BDialog.CANCEL;
    try
    {
      view.versionField.setText("3.0");
      view.migrateModule();
    }
    finally { BDialog.responder = old; }
    try (ZipFile out = new ZipFile(dest.resolve("acmeLex.jar").toFile()))
    {
      assertEquals("2.0", XParser.make(out.getInputStream(out.getEntry("META-INF/module.xml"))).parse().get("vendorVersion"));
    }
  }
}
