package com.tridium.install.installable;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDistributionFile is a single distribution zip file on disk.
 */
public class BDistributionFile extends BDataFile
{
  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  /**
   * Constructor for wrapping an existing {@code javax.baja.file.BIFileStore}.
   */
  public BDistributionFile(BIFileStore fileStore)
  {
    // The data stays in the given store; nothing is copied.
    super(fileStore);
  }

  /**
   * No-arg constructor for persistence.
   */
  public BDistributionFile()
  {
  }

  //////////////////////////////////////////////////////////////////////////
  // Distribution
  //////////////////////////////////////////////////////////////////////////

  /**
   * Make a BDistribution view of this file and close the file
   * automatically when Distribution is closed.
   */
  public BDistribution makeDistribution()
  {
    // With this default, the Distribution owns the file and closes it when it is closed.
    return makeDistribution(true);
  }

  /**
   * Make a BDistribution view of this file and specify wether
   * or not closing Distribution should close the file.
   */
  public BDistribution makeDistribution(boolean closeFile)
  {
    // Passing false leaves the file open after the Distribution closes, and the caller must close
    // it.
    return new BDistribution(this, closeFile);
  }

  //////////////////////////////////////////////////////////////////////////
  // BIFile
  //////////////////////////////////////////////////////////////////////////

  public String getMimeType()
  {
    // This MIME type marks the file as a distribution archive rather than generic data.
    return "application/x-baja-dist";
  }

  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("modules.png");

  //////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDistributionFile.class);
}
