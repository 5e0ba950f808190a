package com.tridium.ddf.ui;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BIDdfDiscoveryGroup;
import com.tridium.ddf.point.BDdfProxyExt;
import com.tridium.workbench.propsheet.BPropertySheetFE;

import javax.baja.control.BControlPoint;
import javax.baja.control.BStringPoint;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;

/**
 * DdfMgrColumnUtil provides utility methods for building the manager columns
 * of device or point components.
 *
 */
public class DdfMgrColumnUtil implements IDdfFacetConst
{
  /**
   * Protected constructor
   */
  protected DdfMgrColumnUtil() {}

  /**
   * This gets the flags for a manager column.
   * This method looks at the MgrInclude, MgrNotInDialog, MgrOptionalInTable and MgrReadOnly
   * facets of the property in determining the flags.
   *
   * @param  owner  The component that the property belongs to
   * @param  prop   The property in the component.
   * @return The flags to be used for the manager column for that property.
   */
  public static int getMgrColumnFlags(BComplex owner, Property prop)
  {
    // Bits are OR-ed together, so an included property that is MgrOptionalInTable and read only,
    // and not MgrNotInDialog, yields 1|2|4 = 7.
    int mgrColumnFlags = 0;

    if (DdfFacets.isMgrInclude(owner, prop))
    {
      // If this is a MgrInclude property but not a MgrNotInDialog
      if (!DdfFacets.isMgrNotInDialog(owner, prop))
        mgrColumnFlags |= 1;

      // If the MgrOptInTable facet is turned on, then add it
      if (DdfFacets.isMgrOptionalInTable(owner, prop))
        mgrColumnFlags |= 2;
    }
    else // Otherwise, default will be optional in the table.
    {
      // A property without MgrInclude never gets bit 1, whatever its MgrNotInDialog facet; if it
      // is also read only it ends up as 2|4 = 6.
      mgrColumnFlags |= 2;
    }

    // If the property is read only or marked as MgrReadOnly, then it is not editable in the manager.
    if (Flags.isReadonly(owner, prop) || DdfFacets.isMgrReadOnly(owner, prop))
      mgrColumnFlags |= 4;

    return mgrColumnFlags;
  }

  /**
   * Generates the manager columns based upon the parameter object.
   *
   * @param databaseOrDiscoveryPrototypeObject   The component that is used as a blueprint in order to
   *                                  determine the columns that should be generated for the table.
   * @return The array of MgrColumns to be used for the supplied parameter object.
   */
  public static MgrColumn[] getColumnsFor(BComplex databaseOrDiscoveryPrototypeObject)
  {
    // A proxy ext is examined through its parent point, so that its columns
    // are generated under the point's proxyExt property.
    if (databaseOrDiscoveryPrototypeObject instanceof BDdfProxyExt)
    {
      BControlPoint parentPt = ((BDdfProxyExt)databaseOrDiscoveryPrototypeObject).getParentPoint();

      // If the proxy ext has no parent point, wrap a copy of it in a temporary point
      if (parentPt == null)
      {
        parentPt = new BStringPoint();
        // Only a copy is attached, so the caller's prototype is never placed under the temporary
        // point.
        parentPt.setProxyExt((BDdfProxyExt)databaseOrDiscoveryPrototypeObject.newCopy());
      }

      databaseOrDiscoveryPrototypeObject = parentPt;
    }

    Array<MgrColumn> retVals = new Array<>(MgrColumn.class);

    retVals.addAll(getColumnsRecursive(databaseOrDiscoveryPrototypeObject));

    return retVals.trim();
  }


  /**
   * Get the top level slots associated with this object where MgrInclude is TRUE.  The column
   * flags come from the getMgrColumnFlags() method.  No recursion is done i.e. if any of the
   * object's immediate children are complex, no further
   * recursion will be done.
   *
   * @param complex The component to get the slots for.
   * @return An array of MgrColumns for the just the top level.
   */
  protected static MgrColumn[] getDirectColumnsFor(BComplex complex)
  {
    Array<MgrColumn.Prop> mgrColumnProps = new Array<>(MgrColumn.Prop.class);

    // Dynamic properties are included here, unlike the frozen-only walk in getColumnsRecursive and
    // getRecursive.
    Property[] complexProps = complex.getPropertiesArray();
    for(int i = 0; i < complexProps.length; i++)
    {
      // Both the type test and the editor lookup use the declared default, not the current value.
      BValue defaultValue = complexProps[i].getDefaultValue();

      // We are going to add it if it is a simple OR if it is a struct that is not edited with a
      // property sheet, and it is marked as an MgrInclude property
      if ((defaultValue.getType().is(BSimple.TYPE) ||
          (defaultValue.getType().is(BStruct.TYPE) &&
           // Is this a property sheet?  If so, then this isn't a simple
           !BWbFieldEditor.makeFor(defaultValue).getType().is(BPropertySheetFE.TYPE))) &&
          // Does the parent property have a MgrInclude?
          DdfFacets.isMgrInclude(complex, complexProps[i]))
      {
        mgrColumnProps.add(new DdfMgrProp(complexProps[i], getMgrColumnFlags(complex, complexProps[i])));
      }
    }

    return mgrColumnProps.trim();
  }

  /**
   * Get the slots associated with this object where MgrInclude is TRUE, including those of
   * nested complex properties.  The column flags come from the getMgrColumnFlags() method.
   *
   * @param complex The component to get the slots for.
   * @return An array of MgrColumns for the supplied object.
   */
  protected static MgrColumn[] getColumnsRecursive(BComplex complex)
  {
    Property[] complexProps = complex.getFrozenPropertiesArray();

    Array<MgrColumn> mgrColumnProps = new Array<>(MgrColumn.class);

    // First add the top level properties (all simples, and structs that are not property sheets)
    mgrColumnProps.addAll(getDirectColumnsFor(complex));

    // Apart from the three forced cases, a complex is expanded only when it is included and edited
    // by a property sheet, while getDirectColumnsFor adds only structs that are not. The forced
    // cases skip the MgrInclude check on the property itself, but getRecursive still filters its
    // children by MgrInclude.
    for(int i = 0; i < complexProps.length; i++)
    {
      // The proxyExt of a control point is always expanded.
      if (((complex instanceof BControlPoint) && complexProps[i].equals(BControlPoint.proxyExt)) ||
          // The device id and ping parameters of a Ddf device are always expanded.
          ((complex instanceof BDdfDevice) && (complexProps[i].equals(BDdfDevice.deviceId)  ||
                                               complexProps[i].equals(BDdfDevice.pingParameters))) ||
          ((complexProps[i].getDefaultValue().getType().is(BComplex.TYPE) &&
          // Is this specific property marked as an MgrIncluded property?  If not, then ignore it
          // and its children.
          DdfFacets.isMgrInclude(complex, complexProps[i])) &&
          // Is this a property sheet?  If not, then ignore it and its children.
          BWbFieldEditor.makeFor(complex.get(complexProps[i])).getType().is(BPropertySheetFE.TYPE)))
      {
        // Do the same thing recursively for the child complex property.
        mgrColumnProps.addAll(getRecursive(
          (BComplex)complex.get(complexProps[i]), new Property[] {complexProps[i]}));
      }
    }

    return mgrColumnProps.trim();
  }

  /**
   * Walks the frozen properties of complex and returns one path column per included leaf, each
   * path starting with propPathSoFar; included complexes that are not leaves are descended into
   * with the longer path. Flags are read on the immediate parent, not on the top level owner.
   */
  protected static MgrColumn.PropPath[] getRecursive(BComplex complex, Property[] propPathSoFar)
  {
    Array<MgrColumn.PropPath> mgrColumnProps = new Array<>(MgrColumn.PropPath.class);

    Property[] childProps = complex.getFrozenPropertiesArray();

    for(int i = 0; i < childProps.length; i++)
    {
      // A new path per child keeps siblings from sharing one list, e.g. {proxyExt} plus child a
      // gives {proxyExt, a}.
      Array<Property> fullPath = new Array<>(propPathSoFar);
      fullPath.add(childProps[i]);

      // We are going to add it if it is a simple OR if it is a struct that is not edited with a
      // property sheet, and it is marked as an MgrInclude property.
      if ((childProps[i].getDefaultValue().getType().is(BSimple.TYPE) ||
          (childProps[i].getDefaultValue().getType().is(BStruct.TYPE) &&
            // Is this a property sheet?  If so, then this isn't a simple
            !BWbFieldEditor.makeFor(childProps[i].getDefaultValue()).getType().is(BPropertySheetFE.TYPE))) &&
           // Does the parent property have a MgrInclude?
           DdfFacets.isMgrInclude(complex, childProps[i]))
      {
        // Each column gets its own trimmed copy of the path.
        mgrColumnProps.add(new DdfMgrPropPath(fullPath.trim(),
                                              getMgrColumnFlags(complex, childProps[i])));
      }
      else if (childProps[i].getDefaultValue().getType().is(BComplex.TYPE) &&
               DdfFacets.isMgrInclude(complex, childProps[i]))
      {
        // Do the same thing recursively for the child complex property.
        mgrColumnProps.addAll(getRecursive(
          (BComplex)complex.get(childProps[i]), fullPath.trim()));
      }
    }

    return mgrColumnProps.trim();
  }

  /**
   * Joins the names with dots, e.g. {proxyExt, a, b} gives "a.b". Only a leading "proxyExt." (9
   * characters) is cut, so a path of just proxyExt stays "proxyExt", and an empty path gives "".
   */
  static String toDotNotation(Property[] propPath)
  {
    String dotNotation = "";
    for(int i = 0; i < propPath.length; i++)
    {
      if (dotNotation.length() > 0) dotNotation +=".";
      dotNotation += propPath[i].getName();
    }

    // The leading proxyExt is left out of the dot notation.
    if(dotNotation.startsWith("proxyExt.")) dotNotation = dotNotation.substring(9);

    return dotNotation;
  }

  /**
   * props must not be empty. The dot-notation path is the lexicon key, and each property's
   * declaring module is asked in path order with the previous result as the default, so the last
   * module in the path that defines the key wins.
   */
  static String getMgrColumnName(Property[] props)
  {
    // Default to the display name of the last property in the path if no lexicon key is found.
    String mgrColumnName = props[props.length - 1].getDefaultDisplayName(null);

    String propPathInDotNotation = toDotNotation(props);

    for (int i = 0; i < props.length; i++)
    {
      Lexicon propLex = props[i].getDeclaringType().getModule().getLexicon();

      if (propLex != null)
      {
        mgrColumnName = propLex.get(propPathInDotNotation , mgrColumnName);
      }
    }

    return mgrColumnName;
  }

  public static class DdfMgrPropPath extends MgrColumn.PropPath
  {
    public DdfMgrPropPath(Property[] props, int flags)
    {
      super(getMgrColumnName(props), props, flags);

      this.props = props;
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      // Passing null for the current editor makes a fresh editor each time, as in DdfMgrProp.
      return super.toEditor(rows, colIndex, null);
    }

    public Object get(Object row)
    {
      // A discovery group row shows its own string instead of a value read through the path.
      if (row instanceof BIDdfDiscoveryGroup)
        return row.toString();
      else
        return super.get(row);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      if (row instanceof BIDdfDiscoveryGroup)
        return row.toString();
      else
        return super.toDisplayString(row, value, cx);
    }

    public Property[] getPropPath() { return props; }

    public final Property[] props;
  }

  /**
   * DdfMgrProp is used for determining the get, set, and toEditor for the column.
   */
  public static class DdfMgrProp extends MgrColumn.Prop
  {
    public DdfMgrProp(Property prop, int flags)
    {
      super(prop, flags);
      this.prop = prop;
    }

    /**
     * Always builds a new editor instead of reusing the current one.
     */
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      return super.toEditor(rows, colIndex, null);
    }

    public Property getProp() { return prop; }
    public final Property prop;
  }
}
