/*
 * Copies a module archive into a new archive in a destination folder and rewrites its module.xml
 * manifest along the way. invoke reads the command options, resolves the source and destination,
 * and validates the module through isExistingModuleValid: a manifest must exist and parse, and no
 * entry may be a class file. It then streams every entry through writeToDestinationZip, which
 * hands the manifest to generateModuleXml. The -lexversion option is stored in newVersion before
 * copying starts, because generateModuleXml reads it from there. Failures surface as
 * BajaRuntimeException.
 */
package com.tridium.migrator.lexicon;

import com.tridium.platform.command.BIPlatformCommand;
import com.tridium.sys.module.BModuleFile;
import com.tridium.util.CommandLineArguments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * Utility to migrate Lexicon modules if desired.
 */
@NiagaraType
public class BLexiconMigrator
    extends BObject
    implements BIPlatformCommand
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BLexiconMigrator.class);

///////////////////////////////////////////////////////////////
// Output methods
///////////////////////////////////////////////////////////////

  private static void println(String s) { System.out.println(s); }

/////////////////////////////////////////////////////////////////
// BIPlatCommand
/////////////////////////////////////////////////////////////////

  public void usage()
  {
    // Printed when -src is absent; invoke then returns 2 instead of throwing.
    println("");
    println("usage:");
    println("  plat lexmigrate <flags>");
    println("required flags:");
    println("  -src:<filePath>      path of a local lexicon file");
    println("                       some helpful hints for paths:");
    println("                       '!' is the Niagara system home");
    println("                       '~' is the Niagara user home");
    println("                       '/' is the absolute home on the local system");
    println("optional flags:");
    println("  -dest:<folderPath>   path of destination folder");
    println("                       if omitted, default destination is the Niagara user home folder");
    println("  -lexversion:<version> version to set on the migrated module");
    println("                       if omitted, the version will be the same as the original module");
    println("");
  }

  /**
   * Returns 0 once every entry has been copied and 2 for a missing -src; every other failure is
   * thrown. All checks run before the output file is opened, so a rejected source or destination
   * creates no file.
   */
  public int invoke(CommandLineArguments args) throws Exception
  {
//  command arguments
    String pathString      = args.getOption("src");
    if( pathString == null ) {usage(); return 2;}

//  find the files
    BIFile ofile = BFileSystem.INSTANCE.findFile(new FilePath(pathString));
    if (ofile == null)
      throw new BajaRuntimeException("File not found");

    // Only a module archive can be opened as a zip with a module.xml manifest, so any other file
    // type stops here.
    if (!(ofile instanceof BModuleFile))
      throw new BajaRuntimeException("File is not a module");

//  get destination folder, if specified
    File destFolder = defaultFolder;
    // The empty default makes an absent -dest and an empty -dest behave the same: both keep
    // defaultFolder.
    String destString      = args.getOption("dest", "");

    if (destString.length() != 0)
    {
      BIFile destFile = BFileSystem.INSTANCE.findFile(new FilePath(destString));
      if (destFile == null)
        throw new BajaRuntimeException("Destination folder not found");
      // Converted to a local java.io.File because the output is written with a FileOutputStream
      // into this folder.
      destFolder = BFileSystem.INSTANCE.pathToLocalFile(destFile.getFilePath());
      if (!destFolder.isDirectory())
        throw new BajaRuntimeException("Destination folder is not a directory");
    }

//  set new lexicon version
    String version = args.getOption("lexversion", "");
    // An empty or absent -lexversion leaves newVersion empty, so generateModuleXml keeps the
    // source module's vendorVersion.
    if (version.length() != 0)
      newVersion = version;

    if (!isExistingModuleValid(ofile))
    {
      throw new BajaRuntimeException("Module is not recognized as valid.");
    }

    // Parse source module info and generate new module info from it.
    File ofileLocal = BFileSystem.INSTANCE.pathToLocalFile(ofile.getFilePath());
    // If the destination folder is the source module's own folder, this names the source file
    // itself, so that case is rejected before the output stream is opened.
    File nfileLocal = new File(destFolder,ofileLocal.getName());
    if (nfileLocal.getCanonicalFile().equals(ofileLocal.getCanonicalFile()))
      throw new BajaRuntimeException("Destination folder must differ from the source module folder");

    // Both archives are closed by try-with-resources. Any wrapped failure from an entry copy lands
    // in the catch below, where its cause is replaced by a generic message.
    try (ZipFile origModule = new ZipFile(ofileLocal.getAbsolutePath());
         ZipOutputStream destZip = new ZipOutputStream(new FileOutputStream(nfileLocal)))
    {
      // Entries are written in the source archive's own order, each through the same output
      // stream.
      origModule.stream().forEach(e -> writeToDestinationZip(destZip,origModule,e));
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("Migration failed to generate new module file");
    }
    return 0;
  }

  public String getCommandName() { return "lexmigrate"; }
  public boolean includeInCommandListing() { return false; }
  public String getCommandDescription() { return "plat lexmigrate -src:<filePath> -dest:<folderPath>"; }
  public String getLicenseVendor() { return null; }
  public String getLicenseFeature() { return null; }

  /**
   * Check that the module file passed in is a module we should actually attempt
   * to parse and migrate. The criteria being module that only contains resources.
   */
  private boolean isExistingModuleValid(BIFile moduleBIFile)
  {
    // Every failure path below throws, so a return from this method means the module passed every
    // check.
    boolean moduleValid = true;
    FilePath fp = moduleBIFile.getFilePath();
    File moduleFile = BFileSystem.INSTANCE.pathToLocalFile(fp);
    try (ZipFile moduleJar = new ZipFile(moduleFile))
    {
      // The manifest is looked up under the upper-case name first and then under the lower-case
      // name.
      ZipEntry manifestEntry = moduleJar.getEntry("META-INF/module.xml");
      if(manifestEntry == null)
        manifestEntry = moduleJar.getEntry("meta-inf/module.xml");

      if(manifestEntry != null)
      {
        // The parse result is discarded; parsing only proves the manifest is well-formed XML.
        XParser.make(moduleJar.getInputStream(manifestEntry)).parse();
      }
      else
        throw new BajaRuntimeException("Module does not include manifest.");
      // Look for any class files since only resources allowed in a converted Lexicon.
      Enumeration<? extends ZipEntry> entries = moduleJar.entries();
      while(entries.hasMoreElements())
      {
        ZipEntry zipEntry = entries.nextElement();
        // Any name ending in ".class", for example "x/Y.class", rejects the whole module.
        if(zipEntry.getName().endsWith(".class"))
          throw new BajaRuntimeException("Lexicon module cannot contain Java class files.");
      }
    }
    catch (ModuleNotFoundException mnfe)
    {
      throw new BajaRuntimeException("Module was not found.");
    }
    catch(ModuleException me)
    {
      throw new BajaRuntimeException("Module is invalid.");
    }
    catch(BajaRuntimeException bre)
    {
      // This catch must stay ahead of the generic Exception catch. Otherwise specific messages
      // such as the missing-manifest or class-file errors would be replaced by the parse-failure
      // text.
      throw new BajaRuntimeException(bre.getMessage());
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException("Module contents could not be parsed.");
    }

    return moduleValid;
  }

  /**
   * Called once per source entry from invoke's stream. The manifest is regenerated; every other
   * entry has its bytes copied unchanged.
   */
  private void writeToDestinationZip(ZipOutputStream destZip, ZipFile origModule, ZipEntry currentEntry)
  {
    try
    {
      // The case-insensitive match accepts either spelling, and the output always uses the
      // upper-case name.
      if(currentEntry.getName().equalsIgnoreCase("meta-inf/module.xml"))
      {
        // Convert to Bajaland legacy module.xml format, but with modified runtimeProfile.
        XElem moduleXml = generateModuleXml(origModule, currentEntry);
        ZipEntry entry = new ZipEntry("META-INF/module.xml");
        destZip.putNextEntry(entry);
        XWriter xwriter = new XWriter(destZip);
        xwriter.write("<?xml version='1.0'?>\n");
        moduleXml.write(xwriter);
        // Flushed rather than closed so buffered text reaches this entry while the zip stream
        // stays open for later entries.
        xwriter.flush();
        destZip.closeEntry();
      }
      else
      {
        if(currentEntry.getName().equalsIgnoreCase("meta-inf/manifest.mf"))
        {
          // A fresh entry is created here, so the source entry's metadata is not carried over.
          ZipEntry archiveEntry = new ZipEntry("META-INF/MANIFEST.MF");
          destZip.putNextEntry(archiveEntry);
        }
        else
        {
          ZipEntry original = new ZipEntry(currentEntry);
          // The copied entry keeps the source's compressed size, which recompression may not
          // reproduce. Resetting it to -1 stops ZipOutputStream from failing on a size mismatch.
          original.setCompressedSize(-1);
          destZip.putNextEntry(original);
        }
        InputStream in = origModule.getInputStream(currentEntry);
        byte[] b = new byte[512];
        int len = 0;
        // Copies in chunks of at most 512 bytes until read returns -1.
        while(len!=-1)
        {
          len = in.read(b);
          if(len!=-1)
          {
            destZip.write(b,0,len);
          }
        }
        in.close();
        destZip.closeEntry();
      }
    }
    catch(Exception e)
    {
      // Wrapped unchecked because the forEach lambda in invoke cannot throw checked exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a new module element rather than editing the parsed one. Only the attributes and child
   * elements listed below reach the output.
   */
  private XElem generateModuleXml(ZipFile origModule, ZipEntry origModuleXmlEntry)
  {
    XElem rootElem = new XElem("module");
    try (InputStream origManifestInputStream = origModule.getInputStream(origModuleXmlEntry))
    {
      XElem origManifest = XParser.make(origManifestInputStream).parse();
      // name
      rootElem.addAttr("name",origManifest.attrValue(origManifest.attrIndex("name")));
      // bajaVersion
      rootElem.addAttr("bajaVersion", "0");
      // vendor
      rootElem.addAttr("vendor", origManifest.attrValue(origManifest.attrIndex("vendor")));
      // vendorVersion
      if(newVersion!=null && newVersion.length()>0)
        rootElem.addAttr("vendorVersion",newVersion);
      else
        rootElem.addAttr("vendorVersion",origManifest.attrValue(origManifest.attrIndex("vendorVersion")));
      // description
      int descriptionIndex = origManifest.attrIndex("description");
      // Optional attributes are copied only when the source manifest has them, so no empty value
      // is written.
      if (descriptionIndex >= 0)
        rootElem.addAttr("description", origManifest.attrValue(descriptionIndex));
      // preferredSymbol
      int preferredSymbolIndex = origManifest.attrIndex("preferredSymbol");
      if (preferredSymbolIndex >= 0)
        rootElem.addAttr("preferredSymbol", origManifest.attrValue(preferredSymbolIndex));
      // nre
      rootElem.addAttr("nre", "true");
      // installable
      rootElem.addAttr("installable","true");
      // autoload
      rootElem.addAttr("autoload","true");
      // buildMillis
      rootElem.addAttr("buildMillis", String.valueOf(System.currentTimeMillis()));
      // buildHost
      rootElem.addAttr("buildHost", Sys.getHostName());
      // moduleName
      rootElem.addAttr("moduleName", origManifest.attrValue(origManifest.attrIndex("name")));
      // runtimeProfile
      rootElem.addAttr("runtimeProfile", "rt");  // Always default runtime profile to "rt"
      // dependencies
      XElem dependencies = origManifest.elem("dependencies");
      // A baja dependency is added only when none of the existing dependencies is named "baja" in
      // any case. For example, dependencies [control] become [control, baja], while [Baja] stays
      // unchanged.
      XElem bajaDependency = new XElem("dependency");
      bajaDependency.addAttr("name","baja");
      bajaDependency.addAttr("vendor","Tridium");
      bajaDependency.addAttr("vendorVersion","4.0");
      if(dependencies != null)
      {
        // The copy is what gets extended and attached, so the parsed source element is left
        // unmodified.
        XElem writeDependencies = dependencies.copy();
        boolean foundBajaDependency = false;
        XElem[] allDependencies = dependencies.elems();
        for(XElem e : allDependencies)
        {
          // The name index is checked first so a dependency without a name attribute is skipped
          // instead of being read.
          if(e.attrIndex("name") >= 0 && e.attrValue(e.attrIndex("name")).equalsIgnoreCase("baja"))
          {
            foundBajaDependency = true;
            break;
          }
        }
        if(!foundBajaDependency)
          writeDependencies.addContent(bajaDependency);
        rootElem.addContent(writeDependencies);
      }
      else
      {
        // With no dependencies element in the source, the output gets one holding only the baja
        // dependency.
        XElem newDependencies = new XElem("dependencies");
        newDependencies.addContent(bajaDependency);
        rootElem.addContent(newDependencies);
      }
      // depends
      // not supported
      // dirs
      XElem dirs = origManifest.elem("dirs");
      if(dirs != null)
        rootElem.addContent(dirs.copy());
      // def
      XElem def = origManifest.elem("def");
      if(def != null)
        rootElem.addContent(def.copy());
      // lexicons
      XElem lexElem = origManifest.elem("lexicons");
      if(lexElem != null)
        rootElem.addContent(lexElem.copy());
    }
    catch (Exception e)
    {
      // Any failure while reading or building the manifest becomes this single message.
      throw new BajaRuntimeException("Failed to generate new module.xml manifest");
    }
    return rootElem;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  private File defaultFolder = Sys.getNiagaraUserHome();
  /**
   * The empty string means "keep the source version"; invoke replaces it only with a non-empty
   * -lexversion.
   */
  private String newVersion =  "";
}
