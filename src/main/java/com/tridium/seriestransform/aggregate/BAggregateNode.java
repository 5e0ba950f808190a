/*
 * Graph node that turns its source series into one series keyed by time, where each output field
 * is produced by a function mapping over qualified source fields. doGetSchema builds the output
 * schema from the key field of every source plus one field for each mapping, inferring generic
 * return types from the argument fields. doCheckSchema checks that every argument names a known
 * source field and reports the outcome on the transform inputs. doResolve wraps the input tables,
 * by series name, in a single BAggregateTable that does the work lazily through its cursor.
 */
package com.tridium.seriestransform.aggregate;

import com.tridium.seriestransform.functions.BFunctionMap;
import com.tridium.seriestransform.functions.BFunctionMapping;
import com.tridium.seriestransform.functions.BITransformFunctionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.exceptions.ConfigException;
import javax.baja.seriestransform.exceptions.TransformException;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.BTransformFunction;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.status.BStatus;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Graph node that combines its source series by timestamp using
 * the configured function mappings.
 */
@NiagaraType
@NiagaraProperty(
  name = "functionMap",
  type = "BFunctionMap",
  defaultValue = "new BFunctionMap()"
)
public class BAggregateNode
  extends BGraphNode
  implements BITransformFunctionNode
{

///////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////

  /*
   * functionMap
   */
  public static final Property functionMap = newProperty(0, new BFunctionMap(), null);

  /**
   * The mappings themselves are the BFunctionMapping children of this map, as read by
   * getFunctionMappings.
   */
  public BFunctionMap getFunctionMap() { return (BFunctionMap)get(functionMap); }

  public void setFunctionMap(BFunctionMap v) { set(functionMap, v, null); }

///////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAggregateNode.class);

///////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////

  /**
   * This node allows non-cumulative functions
   */
  @Override
  public boolean allowNonCumulative()
  {
    return true;
  }

  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs, GraphNodeParams params, BOrd base)
    throws TransformException
  {
    BFunctionMap map = getFunctionMap();
    BFunctionMapping[] mappings = getFunctionMappings(map);

    // Collectors.toMap throws IllegalStateException if two inputs share a series name, so series
    // names must be distinct.
    Map<String, BSeriesTransformTable> tables =
      Arrays.stream(inputs).collect(Collectors.toMap(BSeriesTransformTable::getSeriesName, t -> t));

    // Exactly one output table is produced, named after this node and using this node's schema.
    BAggregateTable at = new BAggregateTable(getName(), getSchema(), tables, mappings);

    return new BSeriesTransformTable[]{ at };
  }

  @Override
  public BSeriesSchema doGetSchema()
  {
    BSeriesSchema schema = new BSeriesSchema();

    BGraphNode[] sources = getSources();

    Map<String, BSeriesSchema> sourceMap = new HashMap<>();

    for( BGraphNode src : sources )
    {
      BSeriesSchema srcSchema = src.getSchema();

      sourceMap.put(src.getName(), srcSchema);

      // Get the key field schema from each source node and add it to the
      // aggregate schema
      String keyField  = srcSchema.getKeyField();
      // Each source's key field is added once. When several sources share a key field name, the
      // facets of the later sources are merged into that one field.
      BFacets fieldFacets = srcSchema.getFieldFacets(keyField);

      if( null == schema.get(keyField) )
      {
        BTypeSpec fieldType = srcSchema.getFieldType(keyField);
        schema.addField(keyField, fieldType, fieldFacets);
      }
      else
      {
        // The keyField already exists, so merge the facets
        // with the other available fieldFacets
        schema.mergeFieldFacets(keyField, fieldFacets);
      }
    }

    // Output fields are added in mapping order, and only if the name is still free. A mapping
    // whose output field equals the key field or an earlier mapping's field is left out of the
    // schema.
    for( BFunctionMapping mapping : getFunctionMappings(getFunctionMap()) )
    {
      String fieldName = mapping.getOutputField();
      BTypeSpec functionTypeSpec = mapping.getFunctionTypeSpec();
      BTransformFunction instance = (BTransformFunction)functionTypeSpec.getInstance();
      Type returnType = instance.getReturnType();

      BFacets facets = mapping.getFacets();

      // Functions declared as returning BValue take the concrete type of their first argument's
      // source field. Functions declared as returning BNumber get a numeric type chosen by
      // defineReturnType.
      if( returnType.equals(BValue.TYPE) )
      {
        returnType = getConcreteReturnType(sources, mapping, returnType);
      }
      else if( returnType.equals(BNumber.TYPE) )
      {
        returnType = defineReturnType(sourceMap, mapping);
      }

      if( null == schema.get(fieldName) )
      {
        schema.addField(fieldName, returnType.getTypeSpec(), facets);
      }
    }

    return schema;
  }

  /**
   * Arguments are read as source.field. Those that do not split into two parts, or whose source is
   * not in sourceMap, are ignored. If all resolved arguments share one type, that type is
   * returned. A field with no type, a mismatch, or no resolved argument at all gives BDouble. For
   * example, a.x and b.y of the same type T give T, while types that differ give BDouble.
   */
  private Type defineReturnType(Map<String, BSeriesSchema> sourceMap, BFunctionMapping mapping)
  {
    Type returnType = null;

    String[] argumentFields = mapping.getArgumentFields();

    for(String argField : argumentFields )
    {
      String[] split = TextUtil.split(argField, '.');

      if( split.length == 2 )
      {
        BSeriesSchema srcSchema = sourceMap.get(split[0]);

        if( null != srcSchema )
        {
          BTypeSpec fieldType = srcSchema.getFieldType(split[1]);

          if( null == fieldType )
          {
            return BDouble.TYPE;
          }
          else if( null == returnType )
          {
            returnType = fieldType.getResolvedType();
          }
          else if( !returnType.equals(fieldType.getResolvedType()) )
          {
            returnType = BDouble.TYPE;
            break;
          }
        }
      }
    }

    if( null == returnType )
    {
      returnType = BDouble.TYPE;
    }

    return returnType;
  }

  /**
   * Only the first argument field is looked at. If no source has that name, or the field has no
   * type, the given BValue type is returned unchanged.
   */
  private Type getConcreteReturnType(BGraphNode[] sources, BFunctionMapping mapping, Type returnType)
  {
    String[] argumentFields = mapping.getArgumentFields();
    String field = argumentFields[0];
    String[] namespace = TextUtil.split(field, '.');
    String srcName = namespace[0];

    for( BGraphNode src : sources )
    {
      if( src.getName().equals(srcName) )
      {
        String srcSchemaField = namespace[1];

        BSeriesSchema srcSchema = src.getSchema();

        BTypeSpec fieldType = srcSchema.getFieldType(srcSchemaField);

        if( null != fieldType )
        {
          return fieldType.getResolvedType();
        }
      }
    }

    return returnType;
  }

  protected BFunctionMapping[] getFunctionMappings(BFunctionMap functionMap)
  {
    return functionMap.getChildren(BFunctionMapping.class);
  }

  @Override
  public void doCheckSchema()
    throws ConfigException
  {
    // The source field names are compared directly against the argument strings, so an argument
    // must match a name returned by getSrcFieldNames exactly.
    List<String> fields = new ArrayList<>(Arrays.asList(getSrcFieldNames()));

    for( BFunctionMapping mapping : getFunctionMappings(getFunctionMap()) )
    {
      List<String> unmatched =
        Arrays.stream(mapping.getArgumentFields())
              .filter(s -> !fields.contains(s))
              .collect(Collectors.toList());

      if( !unmatched.isEmpty() )
      {
        // Only the first unmatched field of the first failing mapping is reported. The fault
        // status and message are set on the transform inputs before the exception is thrown, so
        // they remain visible after the throw.
        String msg = lex.getText("fault.msg.schema.invalidField", new Object[]{unmatched.get(0)});
        getTransformInputs().setStatus(BStatus.fault);
        getTransformInputs().setValue(msg);
        throw new ConfigException(msg);
      }
    }

    getTransformInputs().setStatus(BStatus.ok);
    getTransformInputs().setValue("schema");
  }

  public BIcon getIcon()
  {
    // The lexicon entry holds the icon's ord text.
    String iconsrc = lex.getText("aggregate.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }

  @Override
  public void changed(Property property, Context context)
  {
    // Changes applied while decoding do not notify listeners. Otherwise, editing the function map
    // fires a schema change, because the mappings decide the output fields. super.changed runs in
    // every case.
    if( context != Context.decoding )
    {
      if( property == functionMap )
      {
        fireSchemaModified(getSchema());
      }
    }
    super.changed(property, context);
  }

}
