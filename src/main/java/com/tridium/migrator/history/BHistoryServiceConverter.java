package com.tridium.migrator.history;

import com.tridium.migrator.baja.BRestrictedServiceConverter;

import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

@NiagaraType
public class BHistoryServiceConverter
  extends BObject
  implements BIBogElementConverter
{

//region Program Code
////////////////////////////////////////////////////////////////
// Program
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryServiceConverter.class);

  /**
   * Built once in the static block and returned by getConvertTypes without copying, so callers
   * share this one list.
   */
  private static final List<String> convertTypes = new ArrayList<String>();
  static
  {
    convertTypes.add("history:HistoryService");
  } 

/**
 * A List of the BOG Type IDs this converter should apply to.  Typically this is a single entry in the List.
 */
public List<String> getConvertTypes() { return convertTypes; }

/**
 * This converter method is responsible for determining any required changes to the object's XML attributes/properties.  For example 
 * a property may need to be renamed, or a default set when migrating from an older version.
 * 
 * @param x the object's xml representation
 * @param typeName the type id string, format of vendor:typeName
 * @param sourceVersion the version of the source component, as given by BOrd, e.g.: sys-3.3.45.26
 */
@Override
public XElem convertXElem(XElem x, String typeName, Version sourceVersion)
{
	// Iterates over a snapshot array of the child elements, so removing a child from x inside the
	// loop does not disturb the iteration.
	XElem[] els = x.elems();
	for (XElem el: els)
	{
		// el.get("n") is called without a default, so every child element is expected to carry an
		// "n" attribute. Every child named maxOpenTime is dropped, not only the first one.
		if (el.get("n").equals("maxOpenTime"))
			x.removeContent(el);
	}
	
  return x;
}

/**
 * This converter method is responsible for determining any required changes to the object's 'children' or 'links', and adding those
 * children and links to the object.
 * 
 * @param root the top level component being put into the new station
 * @param resolver the type resolver for resolving renamed types
 * @param toConvert the component being converted 
 * @param sourceVersion the version of the source component, as given by BOrd, e.g.: sys-3.4.45.26*
 */
@Override
public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
{
  // Children and links are left as they are; the only work here is the restricted-service check
  // against the root.
  BRestrictedServiceConverter.checkRestrictedService(root, toConvert);
}

public String toString(Context c) { return "HistoryServiceConverter"; }

//endregion Program Code
}
