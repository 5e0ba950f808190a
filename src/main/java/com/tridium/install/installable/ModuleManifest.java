/*
 * Reads a module manifest (a "module" XML element with its attributes and child sections) into
 * lookup tables, answers queries about it, and writes it back out as an archive manifest. A
 * manifest is built either from an already-parsed XElem or by streaming an InputStream through
 * XParser; both paths strip the module element down to its attributes and sort the children into
 * types, dependencies, related module parts, per-directory content levels, exclusions and
 * unrecognized elements. Failures are recorded in the status field rather than thrown. The write
 * methods rebuild the XML from those tables, filtering directories and types by the requested
 * content level.
 */
package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BModuleStatus;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.sys.license.LicenseUtil;
import com.tridium.sys.module.AxModuleContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

public class ModuleManifest {
  /**
   * Returns null for a null element instead of a manifest with a failure status.
   */
  public static ModuleManifest make(XElem moduleElement) {
    return moduleElement == null ? null : new ModuleManifest(moduleElement);
  }

  public static ModuleManifest make(InputStream manifestStream) {
    return make(manifestStream, true);
  }

  /**
   * Any exception from parsing or construction yields a corrupt manifest rather than propagating,
   * and the stream is closed in the finally block whenever isClose is set, including on failure.
   * An empty stream, or a first event that is not a "module" element of type 1, also gives a
   * corrupt manifest.
   */
  public static ModuleManifest make(InputStream manifestStream, boolean isClose) {
    try {
      XParser parser = XParser.make(manifestStream);
      if (parser.next() == -1) {
        return new ModuleManifest(BModuleStatus.corrupt);
      }
      if ((parser.type() == 1) && (parser.elem().name().equals("module"))) {
        return new ModuleManifest(parser.elem(), parser);
      }
      return new ModuleManifest(BModuleStatus.corrupt);
    } catch (Exception e) {}finally {
      if (isClose) {
        try {
          manifestStream.close();
        } catch (IOException ignored) {}
      }
    }
    return new ModuleManifest(BModuleStatus.corrupt);
  }
  
  public void write(OutputStream out) 
    throws Exception
  {
    // Writes at the content level recorded in the manifest's own archiveInstall attribute.
    write(getModuleContent(), out);
  }
  
  public void write(BModuleContent outContent, OutputStream outStream)
  {
    try
    {
      XWriter out = new XWriter(outStream);
      out.prolog();
      
      // Works on a copy so the archive attributes added below never alter this manifest's stored
      // header.
      XElem moduleElemCopy = this.moduleElement.copy();
      
      moduleElemCopy.addAttr("archiveDate", String.valueOf(new Date()));
      moduleElemCopy.addAttr("archiveInstall", outContent.getTag());
      try
      {
        // A failure to look up the host name only leaves archiveHost out; the rest of the write
        // goes on.
        moduleElemCopy.addAttr("archiveHost", Sys.getHostName());
      } catch (Exception e) {}
      XElem dependElem = new XElem("dependencies");
      XElem installElem = null;
      XElem installDependElem = null;
      // Module-part dependencies go to the top-level dependencies section, all others to
      // installation/dependencies, which is created only on first need. A dependency that fails
      // here is printed and skipped.
      for (BDependency dep : this.dependencyByName.values()) {
        try
        {
          if (dep.getPartTypeSpec().equals(BModulePart.TYPE.getTypeSpec())) {
            dependElem.addContent(dep.getXml());
          } else {
            if (installElem == null) {
              installElem = new XElem("installation");
            }
            if (installDependElem == null)
            {
              installDependElem = new XElem("dependencies");
              installElem.addContent(installDependElem);
            }
            installDependElem.addContent(dep.getXml());
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // The top-level dependencies element is always written, even when it has no children.
      moduleElemCopy.addContent(dependElem);
      if (this.noRunningStation)
      {
        if (installElem == null) {
          installElem = new XElem("installation");
        }
        installElem.addAttr("noRunningStation", "true");
      }
      if (this.exclElement != null)
      {
        if (installElem == null) {
          installElem = new XElem("installation");
        }
        installElem.addContent(this.exclElement.copy());
      }
      if (installElem != null) {
        moduleElemCopy.addContent(installElem);
      }
      XElem dirsElem = null;
      for (String dirPath : this.moduleContentByPath.keySet()) {
        try
        {
          BModuleContent dirFlag = this.moduleContentByPath.get(dirPath);
          XElem dirElem = new XElem("dir");
          dirElem.addAttr("name", dirPath);
          dirElem.addAttr("install", dirFlag.getTag());
          // A directory whose content level is above the level being written is marked stripped,
          // telling readers its files were left out of this archive.
          if (outContent.getOrdinal() < dirFlag.getOrdinal()) {
            dirElem.addAttr("stripped", "true");
          }
          if (dirsElem == null) {
            dirsElem = new XElem("dirs");
          }
          dirsElem.addContent(dirElem);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (dirsElem != null) {
        moduleElemCopy.addContent(dirsElem);
      }
      XElem typesElem = null;
      for (XElem typeData : this.types)
      {
        // Turns a class name into its package path: "a.b.C" becomes "a/b/C" and, cut at the last
        // '/' (char code 47), "a/b". A class with no package makes lastIndexOf return -1 and
        // substring throw, which ends up in the wrapped exception below.
        String classPath = typeData.get("class").replace('.', '/');
        classPath = classPath.substring(0, classPath.lastIndexOf(47));
        if (includePath(classPath, outContent))
        {

          if (typesElem == null) {
            typesElem = new XElem("types");
          }
          typesElem.addContent(typeData.copy());
        }
      }
      if (typesElem != null) {
        moduleElemCopy.addContent(typesElem);
      }
      // Unrecognized child elements are written back unchanged so that round-tripping keeps
      // sections this class does not interpret.
      this.unknownElements.forEach(elem -> moduleElemCopy.addContent(elem.copy()));
      

      moduleElemCopy.write(out);
      out.flush();
    }
    catch (Exception e)
    {
      // Every failure while writing, including from the stream, surfaces as this single
      // localizable runtime exception.
      throw new LocalizableRuntimeException("platform", "ModulePart.exception.writeXml", e);
    }
  }
  

  public int getManifestSchemaVersion()
  {
    // Returns 4 only when both the runtimeProfile and moduleName attributes are present, otherwise
    // 3.
    return (this.moduleElement.get("runtimeProfile", null) == null) || (this.moduleElement.get("moduleName", null) == null) ? 3 : 4;
  }
  
  public String getArchiveDate()
  {
    return this.moduleElement.get("archiveDate", "");
  }
  
  public String getArchiveHost()
  {
    return this.moduleElement.get("archiveHost", "");
  }
  
  public BAbsTime getBuildAbsTime()
  {
    String value = this.moduleElement.get("buildMillis", null);
    if (value == null) {
      return BAbsTime.NULL;
    }
    // A buildMillis value that is not a number throws NumberFormatException to the caller.
    long millis = Long.parseLong(value);
    return BAbsTime.make(millis);
  }
  
  public String getBuildDate()
  {
    return this.moduleElement.get("buildDate", "");
  }
  
  public String getBuildHost()
  {
    return this.moduleElement.get("buildHost", "");
  }
  
  public BDependency[] getDependencies() {
    // Order follows HashMap iteration, not the order in the manifest.
    return this.dependencyByName.values().toArray(new BDependency[this.dependencyByName.size()]);
  }
  
  public BDependency getDependency(String targetModulePartName) {
    return this.dependencyByName.get(targetModulePartName);
  }
  
  public String getDescription()
  {
    return this.moduleElement.get("description", "");
  }
  
  /**
   * Rebuilds the list from the stored exclusions element on every call; children that
   * BDependency.make turns into null are skipped.
   */
  public BDependency[] getExclusions()
  {
    if (this.exclElement == null)
    {
      return new BDependency[0];
    }
    XElem[] elems = this.exclElement.elems();
    List<BDependency> result = new ArrayList<>();
    for (XElem elem : elems)
    {
      BDependency d = BDependency.make(elem);
      if (d != null) {
        result.add(d);
      }
    }
    return result.toArray(new BDependency[result.size()]);
  }
  
  public BModuleContent getModuleContent()
  {
    // Defaults to "doc" when the manifest carries no archiveInstall attribute.
    return BModuleContent.make(this.moduleElement.get("archiveInstall", "doc"));
  }
  
  public BModuleContent getModuleContentForPath(String path)
  {
    return getModuleContentForPath(path, getModuleContent());
  }
  
  public BModuleContent getModuleContentForPath(String path, BModuleContent def)
  {
    return this.moduleContentByPath.containsKey(path) ? this.moduleContentByPath.get(path) : def;
  }
  
  public String getModuleName()
  {
    // Older manifests without moduleName fall back to the module-part name.
    return this.moduleElement.get("moduleName", getModulePartName());
  }
  
  public String getModulePartName()
  {
    return this.moduleElement.get("name");
  }
  
  public RuntimeProfile getRuntimeProfile() {
    // When the attribute is missing or not a known profile, the profile is derived from the AX
    // module content of the header.
    RuntimeProfile manifestProfile = RuntimeProfile.valueOf(this.moduleElement.get("runtimeProfile", null), null);
    if (manifestProfile == null) {
      return AxModuleContent.forModuleManifest(this.moduleElement).getEquivalentRuntimeProfile();
    }
    return manifestProfile;
  }
  
  public boolean isNiagaraAXModule() {
    return this.moduleElement.get("runtimeProfile", null) == null;
  }
  
  public Map<RuntimeProfile, String> getRelatedModulePartNames()
  {
    // Returns a fresh copy, so callers may change it without touching this manifest.
    return new HashMap<>(this.relatedModuleParts);
  }
  
  public Optional<Long> getReleaseDate()
  {
    return LicenseUtil.getDateAttributeValue(this.moduleElement, "releaseDate");
  }
  
  /**
   * Changes the stored header, so a later write includes or drops the releaseDate attribute.
   */
  public void setReleaseDate(Optional<Long> value)
  {
    if (value.isPresent()) {
      this.moduleElement.setAttr("releaseDate", LicenseUtil.formatDate(value.get().longValue()));
    } else {
      this.moduleElement.removeAttr("releaseDate");
    }
  }
  
  public String getPreferredSymbol()
  {
    return this.moduleElement.get("preferredSymbol", "");
  }
  
  public BModuleStatus getStatus()
  {
    return this.status;
  }
  
  public BVersion getVersion()
  {
    // vendorVersion is preferred, then version, then "0".
    return new BVersion(this.moduleElement.get("vendor", ""), this.moduleElement.get("vendorVersion", this.moduleElement.get("version", "0")));
  }
  
  /**
   * Paths under "doc/" are always treated as doc content; other paths use their dirs entry, and a
   * path without one is always included. For example, with a dirs entry whose level has ordinal 2,
   * the path is included for a flag with ordinal 2 or higher and left out for ordinal 1.
   */
  public boolean includePath(String path, BModuleContent flag)
  {
    BModuleContent pathFlag;
    if (path.startsWith("doc/")) {
      pathFlag = BModuleContent.doc;
    } else {
      pathFlag = getModuleContentForPath(path, null);
    }
    return (pathFlag == null) || (flag.getOrdinal() >= pathFlag.getOrdinal());
  }
  
  public boolean noRunningStation()
  {
    return this.noRunningStation;
  }
  
  public void setNoRunningStation(boolean value)
  {
    this.noRunningStation = value;
  }
  

  public boolean isInstallable()
  {
    return this.moduleElement.getb("installable", true);
  }
  
  public boolean isNreModule()
  {
    // The nre attribute defaults to true, but the module also has to be installable.
    return (this.moduleElement.getb("nre", true)) && (isInstallable());
  }
  

  private ModuleManifest(XElem manifestDom)
  {
    // A misnamed root has already set the status, so construction stops with empty tables.
    if (!loadManifestHeader(manifestDom)) {
      return;
    }
    try
    {
      for (XElem manifestElem : manifestDom.elems()) {

        switch (manifestElem.name()) {
          case "types":
            Collections.addAll(this.types, manifestElem.elems("type"));
            break;
          case "dependencies":
            for (XElem dep : manifestElem.elems("dependency")) {
              // Top-level dependencies are keyed by their name attribute, while installation
              // dependencies below are keyed by part name; an entry under the same key read later
              // replaces the earlier one.
              this.dependencyByName.put(dep.get("name"), BDependency.make(dep));
            }
            break;
          case "moduleParts":
            for (XElem modulePartElem : manifestElem.elems("modulePart")) {
              this.relatedModuleParts.put(RuntimeProfile.valueOf(modulePartElem.get("runtimeProfile")), modulePartElem.get("name"));
            }
            break;
          case "dirs":
            for (XElem dir : manifestElem.elems("dir")) {
              this.moduleContentByPath.put(dir.get("name"), BModuleContent.make(dir.get("install", "doc")));
            }
            break;
          case "installation":

            // Without an explicit noRunningStation attribute the flag defaults to true only for
            // the module named "baja".
            this.noRunningStation = manifestElem.getb("noRunningStation", getModuleName().equals("baja"));
            XElem depsRoot = manifestElem.elem("dependencies");
            this.exclElement = manifestElem.elem("exclusions");
            if (depsRoot != null)
            {
              for (XElem depElem : depsRoot.elems())
              {
                BDependency dep = BDependency.make(depElem);
                if (dep != null)
                {
                  // An nre-core dependency that gives no solvers attribute is limited to the
                  // "commissioning" solver filter.
                  if ((dep.getPartName().startsWith("nre-core")) && (depElem.get("solvers", null) == null)) {
                    dep.setSolverFiltersString("commissioning");
                  }
                  this.dependencyByName.put(dep.getPartName(), dep);
                }
              }
            }
            break;
          default:
            this.unknownElements.add(manifestElem);
        }

      }
      this.status = BModuleStatus.ok;
    } catch (Exception e) {
      this.status = BModuleStatus.corrupt;
    }
  }
  

  /**
   * Streaming counterpart of the XElem constructor, reading the rest of the document event by
   * event after the module element. Exceptions propagate to make, which turns them into a corrupt
   * manifest; a misnamed root leaves the status as misnamed.
   */
  private ModuleManifest(XElem moduleElem, XParser parser)
    throws Exception
  {
    if (loadManifestHeader(moduleElem))
    {
      while (parser.next() != -1)
      {
        if (parser.type() == 1) {
          if (parser.elem().name().equals("dir"))
          {
            this.moduleContentByPath.put(parser.elem().get("name"), BModuleContent.make(parser.elem().get("install", "doc")));

          }
          else if (parser.elem().name().equals("dependency"))
          {
            this.dependencyByName.put(parser.elem().get("name"), BDependency.make(parser.elem()));

          }
          else if (parser.elem().name().equals("modulePart"))
          {
            this.relatedModuleParts.put(RuntimeProfile.valueOf(parser.elem().get("runtimeProfile")), parser.elem().get("name"));

          }
          else if (parser.elem().name().equals("exclusions"))
          {

            // The exclusions element is kept whole so getExclusions and write can use its children
            // later.
            this.exclElement = parser.parseCurrent(false);

          }
          else if ((parser.depth() > 1) && (parser.elem(parser.depth() - 2).name().equals("dependencies")))
          {
            BDependency dep = BDependency.make(parser.elem());
            if (dep != null)
            {
              if ((dep.getPartName().startsWith("nre-core")) && (parser.elem().get("solvers", null) == null)) {
                dep.setSolverFiltersString("commissioning");
              }
              this.dependencyByName.put(dep.getPartName(), dep);
            }
          }
          else if (parser.elem().name().equals("type"))
          {
            this.types.add(parser.parseCurrent(false));

          }
          else if (parser.elem().name().equals("installation"))
          {
            // Same "baja" default as in the XElem constructor.
            this.noRunningStation = parser.elem().getb("noRunningStation", getModuleName().equals("baja"));


          }
          else if ((!parser.elem().name().equals("types")) && (!parser.elem().name().equals("dependencies")) && (!parser.elem().name().equals("moduleParts")) && (!parser.elem().name().equals("dirs")) && (parser.depth() == 2))
          {


            this.unknownElements.add(parser.parseCurrent(false));
          }
        }
      }
      this.status = BModuleStatus.ok;
    }
  }
  
  /**
   * Stays null until a constructor sets ok, corrupt or misnamed.
   */
  private BModuleStatus status = null;
  

  private ModuleManifest(BModuleStatus status)
  {
    this.status = status;
  }
  
  private boolean loadManifestHeader(XElem element)
  {
    if (!element.name().equals("module"))
    {
      this.status = BModuleStatus.misnamed;
      return false;
    }
    // The copy is cleared of children so the field holds only the module attributes; the children
    // live in the tables below and write rebuilds them.
    this.moduleElement = element.copy();
    this.moduleElement.clearContent();
    
    return true;
  }
  
  /**
   * Header attributes only; setReleaseDate is the only method that changes it after construction.
   */
  private XElem moduleElement = null;
  private List<XElem> types = new ArrayList<>();
  private List<XElem> unknownElements = new ArrayList<>();
  private Map<String, BDependency> dependencyByName = new HashMap<>();
  private Map<RuntimeProfile, String> relatedModuleParts = new HashMap<>();
  /**
   * Content level per directory path from the dirs section, used by includePath and by write when
   * marking stripped directories.
   */
  private Map<String, BModuleContent> moduleContentByPath = new HashMap<>();
  /**
   * Null when the manifest has no exclusions section.
   */
  private XElem exclElement = null;
  private boolean noRunningStation = false;
}
