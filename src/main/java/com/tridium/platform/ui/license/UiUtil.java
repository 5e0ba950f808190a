/*
 * Static helpers for the license screens. One starts a license request by calling a method that
 * reflection finds in the portalApi module. The others build a widget that lists added, updated
 * and removed file infos under bold lexicon headings, between a header and an optional footer. The
 * array and shorter overloads all lead into the collection form, passing a null footer where none
 * is given.
 */
package com.tridium.platform.ui.license;

import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.ui.theme.Theme;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * Various UI utilities, such as showing messages after imports.
 */
public class UiUtil
{

  /**
   * Requests a license for the given host through the portalApi module's
   * license procedure.
   *
   * @param shell
   * @param hostId
   */
  public static void requestLicense(BWidgetShell shell, String hostId)
  {
    // Throws before any module loading when PortalLicenseUtil reports the API unavailable; later
    // failures are shown in an error dialog instead of being thrown.
    if (!PortalLicenseUtil.isApiAvailable())
      throw new UnsupportedOperationException();

    try
    {
      BModule portalApiModule=Sys.loadModule("portalApi");

      // The class and method are looked up by name at run time, and the method is invoked as
      // static with a null target, the shell and the host id.
      Class<?> procClass=portalApiModule.loadClass("com.tridium.portal.wb.LicenseProcedure");
      Method method = procClass.getMethod("requestLicense", BWidgetShell.class, String.class);

      method.invoke(null, shell, hostId);
    }
    catch(Exception ex)
    {
      BDialog.error(shell, "Error", "License request failed.", ex);
    }
  }

  public static BWidget buildUpdateDescription(String headerMsg, IFileInfo[] added, IFileInfo[] updated, IFileInfo[] removed)
  {
    return buildUpdateDescription(headerMsg, null, added, updated, removed);
  }

  public static BWidget buildUpdateDescription(String headerMsg, String footerMsg, IFileInfo[] added, IFileInfo[] updated, IFileInfo[] removed)
  {
    // Arrays.asList needs non-null arrays, so a null array throws here even though the collection
    // form accepts null.
    return buildUpdateDescription(headerMsg, footerMsg, Arrays.asList(added), Arrays.asList(updated), Arrays.asList(removed));
  }

  public static BWidget buildUpdateDescription(String headerMsg, Collection<IFileInfo> added, Collection<IFileInfo> updated, Collection<IFileInfo> removed)
  {
    return buildUpdateDescription(headerMsg, null, added, updated, removed);
  }

  public static BWidget buildUpdateDescription(String headerMsg, String footerMsg, Collection<IFileInfo> added, Collection<IFileInfo> updated, Collection<IFileInfo> removed)
  {
    BEdgePane main = new BEdgePane();

    BLabel msg = new BLabel(headerMsg); msg.setHalign(BHalign.left);
    main.setTop(msg);

    BGridPane list = new BGridPane(1);
    list.setHalign(BHalign.left);

    main.setCenter(new BBorderPane(list, 4, 4, 4, 0));

    // A null or empty collection leaves out both its heading and its rows; with all three empty,
    // only the header and footer appear.
    if (added!=null && added.size()!=0)
    {
      BLabel label = new BLabel(lex.getText("UiUtil.added"));
      label.setFont(Theme.label().getBoldText());
      list.add(null, label);

      for(IFileInfo anAdded : added)
        list.add(null, new BBorderPane(new BLabel(anAdded.toString()), 0, 0, 0, 10));
    }

    if (updated!=null && updated.size()!=0)
    {
      BLabel label = new BLabel(lex.getText("UiUtil.updated"));
      label.setFont(Theme.label().getBoldText());
      list.add(null, label);

      for(IFileInfo anUpdated : updated)
        list.add(null, new BBorderPane(new BLabel(anUpdated.toString()), 0, 0, 0, 10));
    }

    if (removed!=null && removed.size()!=0)
    {
      BLabel label = new BLabel(lex.getText("UiUtil.removed"));
      label.setFont(Theme.label().getBoldText());
      list.add(null, label);

      for(IFileInfo aRemoved : removed)
        list.add(null, new BBorderPane(new BLabel(aRemoved.toString()), 0, 0, 0, 10));
    }

    // Without a footer, the bottom of the edge pane stays empty.
    if (footerMsg!=null)
    {
      msg = new BLabel(footerMsg); msg.setHalign(BHalign.left);
      main.setBottom(msg);
    }

    return main;
  }

  /**
   * Lexicon of the platform module; it supplies the added, updated and removed headings.
   */
  public static final Lexicon lex = Lexicon.make("platform");
}
