/*
 * Frozen enum of module content kinds runtime, ui and doc (ordinals 0 to 2), with runtime as the
 * default. It converts by ordinal or tag, and to and from AxModuleContent by matching names.
 */
package com.tridium.platform.daemon;

import com.tridium.sys.module.AxModuleContent;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModuleContent defines the type of content in a module.
 */
public final class BModuleContent
  extends BFrozenEnum
{
  public static final int RUNTIME = 0;
  public static final int UI      = 1;
  public static final int DOC     = 2;

  public static final BModuleContent runtime = new BModuleContent(RUNTIME);
  public static final BModuleContent ui      = new BModuleContent(UI);
  public static final BModuleContent doc     = new BModuleContent(DOC);


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleContent.class);

  public static BModuleContent make(int ordinal)
  {
    // Resolves through the shared range of runtime, so 1 gives ui.
    return (BModuleContent) runtime.getRange().get(ordinal, false);
  }

  public static BModuleContent make(String tag)
  {
    return (BModuleContent) runtime.getRange().get(tag);
  }

  private BModuleContent(int ordinal) { super(ordinal); }

  public static final BModuleContent DEFAULT = runtime;

  public static BModuleContent make(AxModuleContent content)
  {
    // Converts by constant name, so this works only where the AxModuleContent name equals one of
    // the tags here.
    return make(content.name());
  }

  public AxModuleContent getAxModuleContent()
  {
    // Enum valueOf needs an exact name match and throws IllegalArgumentException when no constant
    // matches the tag.
    return AxModuleContent.valueOf(getTag());
  }
}
