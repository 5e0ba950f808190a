package com.tridium.seriestransform.terminal;

import java.util.LinkedList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.BStatusSchema;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This transform node is designed to be a passthrough transform node that will
 * shape the input source and will add guarding and some range checking, all
 * while maintaining the overall status of the input.
 *
 */
@NiagaraType
@NiagaraProperty(name="transformOutput",
                 type="BStatusSchema",
                 defaultValue="new BStatusSchema()",
                 flags=14,
                 override=true
                )
public class BTerminalNode
  extends BGraphNode
{
//////////////////////////////////////////////////////////////////
// Property "transformOutput"
//////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the '<code>transformOutput</code>' property.
   */
  public static final Property transformOutput = newProperty(14, new BStatusSchema(), null);

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTerminalNode.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  /**
   * The current map for the table.
   */
  private BTerminalMap map = new BTerminalMap();

  /**
   * The rule of the node serves as a pass through for the source, wrapping
   * each input table in a terminal table with this node's schema.
   *
   * @param inputs Upstream data
   * @param params Graph parameters
   * @param base Base ord
   */
  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs,
                                              GraphNodeParams params,
                                              BOrd base
                                             )
    throws TransformException
  {
    List<BTerminalTable> tables = new LinkedList<>();
    for (BSeriesTransformTable table : inputs)
    {
      tables.add(new BTerminalTable(getName(), getSchema(), this, table));
    }
    return tables.toArray(new BSeriesTransformTable[tables.size()]);
  }


  /**
   * Checks that the node has at least one input source.
   * @throws ConfigException used to pass config problems up.
   */
  @Override
  public void doCheckSchema()
    throws ConfigException
  {
    BGraphNode[] inputSources = getSources();
    if (inputSources.length == 0)
    {
      String msg = lex.getText("fault.msg.schema.nosources");
      throw new ConfigException(msg);
    }
  }



  /**
   * TRANSFORM NODE: returns the schema of the first input source
   * @return a copy of the schema of the source input, ordered by the map
   */
  @Override
  public BSeriesSchema doGetSchema()
  {

    BGraphNode[] inputSources = getSources();
    BSeriesSchema schema;
    if (inputSources.length > 0)
    {
      BGraphNode src = inputSources[0];
      BSeriesSchema srcSchema = src.getSchema();

      // rebuild the map if it no longer matches the source, then order the copy by it
      BSeriesSchema copy = (BSeriesSchema)srcSchema.newCopy(true);
      if (! map.correspondsTo(srcSchema) )
      {
        map = new BTerminalMap(srcSchema);
      }
      BTerminalMapping[] mappings = map.getChildren(BTerminalMapping.class);
      if (0 < mappings.length)
      {
        Property[] reorder = new Property[mappings.length];
        for (int i = 0 ; i < mappings.length ; i++)
        {
          String name = mappings[i].getElementName();
          reorder[i] = copy.getProperty(name);
        }
        copy.reorder(reorder);
      }
      schema = copy;
    }
    else
    {
      // no sources: empty schema
      schema = new BSeriesSchema();
    }
    return schema;
  }




  public BIcon getIcon()
  {
    String iconsrc = lex.getText("terminal.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }

////////////////////////////////////////////////////////////////
// Element Map
////////////////////////////////////////////////////////////////

  public BTerminalMap getMap()
  {
    BSeriesSchema schema = getSchema();
    if (! map.correspondsTo(schema) )
    {
      map = new BTerminalMap(schema);
    }
    return map;
  }

  public void setMap(BTerminalMap map)
  {
    this.map = map;
  }

}
