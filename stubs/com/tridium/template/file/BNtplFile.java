// Stand-in for the template module's template file (com.tridium.template.file): a .ntpl file. In
// the stand-in a template file is a value document whose root component holds the template's
// config (a BTemplateConfig: uid, vendor, version, title, description) and the components it
// deploys; it carries no px pages, images, station files or subtemplates of its own.
package com.tridium.template.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tridium.install.BVersion;
import com.tridium.template.BTemplateConfig;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BIFileStore;
import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNtplFile
  extends BAbstractFile
  implements BINtplFile, javax.baja.file.BIDeployable
{
  public BNtplFile() {}
  public BNtplFile(BIFileStore store) { super(store); }

  /** The template's root component, read from the file. */
  public BComponent getTemplateRoot() throws Exception
  {
    if (root == null)
    {
      BValue v = new ValueDocDecoder(this).decodeDocument();
      root = v instanceof BComponent ? (BComponent)v : new BComponent();
    }
    return root;
  }

  private BTemplateConfig config()
  {
    try { BTemplateConfig c = BTemplateConfig.getConfigForRoot(getTemplateRoot()); return c != null ? c : new BTemplateConfig(); }
    catch (Exception e) { return new BTemplateConfig(); }
  }

  public javax.baja.util.BUuid getUID() { return javax.baja.util.BUuid.make(config().getUID()); }
  public String getVendor() { return config().getVendor(); }
  public String getVersion() { return config().getVersion(); }
  public String getTitle() { String t = config().getTitle(); return t.isEmpty() ? getFileName() : t; }
  public String getDescription() { return config().getDescription(); }

  /** The template's root component (read again after close). */
  public BComponent getBaseComponent()
  {
    try { return getTemplateRoot(); }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }
  public void close() { root = null; }
  public com.tridium.template.manifest.TemplateManifest getTemplateManifest() { return new com.tridium.template.manifest.TemplateManifest(getVendor()); }
  public PxFileRef[] getPxFiles() { return new PxFileRef[0]; }
  public javax.baja.file.types.image.BImageFile[] getPxImageFiles() { return new javax.baja.file.types.image.BImageFile[0]; }
  public javax.baja.file.BDataFile[] getStationFiles() { return new javax.baja.file.BDataFile[0]; }
  /** Deployed under the file's name, less its extension. */
  public String getDeployName() { String n = getFileName(); return n.indexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.')); }

  /**
   * The modules the template's components need that the station of the root lacks (first map,
   * module to version). The stand-in station runs in this program, which has every module.
   */
  public List<Map<String, BVersion>> checkRemoteModuleDependencies(BComponent rootComponent)
  {
    List<Map<String, BVersion>> r = new ArrayList<>();
    r.add(new LinkedHashMap<>());
    return r;
  }

  private transient BComponent root;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtplFile.class);
}
