package com.tridium.workbench.category;

import java.util.HashMap;
import java.util.Map;

import javax.baja.category.BCategoryService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BCategoryViewSupport is the base of the category views: it finds the category service of the
 * loaded object's station, its named categories, and the user's rights to change categories.
 */
public abstract class BCategoryViewSupport
  extends BWbComponentView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryViewSupport.class);

  /**
   * Finds the category service: the loaded object when it is one, else the service of the shell's
   * station; reads its named categories and the user's permissions on it.
   */
  @Override
  public void doLoadValue(BObject obj, Context cx) throws Exception
  {
    service = obj instanceof BCategoryService ? (BCategoryService)obj : Category.findService(getWbShell());
    namedCategoryMap = Category.named(service);
    hasAdminRead = service != null && service.getPermissions(cx).hasAdminRead();
  }

  /** Whether the user may change which objects are in the category: admin write on the service. */
  boolean hasCategoryPermissions(Category category)
  {
    return category != null && service != null && service.getPermissions(getCurrentContext()).hasAdminWrite();
  }

  /** Lets every category column take clicks, whatever the permissions (the system property
   *  "category.debugClick"). */
  static boolean debugClickEnabled = Boolean.getBoolean("category.debugClick");

  BCategoryService service;
  Category[] categories = new Category[0];
  Map<Integer, Category> namedCategoryMap = new HashMap<>();
  boolean hasAdminRead;
}
