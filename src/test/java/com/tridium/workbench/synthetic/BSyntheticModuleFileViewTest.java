package com.tridium.workbench.synthetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.ui.file.BFileChooser;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The synthetic module editor rewrites a module zip: its module.xml and its files. */
class BSyntheticModuleFileViewTest
{
  @TempDir Path dir;
  private String home;

  @BeforeEach
  void home()
  {
    home = System.getProperty("station.home");
    System.setProperty("station.home", dir.toString());
  }

  @AfterEach
  void restore()
  {
    BFileChooser.responder = c -> null;
    if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
  }

  @Test
  void savesModuleXmlAndFileChanges()
    throws Exception
  {
    writeModule("demo.sjar", "<module name='demo' vendor='Acme' vendorVersion='1.0' description='Demo'>"
      + "<dependencies><dependency name='gone-rt' vendor='x' vendorVersion='1'/></dependencies><types/></module>");
    Files.writeString(dir.resolve("add.txt"), "added");

    BSyntheticModuleFileView view = new BSyntheticModuleFileView();
    view.loadValue(BOrd.make("file:^demo.sjar").get());
    SyntheticModuleFilesTab files = view.filesFE;
    assertEquals(1, files.table.getModel().getRowCount(), "the meta-inf folder is hidden");

    // a file added into the doc folder, and the readme removed
    files.table.getSelection().select(0, true);
    BFileChooser.responder = c -> BOrd.make("file:^add.txt");
    files.addButton.getCommand().invoke();
    assertEquals("zip:/doc/readme.txt", files.table.getModel().getSubject(1).toString());
    files.table.getSelection().select(1, true);
    files.removeButton.getCommand().invoke();

    view.descriptionFE.loadValue(BString.make("Demo module"));
    view.versionFE.loadValue(BString.make("1.1"));
    view.versionFE.setModified();
    view.saveValue();

    try (ZipFile zip = new ZipFile(dir.resolve("demo.sjar").toFile()))
    {
      List<String> names = new ArrayList<>();
      zip.stream().forEach(e -> names.add(e.getName()));
      assertEquals(List.of("META-INF/module.xml", "doc/add.txt"), names);
      assertEquals("added", new String(zip.getInputStream(zip.getEntry("doc/add.txt")).readAllBytes(), StandardCharsets.UTF_8));
      XElem module = XParser.make(zip.getInputStream(zip.getEntry("META-INF/module.xml"))).parse();
      assertEquals("Demo module", module.get("description"));
      assertEquals("1.1", module.get("vendorVersion"));
      assertEquals("true", module.get("synthetic"));
      assertNotNull(module.get("buildHost"));
      assertNotNull(module.get("buildMillis"));
      // the dependency no type needs is dropped; the framework's own is added
      XElem[] deps = module.elem("dependencies").elems("dependency");
      assertEquals(1, deps.length);
      assertEquals("baja-rt", deps[0].get("name"));
    }
    assertFalse(Files.exists(dir.resolve("demo.sjar.old")), "the backup copy is removed");
  }

  @Test
  void removedFolderAndRemovedAddedFileStayOutOfTheZip()
    throws Exception
  {
    writeModule("demo.sjar", "<module name='demo' vendor='Acme' vendorVersion='1.0'><dependencies/><types/></module>");
    Files.writeString(dir.resolve("add.txt"), "added");
    BSyntheticModuleFileView view = new BSyntheticModuleFileView();
    view.loadValue(BOrd.make("file:^demo.sjar").get());
    SyntheticModuleFilesTab files = view.filesFE;

    // the doc folder, never expanded, goes with its readme; a file added at the root goes again
    files.table.getSelection().select(0, true);
    files.removeButton.getCommand().invoke();
    BFileChooser.responder = c -> BOrd.make("file:^add.txt");
    files.addButton.getCommand().invoke();
    files.table.getSelection().select(0, true);
    files.removeButton.getCommand().invoke();
    view.saveValue();

    try (ZipFile zip = new ZipFile(dir.resolve("demo.sjar").toFile()))
    {
      assertEquals(1, zip.size(), "only the module.xml is left");
    }
  }

  @Test
  void severalSelectedRowsAreRemovedAtOnce()
    throws Exception
  {
    writeModule("demo.sjar", "<module name='demo' vendor='Acme' vendorVersion='1.0'><dependencies/><types/></module>");
    Files.writeString(dir.resolve("add.txt"), "added");
    BSyntheticModuleFileView view = new BSyntheticModuleFileView();
    view.loadValue(BOrd.make("file:^demo.sjar").get());
    SyntheticModuleFilesTab files = view.filesFE;

    // the doc folder and a file added at the root, selected together and removed in one go
    BFileChooser.responder = c -> BOrd.make("file:^add.txt");
    files.addButton.getCommand().invoke();
    files.table.getSelection().select(0, 1, true);
    files.removeButton.getCommand().invoke();
    assertEquals(0, files.table.getModel().getRowCount());
    view.saveValue();

    try (ZipFile zip = new ZipFile(dir.resolve("demo.sjar").toFile()))
    {
      assertEquals(1, zip.size(), "only the module.xml is left");
    }
  }

  @Test
  void renamedModuleIsWrittenUnderItsNewName()
    throws Exception
  {
    writeModule("demo.sjar", "<module name='demo' vendor='Acme' vendorVersion='1.0'><dependencies/><types/></module>");
    BSyntheticModuleFileView view = new BSyntheticModuleFileView();
    view.loadValue(BOrd.make("file:^demo.sjar").get());
    assertEquals("", view.descriptionFE.saveValue().toString(), "a missing description loads empty");

    view.nameFE.loadValue(BString.make("other"));
    view.saveValue();

    assertFalse(Files.exists(dir.resolve("demo.sjar")));
    try (ZipFile zip = new ZipFile(dir.resolve("other.sjar").toFile()))
    {
      XElem module = XParser.make(zip.getInputStream(zip.getEntry("META-INF/module.xml"))).parse();
      assertEquals("other", module.get("name"));
      assertEquals("other", module.get("preferredSymbol"));
      assertEquals("1.0", module.get("vendorVersion"), "the version prompt keeps the version");
      assertNotNull(zip.getEntry("doc/readme.txt"), "the files move to the new zip");
    }
  }

  @Test
  void typeWithUnknownSuperTypeKeepsItsExtendsClass()
    throws Exception
  {
    writeModule("demo.sjar", "<module name='demo' vendor='Acme' vendorVersion='1.0'><dependencies/><types>"
      + "<type name='Pump' class='synth.demo.BPump' extends='javax.baja.sys.BComponent'/>"
      + "<type name='Valve' class='synth.demo.BValve' extends='com.acme.BGone'/></types></module>");
    BSyntheticModuleFileView view = new BSyntheticModuleFileView();
    view.loadValue(BOrd.make("file:^demo.sjar").get());
    // the second type taken into the details tab, as selecting its row does
    view.typesFE.detailsFE.loadValue(view.root.elem("types").elems("type")[1], view.root, null);
    view.saveValue();

    try (ZipFile zip = new ZipFile(dir.resolve("demo.sjar").toFile()))
    {
      XElem[] types = XParser.make(zip.getInputStream(zip.getEntry("META-INF/module.xml"))).parse().elem("types").elems("type");
      assertEquals("javax.baja.sys.BComponent", types[0].get("extends"));
      assertEquals("com.acme.BGone", types[1].get("extends"));
    }
  }

  @Test
  void moduleWithoutManifestFailsToLoad()
    throws Exception
  {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dir.resolve("bad.sjar").toFile())))
    {
      z.putNextEntry(new ZipEntry("readme.txt"));
      z.write(1);
    }
    BSyntheticModuleFileView view = new BSyntheticModuleFileView();
    RuntimeException e = assertThrows(RuntimeException.class, () -> view.loadValue(BOrd.make("file:^bad.sjar").get()));
    assertTrue(String.valueOf(e.getMessage()).contains("manifest"), String.valueOf(e));
  }

  private void writeModule(String name, String moduleXml)
    throws Exception
  {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dir.resolve(name).toFile())))
    {
      z.putNextEntry(new ZipEntry("META-INF/module.xml"));
      z.write(moduleXml.getBytes(StandardCharsets.UTF_8));
      z.putNextEntry(new ZipEntry("doc/readme.txt"));
      z.write("hello".getBytes(StandardCharsets.UTF_8));
    }
  }
}
