// Stand-in for the template module's template file contract (com.tridium.template.file): a template
// file (.ntpl) with its base component, its manifest and the px pages, images and station files it
// carries.
package com.tridium.template.file;

import com.tridium.template.manifest.TemplateManifest;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.file.BITemplate;
import javax.baja.file.types.image.BImageFile;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINtplFile
  extends BIFile, BITemplate
{
  Type TYPE = Sys.loadType(BINtplFile.class);

  /** The component the template deploys (a new station's station), read from the file. */
  BComponent getBaseComponent();
  /** What the template file holds. */
  TemplateManifest getTemplateManifest();
  /** The px pages, their images and the station files the template carries. */
  PxFileRef[] getPxFiles();
  BImageFile[] getPxImageFiles();
  BDataFile[] getStationFiles();
  /** Lets go of what was read from the file. */
  void close();
}
