/*
 * Keeps facet values in a map keyed by slot-type enum, taking only names that are tags of the
 * default slot-type range and dropping "override". Each lookup first checks the name with isTag,
 * then converts it to the enum key, and toFacets flattens the map into a BFacets. The tag helpers
 * read from that same range.
 */
package com.tridium.ace.enums;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/**
 * Holds ACE system facets, keyed by slot type.
 */

public class AceSystemFacets 
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public static AceSystemFacets make(String facetName, BIDataValue value)
  {
    // If the name is rejected, the returned object is simply empty.
    AceSystemFacets newFacets = new AceSystemFacets();
    newFacets.addSystemFacet(facetName, value);
    return newFacets;
  }  
  
  public void addSystemFacet(String facetName, BIDataValue value)
  {
	//the override facet is not kept as a system facet
	if(facetName.equals("override"))
	{		    				      
	  return;
	}
	//only slot type tags are kept
	if (!isTag(facetName))
		return;
	
	// Adding a name that is already stored replaces its earlier value.
	facets.put(BAceSlotTypeEnum.make(facetName), value);
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  

  public boolean isOrdinal(int ordinal) 
  {
    return BAceSlotTypeEnum.DEFAULT.getRange().isOrdinal(ordinal);
  }
  
  public String getTag(int ordinal) 
  {
    return BAceSlotTypeEnum.DEFAULT.getRange().getTag(ordinal);
  }
  
  public String getDisplayTag(int ordinal, Context cx) 
  {
    return BAceSlotTypeEnum.DEFAULT.getRange().getDisplayTag(ordinal, cx);
  }

  public boolean isTag(String tag) 
  {
    return BAceSlotTypeEnum.DEFAULT.getRange().isTag(tag);
  }  
  
  public int tagToOrdinal(String tag) 
  {
    return BAceSlotTypeEnum.DEFAULT.getRange().tagToOrdinal(tag);
  }

  public boolean isEmpty() { return facets.isEmpty(); }
    
  public boolean hasEntry(String facetName)
  {
	//only slot type tags can have an entry
	if (!isTag(facetName))
		return false;
    // The isTag check comes first so that make is only called with a tag the range knows.
    return (facets.containsKey(BAceSlotTypeEnum.make(facetName)));
  }
  
  public BIDataValue getValue(String facetName)
  {
    // Null covers both a name that is not a range tag and a tag with no stored value.
    if (!hasEntry(facetName)) return null;
    return facets.get(BAceSlotTypeEnum.make(facetName));
  }
  
  private BFacets getFacets(BAceSlotTypeEnum slotType)
  {
    if (hasEntry(slotType.getTag()))
    {
      // The result is a one-entry BFacets holding only this slot type's value.
      return BFacets.make(slotType.getTag(), facets.get(slotType));
    }
    return null;
  }
   
  public BFacets toFacets()
  {
	// Names and values are filled in the same pass, so index i pairs them; their order follows
	// HashMap iteration. An empty map gives empty arrays.
	String[] names = new String[facets.size()];
    BIDataValue[] values = new BIDataValue[facets.size()];
    int i = 0;

    for(Iterator it = facets.entrySet().iterator(); it.hasNext(); i++)
    {
      Map.Entry e = (Map.Entry)it.next();
      names[i] = ((BAceSlotTypeEnum)e.getKey()).getTag();
      values[i] = (BIDataValue)e.getValue();
    }
    
    return BFacets.make(names, values);
  }
    
////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 

  final static public AceSystemFacets DEFAULT = AceSystemFacets.make("unknown", BBoolean.DEFAULT);
  
  /**
   * Public and mutable, so a direct put skips the override and tag filters.
   */
  public Map<BAceSlotTypeEnum, BIDataValue> facets 
    = new HashMap<BAceSlotTypeEnum, BIDataValue>();
}
