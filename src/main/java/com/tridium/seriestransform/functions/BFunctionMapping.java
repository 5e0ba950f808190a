/*
 * Stores a mapping's settings as component properties and turns the comma-separated argument text
 * into an array of trimmed field names when asked.
 */
package com.tridium.seriestransform.functions;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * One function of a function map: the function type, its argument fields ("series.field",
 * comma separated), the output field it writes and the output field's facets.
 */
@NiagaraType
public class BFunctionMapping
  extends BComponent
{
  /**
   * Defaults to BTypeSpec.NULL, so a new mapping names no function until one is set.
   */
  public static final Property functionTypeSpec = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getFunctionTypeSpec() { return (BTypeSpec)get(functionTypeSpec); }
  public void setFunctionTypeSpec(BTypeSpec v) { set(functionTypeSpec, v, null); }

  /**
   * Stored as one string; getArgumentFields returns it split into names.
   */
  public static final Property argumentFields = newProperty(0, "", null);
  public String getArgumentFieldList() { return getString(argumentFields); }
  public void setArgumentFieldList(String v) { setString(argumentFields, v, null); }

  public static final Property outputField = newProperty(0, "", null);
  public String getOutputField() { return getString(outputField); }
  public void setOutputField(String v) { setString(outputField, v, null); }

  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFunctionMapping.class);

  /**
   * @return the argument fields, trimmed; none for an empty list.
   */
  public String[] getArgumentFields()
  {
    String list = getArgumentFieldList().trim();
    // A blank or whitespace-only list gives an empty array before any splitting is done.
    if (list.isEmpty()) return new String[0];
    String[] fields = TextUtil.split(list, ',');
    // Example: " a.x , b.y " trims to "a.x , b.y", splits to "a.x " and " b.y", and these are
    // trimmed in place to "a.x" and "b.y".
    for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
    return fields;
  }
}
