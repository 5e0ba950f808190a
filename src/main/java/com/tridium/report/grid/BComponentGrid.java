/*
 * Builds a grid from its row and column children. Each row contributes one or more source ords,
 * and each column contributes an ord applied to a source, a display name and a format. Every
 * source is combined with every column to give one cell ord. All cell ords are batch-resolved into
 * a flat target array, which the private model reads back in row-major order. Resolved components
 * are leased unless the context opts out. Framework hooks flag row and column slots, and an
 * admin-write check guards adding or removing them.
 */
package com.tridium.report.grid;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.report.BReportService;
import javax.baja.report.grid.BGrid;
import javax.baja.report.grid.GridModel;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BComponentGrid implements the generic interface BIComponentGrid.
 * 
 * @see javax.baja.report.grid.BIGrid
 * @see javax.baja.report.grid.BGrid
 * @see BCompGridRow
 * @see BCompGridColumn
 */
public class BComponentGrid extends BGrid implements BIComponentGrid
{
///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Component Grid Template
   */
  public BOrd getTemplate() { return (BOrd)get(template); }
  public void setTemplate(BOrd v) { set(template, v, null); }
  
  /**
   * Component Grid Template
   */
  public static final Property template = newProperty(0, BOrd.NULL, null);
  
  /**
   * Component Grid Query
   */
  public BOrd getQuery() { return (BOrd)get(query); }
  public void setQuery(BOrd v) { set(query, v, null); }
  
  /**
   * Component Grid Query
   */
  public static final Property query = newProperty(0, BOrd.NULL, null);

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentGrid.class);

///////////////////////////////////////////////////////////////////////////
// Grid Methods
///////////////////////////////////////////////////////////////////////////

  @Override
  public GridModel resolve(BObject base, Context cx)
  {
    // Delegates to the shared static form, so other component-grid implementations use the same
    // logic, fed here by this grid's own rows and columns.
    return resolve(this, base, cx);
  }

  /**
   * Implementation of the logic from BComponentGrid.resolve(BObject, Context)
   * so it can be shared by any BIComponentGrid.
   */
  public static GridModel resolve(BIComponentGrid compGrid, BObject base, Context cx)
  {
    // names and formats stay index-aligned with the columns. sources keeps row order, and each
    // row's ords stay in the order that row returns them.
    ArrayList<String>   names   = new ArrayList<>();
    ArrayList<BFormat>  formats = new ArrayList<>();
    ArrayList<BOrd>     sources = new ArrayList<>();
    
    BCompGridRow[] rows = compGrid.getRows();
    BCompGridColumn[] cols = compGrid.getColumns();
    
    // create lists of column names and formats
    for(int i = 0 ; i < cols.length ; i++) {
      names.add(cols[i].getDisplayName());
      formats.add(cols[i].getFormat());
    } 
    
    // create a list of row sources
    for(int i = 0 ; i < rows.length ; i++) {
      BOrd[] arr = rows[i].getOrds(base, cx);
      for(int j=0 ; j < arr.length ; j++) {
        sources.add(arr[j]);
      }
    }

    // make ords for each cell input value
    BOrd baseOrd = (base instanceof BINavNode) ?
      ((BINavNode)base).getNavOrd().relativizeToSession() : BOrd.NULL;
    // Cells are laid out row-major, so source i with column j lands at index i*columns+j. For
    // example, 2 sources and 3 columns give 6 ords, and cell (1,2) is index 5. With no columns the
    // array is empty, whatever the sources.
    BOrd[] ords  = new BOrd[sources.size() * cols.length];
    for(int i=0, z=0 ; i < sources.size() ; i++) {
      BOrd source = sources.get(i);
      // When the base is a nav node, its session-relative nav ord prefixes every source, so row
      // ords can be written relative to the base.
      if (!baseOrd.isNull()) {    
        source = BOrd.make(baseOrd, source).normalize();
      }
      for (int j = 0; j < cols.length; j++) {
        ords[z++] = BOrd.make(source, cols[j].getOrd()).normalize();
      }
    }   

    Model model = new Model();
    model.names = names.toArray(new String[names.size()]);
    model.formats = formats.toArray(new BFormat[formats.size()]);
    
    BatchResolve br = new BatchResolve(ords);    
    
    try
    {
      model.targets = br.resolve(base, cx).getTargets();
      
      // Leasing is skipped only when the context carries SKIP_LEASE set to TRUE, so a null context
      // still leases. Only targets that are components are collected; other values are shown but
      // not leased.
      if (cx == null || !BBoolean.TRUE.equals(cx.getFacet(SKIP_LEASE)))
      {
        // collect the resolved components and lease them
        List<BComponent> c = new LinkedList<>();
        for(int i = 0 ; i < model.targets.length ; i++) {
          BObject obj = model.targets[i].get();
          if (obj instanceof BComponent) {
            c.add((BComponent)obj);
          }
        }

        BComponent[] comps = c.toArray(new BComponent[c.size()]); 
        BComponent.lease(comps, 1, 3000L);
      }
        
      // debug
      if(BReportService.log.isLoggable(Level.FINE))
      {
        // Each resolved target is logged only at FINE level, so the loop does not run otherwise.
        BReportService.log.fine("BComponentGrid values resolved as follows: ");
        for(int i = 0 ; i < model.targets.length ; i++) {
          BReportService.log.fine( model.targets[i].toString() );
        }
      }
    }
    catch (UnresolvedException x)
    {
      // just in case we need to see the exception message
      if(BReportService.log.isLoggable(Level.FINE))
        BReportService.log.fine("BComponent Grid Values failed to resolve: " + x.getMessage());

      // If resolution partly fails, the model keeps the targets that did resolve and null for the
      // rest. Those cells report a null object, and no lease is taken on this path.
      model.targets = new OrdTarget[ ords.length ];
      for(int i=0; i<model.targets.length; i++)
        model.targets[i] = br.isResolved(i) ? br.getTarget(i) : null;
    }
    
    return model;
  }

///////////////////////////////////////////////////////////////////////////
// Model
///////////////////////////////////////////////////////////////////////////
  
  private static final class Model extends GridModel
  {
    /**
     * names and formats hold one entry per column, and targets holds one per cell in row-major
     * order.
     */
    private String[] names;
    private BFormat[] formats;
    private OrdTarget[] targets;

    @Override
    public int getRowCount()
    {
      // The zero-column guard avoids dividing by zero. Otherwise the row count is targets divided
      // by columns; for example, 6 targets over 3 columns gives 2 rows.
      if (targets.length  == 0)
        return 0;
      if (names.length == 0)
        return 0;
      
      return targets.length / names.length;
    }
    
    @Override
    public int getColumnCount()
    {
      return names.length;
    }
      
    @Override
    public String getColumnName(int col)
    {
      return names[col];
    }

    @Override
    public BFormat getColumnFormat(int col)
    {
      return formats[col];
    }
  
    @Override
    public OrdTarget getTargetAt(int row, int col)
    { 
      // This inverts the layout built in resolve: row 1, column 2 of a 3-column grid reads index
      // 1*3+2 = 5.
      int i = (row * names.length) + col;
      return targets[i];
    }
  
    @Override
    public BObject getObjectAt(int row, int col)
    {
      OrdTarget target = getTargetAt(row, col);
      // A cell whose ord did not resolve has a null target and yields a null object, which the
      // text table builder turns into an empty string.
      return target == null ? null : target.get(); 
    }
  }
  
///////////////////////////////////////////////////////////////////////////
// Framework
///////////////////////////////////////////////////////////////////////////
  
  @Override
  public final Object fw(int x, Object slot, Object first, Object second, Object third)
  {
    // add necessary operator flags
    if(x == 11)
    {
      // For framework code 11, every existing row and column slot gets the operator flag. For code
      // 3, only while running, just the given slot is flagged if it holds a row or column. Both
      // cases still end in super.fw.
      GridCompUtil.addOperatorFlagToAllRowsAndColumns(this);
    }
    else if(isRunning() && x == 3)
    {
      GridCompUtil.addOperatorSlotFlagIfRowOrColumn(this, (Property)slot);
    }
    return super.fw(x, slot, first, second, third);
  }
  
  @Override
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context context)
  {
    // Checks apply only while running, and a context without a user is not checked at all.
    if(isRunning())
    {
      GridCompUtil.checkModifyPermissionsIfRowOrColumn(this, value, context);
    }
  }
  
  @Override
  public void checkRemove(Property property, Context context)
  {
    if(isRunning())
    {
      // Removal checks the slot's current value, so admin write on this grid is needed only when a
      // row or column is removed.
      GridCompUtil.checkModifyPermissionsIfRowOrColumn(this, get(property), context);
    }
  }

///////////////////////////////////////////////////////////////////////////
// Standard Grid Methods
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Reorder the agents so the labelling is on top.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    return GridCompUtil.reorderAgents(super.getAgents(cx));
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private static final BIcon icon = BIcon.make("module://report/icons/componentGrid.png");
  
  /**
   * If a context has this facet set to BBoolean.TRUE, then the grid
   * will not try to lease the executed ords.
   */
  public static final String SKIP_LEASE = "skipSynchronousLease";

///////////////////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////////////////
  
  public BIcon getIcon()  { return icon; }
}
