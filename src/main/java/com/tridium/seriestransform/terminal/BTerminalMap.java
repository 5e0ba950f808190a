package com.tridium.seriestransform.terminal;

import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This object maps series transform table columns from upstream nodes to columns of its own.
 *
 */
@NiagaraType
public class BTerminalMap
  extends BComponent
{
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTerminalMap.class);

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  /**
   * Default constructor. When no-arg constructor is used, the map is initially empty.
   */

  public BTerminalMap()
  {
  }

  /**
   * Produces a map with the same elements as a schema.
   *
   * @param schema The schema to be used.
   */
  public BTerminalMap(BSeriesSchema schema)
  {
    for (String name : schema.getFieldNames())
    {
      add(name, new BTerminalMapping(name, schema.getFieldType(name).toString(null)));
    }
  }

  /**
   * Produces a map with the same elements as an existing list.
   *
   * @param mappings List of source schema elements to map in order of target schema.
   *                 For now, there is a 1-1 relationship between source and target schemas.
   */

  public BTerminalMap(List<BTerminalMapping> mappings)
  {
    for (BTerminalMapping mapping : mappings)
    {
      add(mapping.getElementName(), mapping);
    }
  }

  /**
   * Checks whether this map is in step with the schema, i.e., it has as many
   * mappings as the schema has fields and each mapping has the same type as
   * the schema field of the same name.
   *
   * @param schema Schema whose elements are to correspond to entries in this map.
   * @return true if every mapping matches the schema
   */
  public boolean correspondsTo(BSeriesSchema schema)
  {
    Object[] schemaNamesArray = schema.getFieldNames();
    BTerminalMapping[] mappings = getChildren(BTerminalMapping.class);
    if (mappings.length != schemaNamesArray.length)
      return false;
    for (BTerminalMapping mapping : mappings)
    {
      if (mapping instanceof BTerminalMapping)
      {
        String mappingName = mapping.getElementName();
        String typeName = mapping.getTypeName();
        if (typeName.isEmpty())
          return false;
        BTypeSpec mappingType = BTypeSpec.make(typeName);
        BTypeSpec fieldType = schema.getFieldType(mappingName);
        if (   (null == fieldType)
            || (!mappingType.equals(fieldType))  )
        return false;
      }
    }
    return true;
  }

}
