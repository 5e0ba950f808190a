package com.tridium.platform.ui.util;

import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.nre.util.TextUtil;

/**
 * ExtPathFilter simply matches against the FilePath
 * extension.
 *
 */
public class ExtPathFilter
  implements IFilePathFilter
{

  ///////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////

  /**
   * Constructor which accepts a comma separated list of extension
   * names to match against.
   */
  public ExtPathFilter(String ext)
  {
    // Splits on commas only; spaces around entries are kept and will then fail to match.
    this(TextUtil.split(ext, ','));
  }
  /**
   * Constructor which accepts an array of extension
   * names to match against.
   */
  public ExtPathFilter(String[] ext)
  {
    this.ext = ext;
  }

  ///////////////////////////////////////////////////////////////////////
  //  IFilePathFilter Interface
  ///////////////////////////////////////////////////////////////////////

  /**
   * Accept the given <code>FilePath</code> if this
   * filter matches its extension.  This method
   * does a case insensitive comparison.
   */
  public boolean accept(FilePath path)
  {
    String pathExt = BajaFileUtil.getExtension(path.getName());
    for(int i=0; i<ext.length; i++)
      if (pathExt != null &&
          pathExt.equalsIgnoreCase(ext[i])) return true;
    return false;
  }

  ///////////////////////////////////////////////////////////////////////
  //  Attributes
  ///////////////////////////////////////////////////////////////////////

  private String[] ext;
}
