/*
 * Turns the licensed "component.limit" value of the "tridium"/"ace" feature into a component count
 * capped at MAX_COMPONENT_LIMIT. getComponentLimitString fetches the raw text, or the string
 * "null" if the feature is not licensed. getComponentLimit gives the cap on an "edge10" host and 0
 * elsewhere when the value is absent, the cap for "none", and the parsed number clamped to the cap
 * otherwise.
 */
package com.tridium.ace.util;

import com.tridium.sys.Nre;

import java.util.Locale;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

public class LicenseUtil
{
  public static final int MAX_COMPONENT_LIMIT = 5000;
  
  public static final int getComponentLimit()
  {
    int componentLimit = MAX_COMPONENT_LIMIT;
    // Lower-casing in Locale.US makes "EDGE10" and "Edge10" match too.
    boolean isEdge10 = Nre.getHostModel().toLowerCase(Locale.US).equals("edge10");
    String componentLimitStr = null;
    
    try
    {
      componentLimitStr = getComponentLimitString();
    
      // if the val on the license doesn't exist, and it's Edge 10, return the max limit
      if (componentLimitStr == null || componentLimitStr.equals("null"))
      {
        return isEdge10 ? componentLimit : 0;
      }
      else if (componentLimitStr.equals("none"))
      {
        return componentLimit;
      }
      else
      {
        // Text that is not a number, such as "abc", lands in the catch below and yields 0.
        componentLimit = Integer.parseInt(componentLimitStr);
        // For example, "7000" gives 5000, while "1200" is returned unchanged.
        return componentLimit > MAX_COMPONENT_LIMIT ? MAX_COMPONENT_LIMIT : componentLimit;
      }
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
    
  }
  
  private static String getComponentLimitString()
  {
    try
    {
      Feature f = Sys.getLicenseManager().getFeature("tridium", "ace");
      return f.get("component.limit");
    }
    catch (FeatureNotLicensedException e)
    {
      LOG.info(lex.getText("ace.featureNotLicensed"));
    }
    // Reached only after the unlicensed case is logged; the caller treats this text the same as a
    // real null.
    return "null";
  }

  protected static Logger LOG = Logger.getLogger("AceNetwork");
  public static Lexicon lex = Lexicon.make("ace");
}
