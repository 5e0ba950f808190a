/*
 * Provides the discovery ("learn") side of a BACnet point manager. When the discovery job
 * completes, its discovered points become the tree roots, and each row expands lazily by asking
 * the job to discover that point's children. For every discovered item, toTypes proposes an
 * ordered list of control-point types, built from pairs added by the add*Types helpers. isExisting
 * matches a discovered item to a database point by object id, property id and array index. Column
 * headings come from lexicon text loaded once per class.
 */
package com.tridium.bacnet.ui.point;

import com.tridium.bacnet.asn.AsnConst;
import com.tridium.bacnet.asn.AsnUtil;
import com.tridium.bacnet.job.BBacnetDiscoverPointsJob;
import com.tridium.bacnet.job.BDiscoveryPoint;
import com.tridium.bacnet.job.BDiscoveryPointTable;

import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.bacnet.util.PropertyInfo;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.job.BJob;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * PointLearn input learn for control points.
 */
public abstract class PointLearn   
  extends MgrLearn implements AsnConst
{
  public PointLearn(BBacnetPointManager manager)
  {
    // The manager is passed to the superclass and also kept as the subclass type, so toTypes can
    // reach the device's property info through it.
    super(manager);
    pointManager = manager;
  }

  /**
   * Every row object handed in by the manager must be a BDiscoveryPoint, or this cast throws
   * ClassCastException.
   */
  protected BDiscoveryPoint lr(Object o) { return (BDiscoveryPoint)o; }

  BBacnetDiscoverPointsJob getDiscoveryJob() { return (BBacnetDiscoverPointsJob)getJob(); }

///////////////////////////////////////////////////////////////////////////
// View/Model
///////////////////////////////////////////////////////////////////////////

  protected MgrColumn[] makeColumns() { return dcols; }

  public void jobComplete(BJob job)
  {
    job.lease(1); // prevent job from being freed
    // The roots are only the job's direct BDiscoveryPoint children; deeper rows are fetched on
    // demand by getChildren.
    lastLearn = (BDiscoveryPoint[])job.getChildren(BDiscoveryPoint.class);
    updateRoots(lastLearn);
  }

  /**
   * Every depth reports itself as expandable, so hasChildren alone decides whether a given row
   * shows an expander.
   */
  public boolean isDepthExpandable(int depth) { return true; }

  public boolean hasChildren(Object dis)
  {
    return lr(dis).hasChildren();
  }

  public Object[] getChildren(Object dis)
  {
    // Each expansion calls discover on the job for that point, and the rows shown are the
    // BDiscoveryPoint children of the returned table.
    BDiscoveryPointTable tbl = getDiscoveryJob().discover(lr(dis));
    return tbl.getChildren(BDiscoveryPoint.class);
  }

///////////////////////////////////////////////////////////////////////////
// Types
///////////////////////////////////////////////////////////////////////////

  @Override
  public MgrTypeInfo[] toTypes(Object dis)
  {
    BDiscoveryPoint lr = lr(dis);

    Array<MgrTypeInfo> typeList = new Array<>(MgrTypeInfo.class);
    int objectType = lr.getObjectId().getObjectType();
    int propId = lr.getPropertyId();
    // writableFirst only changes the order within each pair of types, never which types are
    // offered.
    boolean writableFirst = false;

    // analog, binary and multi-state outputs offer the writable type first
    if ( (objectType == 1)
     || (objectType == 4)
     || (objectType == 14) )
    {
      writableFirst = true;
    }

    PropertyInfo propInfo = pointManager.getDevice().getPropertyInfo(objectType, propId);
    int asnType = -1;

    // Without device property info, the type code is derived from the runtime type of the
    // discovered value instead.
    if( propInfo == null )
      asnType = AsnUtil.getAsnType(lr.getValue().getType());
    else
      asnType = propInfo.getAsnType();

    switch (asnType)
    {
      // Codes -3, -1 and 0 return null, so no point types are offered for such items.
      case -3:
       return null;

      case -2: // array property
        // Only a positive array index yields types; an index of zero or less falls through to
        // return null. For example, object type 4 with index 3 yields BooleanWritable,
        // BooleanPoint, EnumWritable, EnumPoint, NumericWritable, NumericPoint, StringPoint,
        // StringWritable.
        if( lr.getPropertyArrayIndex() > 0 )
        {
          switch( lr.getObjectId().getObjectType() )
          {
          case 1 :
          case 2 :
            addNumericTypes(typeList, true);
            addBooleanTypes(typeList, true);
            addEnumTypes(typeList, true);
            addStringTypes(typeList, false);
            return (MgrTypeInfo[]) typeList.trim();
          case 4 :
          case 5 :
            addBooleanTypes(typeList, true);
            addEnumTypes(typeList, true);
            addNumericTypes(typeList, true);
            addStringTypes(typeList, false);
            return (MgrTypeInfo[]) typeList.trim();
          case 14 :
          case 19 :
            addEnumTypes(typeList, true);
            addNumericTypes(typeList, true);
            addBooleanTypes(typeList, true);
            addStringTypes(typeList, false);
            return (MgrTypeInfo[]) typeList.trim();
          // Any other object type keeps the same group order but puts the read-only type first in
          // each pair.
          default :
            addNumericTypes(typeList, false);
            addBooleanTypes(typeList, false);
            addEnumTypes(typeList, false);
            addStringTypes(typeList, false);
            return (MgrTypeInfo[]) typeList.trim();
          }
        }
        return null;

      case -1:
       return null;

      case 0: return null;
      case 1: addBooleanTypes(typeList, writableFirst); break;
      case 2:
      // Codes 2 and 3 offer the enum pair ahead of the boolean pair.
      case 3: addEnumTypes(typeList, writableFirst); addBooleanTypes(typeList, writableFirst); break;
      case 4:
      case 5: addNumericTypes(typeList, writableFirst); break;
      case 9:
        // The boolean pair is added ahead of the enum pair only when property info exists and
        // names the binary present-value type; with null property info only the enum pair is
        // added.
        if( propInfo != null &&  propInfo.getType().equals("bacnet:BacnetBinaryPv") )
        {
          addBooleanTypes(typeList, writableFirst);
        }
        addEnumTypes(typeList, writableFirst);
        break;
      default: break;
    }
    // Every non-array case that breaks out of the switch ends with the string pair, read-only
    // first. Object type 1 with code 4 gives NumericWritable, NumericPoint, StringPoint,
    // StringWritable; an unmatched code gives just the string pair.
    addStringTypes(typeList, false);
    return (MgrTypeInfo[])typeList.trim();
  }

  /**
   * Each helper appends exactly two entries, and the caller's order of calls sets the order of the
   * groups.
   */
  void addNumericTypes(Array<MgrTypeInfo> typeList, boolean writableFirst)
  {
    if (writableFirst)
    {
      typeList.add(MgrTypeInfo.make(BNumericWritable.TYPE));
      typeList.add(MgrTypeInfo.make(BNumericPoint.TYPE));
    }
    else
    {
      typeList.add(MgrTypeInfo.make(BNumericPoint.TYPE));
      typeList.add(MgrTypeInfo.make(BNumericWritable.TYPE));
    }
  }
  void addBooleanTypes(Array<MgrTypeInfo> typeList, boolean writableFirst)
  {
    if (writableFirst)
    {
      typeList.add(MgrTypeInfo.make(BBooleanWritable.TYPE));
      typeList.add(MgrTypeInfo.make(BBooleanPoint.TYPE));
    }
    else
    {
      typeList.add(MgrTypeInfo.make(BBooleanPoint.TYPE));
      typeList.add(MgrTypeInfo.make(BBooleanWritable.TYPE));
    }
  }
  void addEnumTypes(Array<MgrTypeInfo> typeList, boolean writableFirst)
  {
    if (writableFirst)
    {
      typeList.add(MgrTypeInfo.make(BEnumWritable.TYPE));
      typeList.add(MgrTypeInfo.make(BEnumPoint.TYPE));
    }
    else
    {
      typeList.add(MgrTypeInfo.make(BEnumPoint.TYPE));
      typeList.add(MgrTypeInfo.make(BEnumWritable.TYPE));
    }
  }
  void addStringTypes(Array<MgrTypeInfo> typeList, boolean writableFirst)
  {
    if (writableFirst)
    {
      typeList.add(MgrTypeInfo.make(BStringWritable.TYPE));
      typeList.add(MgrTypeInfo.make(BStringPoint.TYPE));
    }
    else
    {
      typeList.add(MgrTypeInfo.make(BStringPoint.TYPE));
      typeList.add(MgrTypeInfo.make(BStringWritable.TYPE));
    }
  }

///////////////////////////////////////////////////////////////////////////
// isExisting
///////////////////////////////////////////////////////////////////////////

  public boolean isExisting(Object dis, BComponent comp)
  {
    BDiscoveryPoint learn = lr(dis);
    if( comp.getType().is( BControlPoint.TYPE ) )
    {
      BControlPoint dbPoint = (BControlPoint)comp;
      // This assumes every control point's proxy extension is a BBacnetProxyExt; any other
      // extension makes the cast throw.
      BBacnetProxyExt ext = (BBacnetProxyExt)dbPoint.getProxyExt();
      // An empty index string maps to -1, so it matches points whose array index is -1; a
      // non-numeric index throws NumberFormatException.
      int ndx = learn.getIndex().length() > 0 ? Integer.parseInt( learn.getIndex() ) : -1;
      return ext.getObjectId().equals( learn.getObjectId() )
      && ext.getPropertyId().getTag().equals( learn.getPropertyIdentifier() )
      && ext.getPropertyArrayIndex() == ndx;
    }
    // Components that are not control points never count as existing.
    return false;
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  BDiscoveryPoint[] lastLearn;
  /**
   * Set once in the constructor; toTypes uses it to look up property info on the device.
   */
  BBacnetPointManager pointManager;

///////////////////////////////////////////////////////////////////////////
// Lexicon
///////////////////////////////////////////////////////////////////////////

  static Lexicon lex = UiLexicon.makeUiLexicon(PointLearn.class);
  /**
   * These texts are read once, when the class loads, so every instance shares the same headings.
   */
  static String lexName = lex.getText("learn.objectName");
  static String lexObjectId = lex.getText("learn.objectId");
  static String lexPropertyId = lex.getText("pointManager.property");
  static String lexIndex = lex.getText("pointManager.index");
  static String lexValue = lex.getText("pointManager.value");
  static String lexDescription = lex.getText("pointManager.description");

///////////////////////////////////////////////////////////////////////////
// Columns
///////////////////////////////////////////////////////////////////////////

  MgrColumn dcolName = new MgrColumn.Prop(lexName, BDiscoveryPoint.objectName, 0);
  MgrColumn dcolObjectId = new MgrColumn.Prop(lexObjectId, BDiscoveryPoint.objectId, 0);
  MgrColumn dcolPropertyId = new MgrColumn.Prop(lexPropertyId, BDiscoveryPoint.propertyIdentifier, 0);
  MgrColumn dcolIndex = new MgrColumn.Prop(lexIndex, BDiscoveryPoint.index, 0);
  MgrColumn dcolValue = new MgrColumn.Prop(lexValue, BDiscoveryPoint.value, 0);
  MgrColumn dcolDescription = new MgrColumn.Prop(lexDescription, BDiscoveryPoint.description, 0);
  /**
   * The array order is the display order, and makeColumns returns this same array each time it is
   * called.
   */
  MgrColumn[] dcols =
  {
    dcolName,
    dcolObjectId,
    dcolPropertyId,
    dcolIndex,
    dcolValue,
    dcolDescription
  };
}
