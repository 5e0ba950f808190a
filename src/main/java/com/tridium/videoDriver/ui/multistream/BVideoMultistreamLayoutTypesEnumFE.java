package com.tridium.videoDriver.ui.multistream;

import com.tridium.videoDriver.enums.BVideoMultistreamLayoutTypesEnum;

import javax.baja.gx.BImage;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Picks a multistream layout from a drop down of the layouts' icons; item i is the layout of
 * ordinal i (subclasses map their own layouts to the items).
 */
@NiagaraType
public class BVideoMultistreamLayoutTypesEnumFE
  extends BWbFieldEditor
{
  public BVideoMultistreamLayoutTypesEnumFE()
  {
    BImage[] icons = getLayoutIcons();
    for (int i = 0; i < icons.length; i++) listDropDown.getList().addItem(icons[i], icons[i].toString());
    listDropDown.setSelectedIndex(0);
    setContent(listDropDown);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoMultistreamLayoutTypesEnumFE.class);

  @Override
  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    listDropDown.setSelectedIndex(((BVideoMultistreamLayoutTypesEnum)value).getOrdinal());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    return BVideoMultistreamLayoutTypesEnum.make(listDropDown.getSelectedIndex());
  }

  /** The icons of the layouts, in the order of the drop down. */
  protected BImage[] getLayoutIcons() { return ICONS; }

  private static final BImage[] ICONS =
  {
    BImage.make("module://videoDriver/icons/oneVideoPlayer.png"),
    BImage.make("module://videoDriver/icons/pictureInPicture.png"),
    BImage.make("module://videoDriver/icons/twoSmallOneLarge.png"),
    BImage.make("module://videoDriver/icons/grid2x2.png"),
    BImage.make("module://videoDriver/icons/grid3x3.png")
  };

  protected BListDropDown listDropDown = new BListDropDown();
}
