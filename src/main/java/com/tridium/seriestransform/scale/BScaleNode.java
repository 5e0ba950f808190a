package com.tridium.seriestransform.scale;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

@NiagaraType
@NiagaraProperty(name = "scaleFactors", type = "BScaleFactors", defaultValue = "new BScaleFactors()")
public class BScaleNode extends BGraphNode
{
  public BScaleFactors getScaleFactors() { return (BScaleFactors)get(scaleFactors); }

  public void          setScaleFactors(BScaleFactors v) { set(scaleFactors, v, null); }

  public static final Property scaleFactors =
    newProperty(0, new BScaleFactors(), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScaleNode.class);

  /**
   * Creates a {@link BScaleTable} object from the input {@link BSeriesTransformTable} object
   * and specified scale factors
   */
  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] inputs, GraphNodeParams params, BOrd source)
    throws TransformException
  {
    // The map is built once per resolve and shared by every output table, so each input table gets
    // the same factors.
    Map<String, Double> scaleFactors = this.convertScaleFactorsToMap();
    List<BScaleTable> results = new LinkedList<BScaleTable>();
    // One scaled table per input table, in input order.
    for (BSeriesTransformTable table : inputs)
    {
      BScaleTable scaleTable = new BScaleTable(this.getName(), this.getSchema(), table, scaleFactors);
      results.add(scaleTable);
    }

    return results.toArray(new BSeriesTransformTable[results.size()]);
  }

  /** gets scale mappings and convert them into a map data structure
   * @return  map of input field name to scale factor
   */
  protected Map<String, Double> convertScaleFactorsToMap()
  {
    // If two children name the same field, the later child's factor wins because put overwrites.
    Map<String, Double> factors = new HashMap<String, Double>();
    BComponent propFactors = this.getScaleFactors();
    for (BScaleFactor assignment : propFactors.getChildren(BScaleFactor.class))
    {
      String colName = assignment.getInputFieldName();
      double factor = assignment.getFactor();
      factors.put(colName, new Double(factor));
    }
    return factors;
  }

  @Override
  public BSeriesSchema doGetSchema()
  {
    // the output schema is the same as the input source
    BSeriesSchema schema = new BSeriesSchema();
    // Only the first source's schema is used; further sources are assumed to share it.
    BGraphNode[] inputSources = getSources();
    if (inputSources.length > 0)
    {
      BGraphNode src = inputSources[0];
      return src.getSchema();
    }
    // With no source the schema is empty.
    return schema;
  }

  /**
   * Verifies that the input fields specified in scaleFactors property exist in
   * the input source's schema and their corresponding data type
   */
  @Override
  public void doCheckSchema()
    throws ConfigException
  {
    BGraphNode[] sources = this.getSources();
    BScaleFactors scaleFactorContainer = this.getScaleFactors();
    BScaleFactor[] factors = scaleFactorContainer.getChildren(BScaleFactor.class);
    // With no source every factor would refer to a field that cannot exist, so any factor is a
    // configuration error.
    if (sources.length == 0)
    {
      // a scale node without input source should not contain scaleFactors, their input field names
      // do not match any possible input fields
      if (factors.length > 0)
      {
        String msg = lex.getText("fault.msg.schema.unmatchedfields");
        throw new ConfigException(msg);
      }

      return;
    }

    // the schema of the first input source is used
    BGraphNode src = sources[0];
    BSeriesSchema srcSchema = src.getSchema();
    // Field names are collected from all sources, while types are checked against the first
    // source's schema only.
    Set<String> fields = getScaleInputFields();

    // Get the key field name of the input source        
    String keyField = srcSchema.getKeyField();

    // for each input field specified in scaleFactor property, do the following verifications:
    //    1. it matches a field in the input source's schema already
    //    2. it is a numeric value
    for (BScaleFactor factor : factors)
    {
      String fieldName = factor.getInputFieldName();
      // A factor naming the key field is skipped without validation; the cursor still scales it if
      // its value is numeric.
      if (!fieldName.equals(keyField))
      {
        if (!fields.contains(fieldName))
        {
          String msg = lex.getText("fault.msg.schema.invalidField", new Object[] { fieldName });
          throw new ConfigException(msg);
        }

        BTypeSpec fieldType = srcSchema.getFieldType(fieldName);
        // Only numeric field types may be scaled; anything else is rejected before resolve.
        if (!fieldType.getTypeInfo().is(BINumeric.TYPE))
        {
          String msg = lex.getText("fault.msg.schema.invalidType", new Object[] { fieldType.toString(), fieldName, TYPE.toString() });
          throw new ConfigException(msg);
        }
      }
    }
  }

  /**
   * Returns the set of field names available to perform
   * scaling on.
   */
  public Set<String> getScaleInputFields()
  {
    // Union of field names over all sources; duplicates collapse in the set.
    Set<String> fields = new HashSet<String>();
    BGraphNode[] sources = getSources();
    for (BGraphNode src : sources)
    {
      // Get available column fields            
      BSeriesSchema nodeSchema = src.getSchema();
      String[] fieldNames = nodeSchema.getFieldNames();
      Collections.addAll(fields, fieldNames);
    }

    return fields;
  }

  @Override
  public BIcon getIcon()
  {
    String iconsrc = lex.getText("scale.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }

  /**  
   * Forces the transformInputs value to schema whenever it
   * changes with an ok status.
   */
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Values restored while decoding are left as they are.
    if (context == Context.decoding) return;

    if (property.equals(transformInputs))
    {
      BStatusSchema status = getTransformInputs();
      // An ok status is always forced back to "schema", whatever other value was set.
      if (status.getStatus() == BStatus.ok && !status.getValue().equals("schema"))
        getTransformInputs().setValue("schema");
    }
  }
}
