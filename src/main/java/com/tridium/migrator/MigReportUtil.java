/*
 * Builds readable path names for migration report entries, from either a component tree or an XML
 * element tree. Component paths join display names with dots, and a property name can be appended.
 * XML paths join each element's n attribute with slashes.
 */
package com.tridium.migrator;

import javax.baja.sys.BComplex;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.util.BFolder;
import javax.baja.xml.XElem;

/**
 * Utility class to create the names in the report.
 *
 */
public class MigReportUtil
{
  public static String getReportName(BComplex c)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(c.getDisplayName(null));
    BComplex p = c;
    while (p.getParent() != null)
    {
      boolean frozen = p.getPropertyInParent().isFrozen();

      p = p.getParent();
      String name = p.getDisplayName(null);
      if (name == null || name.length() == 0)
      {
        break;
      }

      sb.insert(0, ".");
      sb.insert(0, name);

      // The ancestor whose name was just added ends the path if it is a service, or a folder
      // holding the child in a frozen slot; so a frozen child a in folder f gives f.a.
      if (p instanceof BFolder && frozen || p instanceof BIService)
      {
        break;
      }
    }
    return sb.toString();
  }

  public static String getReportName(BComplex c, Property p)
  {
    return getReportName(c) + "." + p.getName();
  }

  public static String getReportName(XElem x)
  {
    StringBuilder sb = new StringBuilder(x.get("n", "unknown"));
    XElem parent = x;
    do
    {
      parent = parent.parent();
      if (parent != null)
      {
        // The walk stops at the first ancestor that has no n attribute.
        String n = parent.get("n", null);
        if (n == null)
        {
          break;
        }
        sb.insert(0, "/");
        sb.insert(0, n);
      }
    }
    while (parent != null);
    return sb.toString();
  }
}
