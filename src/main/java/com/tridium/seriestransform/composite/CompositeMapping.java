package com.tridium.seriestransform.composite;

import java.util.HashMap;
import java.util.Map;

import javax.baja.seriestransform.BSeriesTransformTable;

/**
 * Class to map the properties of the sub series.
 */
public class CompositeMapping
{
  /**
   * Create a new composite mapping with no property mappings.
   */
  public CompositeMapping(BSeriesTransformTable table)
  {
    this(table, new HashMap<String,String>());
  }

  /**
   * Create a new composite mapping.
   */
  public CompositeMapping(BSeriesTransformTable table, Map<String,String> propertyMappings)
  {
    this.table = table;
    // The map is kept, not copied, so later changes by the caller or through addPropertyMapping
    // are seen by cursors built afterwards.
    this.propMapping = propertyMappings;
  }

  /**
   * map a props
   *
   * @param srcPropName the src of the mapping
   * @param dstPropName the dst name
   */
  public void addPropertyMapping( String srcPropName, String dstPropName)
  {
    // Stored as destination to source, so each destination name holds one source and a later call
    // for the same destination replaces the earlier one.
    this.propMapping.put(dstPropName,srcPropName);
  }

  public BSeriesTransformTable getTable()
  {
    return table;
  }

  public Map<String,String> getPropertyMappings()
  {
    return propMapping;
  }

  private final Map<String,String> propMapping;
  private final BSeriesTransformTable table;
}
