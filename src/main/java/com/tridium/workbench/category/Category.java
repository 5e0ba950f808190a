package com.tridium.workbench.category;

import java.util.HashMap;
import java.util.Map;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.workbench.BWbShell;

/**
 * Category is one category of a category service as the category views show it: its index (its
 * bit in category masks), its slot name and its display text.
 */
public final class Category
{
  Category(int index, String name, String display)
  {
    this.index = index;
    this.name = name;
    this.display = display;
  }

  /**
   * The categories of the category service of the shell's station (the local station without a
   * shell): entry N is the category of index N, so the array has at least size entries and one
   * past the highest index the service uses; an index with no category shows its number.
   */
  public static Result load(BWbShell shell, int size)
  {
    Result result = new Result();
    result.service = findService(shell);
    Map<Integer, BCategory> byIndex = new HashMap<>();
    if (result.service != null) collect(result.service, byIndex);
    int len = size;
    for (int i : byIndex.keySet()) len = Math.max(len, i + 1);
    result.categories = new Category[Math.max(len, 1)];
    for (int i = 0; i < result.categories.length; i++)
    {
      BCategory c = byIndex.get(i);
      result.categories[i] = c == null ? new Category(i, String.valueOf(i), i == 0 ? "" : String.valueOf(i))
        : new Category(i, c.getName(), c.getDisplayName(null));
    }
    return result;
  }

  /** The named categories of the service, by index. */
  static Map<Integer, Category> named(BCategoryService service)
  {
    Map<Integer, BCategory> byIndex = new HashMap<>();
    Map<Integer, Category> named = new HashMap<>();
    if (service == null) return named;
    collect(service, byIndex);
    for (Map.Entry<Integer, BCategory> e : byIndex.entrySet())
      named.put(e.getKey(), new Category(e.getKey(), e.getValue().getDisplayName(null), e.getValue().getDisplayName(null)));
    return named;
  }

  private static void collect(BComponent c, Map<Integer, BCategory> byIndex)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BCategory) byIndex.put(((BCategory)kid).getIndex(), (BCategory)kid);
      collect(kid, byIndex);
    }
  }

  /** The category service of the shell's station; the local station's without a shell. */
  static BCategoryService findService(BWbShell shell)
  {
    try
    {
      if (shell != null && shell.getActiveOrd() != null && !shell.getActiveOrd().isNull())
        return (BCategoryService)BOrd.make(shell.getActiveOrd(), "service:baja:CategoryService").get();
    }
    catch (Exception e)
    {
      // the shell shows no station: the local one's service
    }
    return (BCategoryService)Sys.findService(BCategoryService.TYPE).orElse(null);
  }

  /** What load found: the categories by index and the service they came from. */
  public static final class Result
  {
    public Category[] categories;
    public BCategoryService service;
  }

  public final int index;
  public final String name;
  public String display;
}
