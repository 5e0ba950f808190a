/*
 * Builds a discovery tree of writable control points beneath the station root for an export
 * manager. discover resolves slot:/ against the manager's current value and makes it the only
 * root. Expanding a node leases it and keeps only children that are writable points or that
 * contain one, which is checked with a BQL query. Only writable points can be matched, turned into
 * rows holding name and slot path, and offered the export type. No discovered node is ever
 * reported as existing.
 */
package com.tridium.obix.driver.export.ui;

import com.tridium.obix.driver.export.BObixExport;

import java.util.Vector;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ObixExportLearn provide discovery tree support for writable points.
 *
 */
public class ObixExportLearn
  extends MgrLearn
{

  public ObixExportLearn(BObixExportManager mgr)
  {
    super(mgr);
  }


  /**
   * Clears the tree and sets the root component, resolved from the
   * current value, as the single root of the discovery tree.
   */
  public void discover(Context cx)
  {

    // The tree is emptied first, so it is already cleared before the resolve runs.
    updateRoots(new BObject[0]);

    BOrd ord = BOrd.make("slot:/");

    // The ord is resolved with the manager's current value as its base.
    BObject obj = ord.resolve(getManager().getCurrentValue(), cx).get();

    updateRoots( new BObject[] { obj } );

  }

  public Object[] getChildren(Object discovered)
  {
    try
    {
      getManager().enterBusy();

      BComponent c = (BComponent)discovered;
      // here we lease to the 0 level and expire immediately to force
      // live values.  Otherwise we risk using old values.
      c.lease(0,0L);
      BComponent[] kids = c.getChildComponents();

      Vector<BComponent> children = new Vector<BComponent>();

      for (int i=0; i < kids.length; i++)
      {
        // Writable points are kept as they are; any other child is kept only if the query finds a
        // writable point for it.
        if (kids[i] instanceof BIWritablePoint)
        {
          children.addElement(kids[i]);
        }
        else if (hasWritablePoints(kids[i]))
        {
          children.addElement(kids[i]);
        }
      }

      if (children.size() == 0)
      {
        // null rather than an empty array is returned when no child qualifies.
        return null;
      }
      else
      {
        return children.toArray();
      }
    }
    finally
    {
      getManager().exitBusy();
    }

  }

  public BImage getIcon(Object discovered)
  {
    return BImage.make(bob(discovered).getIcon());
  }

  public boolean hasChildren(Object discovered)
  {
    // Control points never expand, writable or not, while every other component shows as
    // expandable even if getChildren later returns null for it.
    if (discovered instanceof BControlPoint)
    {
      return false;
    }

    if (discovered instanceof BComponent)
    {
      return true;
    }

    return false;
  }

  /** Currently shows everything in the tree.
   */
  public boolean isDepthExpandable(int depth)
  {
    return true;
  }

  public boolean isExisting(Object discovered, BComponent db) { return false; }
  public boolean isGroup(Object discovered)         { return false; }
  public boolean isMatchable(Object discovered, BComponent db) { return discovered instanceof BIWritablePoint; }

  public void toRow(Object discovered, MgrEditRow row)
    throws Exception
  {
    if (discovered instanceof BIWritablePoint)
    {
      BComponent cmp = (BComponent)discovered;

      ObixExportModel m = (ObixExportModel)getManager().getModel();

      row.setCell(m.name,  BString.make(cmp.getName()));
      // The point cell stores the slot path ord, so the export refers to the point by its location
      // in the station.
      row.setCell(m.point, cmp.getSlotPathOrd());
    }
  }

  public MgrTypeInfo[] toTypes(Object discovered)
  {
    if (discovered instanceof BIWritablePoint)
    {
      return new MgrTypeInfo[] { MgrTypeInfo.make(BObixExport.TYPE) };
    }
    // Non-writable nodes get null, so only writable points offer the BObixExport type.
    return null;
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Name(),
      new MgrColumn.Path(0),
      new MgrColumn.Type(0),
    };
  }

  private boolean hasWritablePoints(BComponent c)
  {
    // The query is resolved with c as its base, and its result is read as a table.
    BOrd ord = BOrd.make("bql:select name from control:IWritablePoint");

    BITable col = (BITable)ord.resolve(c, null).get();

    // just check that there is at least 1 writable
    try (TableCursor<?> cur = col.cursor()) { return cur.next(); }
  }



  /**
   * A cast helper; getIcon relies on every discovered node being a BObject.
   */
  private static BObject bob(Object o) { return (BObject)o; }


}
