package com.tridium.exporttags.category;

import com.tridium.exporttags.util.BStationInformation;
import com.tridium.nd.util.BSimpleMap;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.PatternFilter;

public final class BCategoryFilter
  extends BComponent
{
  
/*+------------------------------------------------------------------------+
  | BCategoryFilter PROPERTIES                                             |
  +------------------------------------------------------------------------+*/
    
  /**
   * Filters used against StationInformation to determine whether to apply an existing category mask to a station.
   * The Map's key is the name of a StationInformation property, and the value is a wildcard pattern.
   */
  public static final Property stationInfoPropertyFilters = newProperty(0, BSimpleMap.NULL, BFacets.make("fieldEditor", "exportTags:PropertyFiltersFE"));
  public BSimpleMap getStationInfoPropertyFilters() { return (BSimpleMap)get(stationInfoPropertyFilters); }
  public void setStationInfoPropertyFilters(BSimpleMap v) { set(stationInfoPropertyFilters, v, null); }

  /**
   * Category mask that will be assigned to the export tag if a match is found.
   */
  public static final Property categoryMask = newProperty(0, BCategoryMask.DEFAULT, null);
  public BCategoryMask getCategoryMask() { return (BCategoryMask)get(categoryMask); }
  public void setCategoryMask(BCategoryMask v) { set(categoryMask, v, null); }
  
/*+------------------------------------------------------------------------+
  | BCategoryFilter CLASS LITERALS                                         |
  +------------------------------------------------------------------------+*/
    
  /**
   * @return TYPE.
   */
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryFilter.class);
  
  /**
   * @return icon.
   */
  public BIcon getIcon() { return icon; }
  
/*+------------------------------------------------------------------------+
  | CATEGORY FILTER METHODS                                                       |
  +------------------------------------------------------------------------+*/

  /**
   * Predicate used to determine if station meets filter property requirements.
   *
   * @param info Station information object to be tested.
   * @return True if filter properties match station.
   */
  boolean isMatch(BStationInformation info)
  {    
    // Stays false when the map is not null but holds no entries, so an empty filter map matches no
    // station.
    boolean match = false;
    BSimpleMap map = getStationInfoPropertyFilters();
    // A null map means no filters are configured, so every station matches.
    if (map.isNull())
      return true;
    
    BSimple[] infoProps = map.list();
    for(int i = 0; i < infoProps.length; i++)
    {
      // Each key's string form is used as the name of a property on the station information.
      BValue val = info.get(infoProps[i].toString());
      if(val == null) // station information has no property with this name
      {
        // A filter that names a property the station lacks never matches.
        match = false;
        break;
      }
      
      // All entries must match; the first failing one ends the loop with false.
      match = true;
      String patternStr = map.get(infoProps[i]).toString();
      // An empty pattern becomes "*", so that entry only requires the property to exist.
      if(patternStr.length() == 0)
        patternStr = "*"; // allow empty pattern, but just do wildcard match.  don't allow null pattern (uncaught exception)
      PatternFilter filter = new PatternFilter(patternStr);
      // The pattern is tested against the value's string form, not its typed value.
      if(!filter.accept(val.toString()))
      {
        match = false;
        break;
      }
    }
    
    return match;
  }

/*+------------------------------------------------------------------------+
  | ICON                                                                   |
  +------------------------------------------------------------------------+*/

  private static final BIcon icon = BIcon.std("filter.png");
}
