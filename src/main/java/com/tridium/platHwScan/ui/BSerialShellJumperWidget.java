/*
 * Shows a Workbench label whose image tells whether the host's base board reports a serial shell
 * jumper. When the widget starts, it finds its enclosing shell and resolves the hardware scan
 * service against the shell's active ord. It leases the service, then picks the serialShellImage
 * or normalImage property accordingly. Both image ords are settable properties, while the icon
 * stays fixed.
 */
package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BHardwareScanService;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.workbench.BWbShell;

public class BSerialShellJumperWidget extends BLabel
{

////////////////////////////////////////////////////////////////
// Property "normalImage"
////////////////////////////////////////////////////////////////

  public static final Property normalImage = newProperty(0, BOrd.make("module://platHwScan/images/SerialShellJumperBottom_16x16.png"), null);

  public BOrd getNormalImage()
  {
    return (BOrd) get(normalImage);
  }

  public void setNormalImage(BOrd v)
  {
    set(normalImage, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "serialShellImage"
////////////////////////////////////////////////////////////////

  public static final Property serialShellImage = newProperty(0, BOrd.make("module://platHwScan/images/SerialShellJumperLeft_16x16.png"), null);

  public BOrd getSerialShellImage()
  {
    return (BOrd) get(serialShellImage);
  }

  public void setSerialShellImage(BOrd v)
  {
    set(serialShellImage, v, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSerialShellJumperWidget.class);

////////////////////////////////////////////////////////////////
// BLabel
////////////////////////////////////////////////////////////////

  public void started()
  {

    // get shell so we can get ORD
    BWbShell shell = BWbShell.getWbShell(this);
    // Without a shell there is no active ord to resolve the service against, so the label keeps
    // whatever image it already had.
    if (shell == null)
    {
      return;
    }


    // Any failure, such as an unresolvable service, a failed cast, the lease or the board lookup,
    // is swallowed, and the image stays unchanged.
    try
    {

      // load the hardwareScanService
      final BHardwareScanService scanService = (BHardwareScanService) BOrd.make(shell.getActiveOrd(), "service:platHwScan:HardwareScanService").get();

      // acquire service lease
      scanService.lease();

      // check whether the serial shell jumper is present
      final boolean serialShellMode = scanService.getBaseBoardType().isSerialShellJumperPresent();

      // set the image
      setImage(serialShellMode ? BImage.make(getSerialShellImage()) : BImage.make(getNormalImage()));
    }
    catch (Exception e)
    {
      // fail silently
    }
  }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return ICON;
  }

  /**
   * Uses the same ord as the normalImage default, but it is a constant, so changing that property
   * does not change the icon.
   */
  private static final BIcon ICON = BIcon.make("module://platHwScan/images/SerialShellJumperBottom_16x16.png");
}
