package com.tridium.devkit.wizards;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * Persistent properties for the wizards.
 *
 */
public class BWizardOptions
  extends BOptions
{

  /*-
  class BWizardOptions
  {
    properties
    {
      baseDir : String "" default {[""]}
        -* If not explicitly set, the default output base directory.  
        -* If unset, use the niagara user home directory
        
      author : String "" default {[""]}
        -* If not explicitly set, the default author.  
        -* If unset, use the current user
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "baseDir"

  /**
   * Slot for the {@code baseDir} property.
   * If not explicitly set, the default output base directory.   If unset, use the niagara user home directory
   * @see com.tridium.devkit.wizards.BWizardOptions#getBaseDir
   * @see com.tridium.devkit.wizards.BWizardOptions#setBaseDir
   */
  public static final Property baseDir = newProperty(0, "", null);

  /**
   * Get the {@code baseDir} property.
   * If not explicitly set, the default output base directory.   If unset, use the niagara user home directory
   * @see com.tridium.devkit.wizards.BWizardOptions#baseDir
   */
  public String getBaseDir() { return getString(baseDir); }

  /**
   * Set the {@code baseDir} property.
   * If not explicitly set, the default output base directory.   If unset, use the niagara user home directory
   * @see com.tridium.devkit.wizards.BWizardOptions#baseDir
   */
  public void setBaseDir(String v) { setString(baseDir, v, null); }

  //endregion Property "baseDir"

  //region Property "author"

  /**
   * Slot for the {@code author} property.
   * If not explicitly set, the default author.   If unset, use the current user
   * @see com.tridium.devkit.wizards.BWizardOptions#getAuthor
   * @see com.tridium.devkit.wizards.BWizardOptions#setAuthor
   */
  public static final Property author = newProperty(0, "", null);

  /**
   * Get the {@code author} property.
   * If not explicitly set, the default author.   If unset, use the current user
   * @see com.tridium.devkit.wizards.BWizardOptions#author
   */
  public String getAuthor() { return getString(author); }

  /**
   * Set the {@code author} property.
   * If not explicitly set, the default author.   If unset, use the current user
   * @see com.tridium.devkit.wizards.BWizardOptions#author
   */
  public void setAuthor(String v) { setString(author, v, null); }

  //endregion Property "author"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardOptions.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static BWizardOptions make()
  {
    // Loaded on the first call and then shared. Every later call returns the same instance, so
    // changes made through it are seen by all callers until saved.
    if(options == null)
    {
      // An empty baseDir or author means unset. DriverWizardModel then falls back to the Niagara
      // user home or the user.name system property.
      options = (BWizardOptions)BWizardOptions.load(TYPE);
    }
    return options;
  }
  
  /**
   * Cache for make(); null until the first call.
   */
  private static BWizardOptions options;
}
