/*
 * Shows the stations of a Niagara device folder in a workbench manager table, with columns read
 * from each station's BPlatformConnection mixin. Model supplies the columns and the table title,
 * Controller routes double clicks, and two renderers colour rows from the connection status and
 * draw clickable extension icons. The Exts column and ExtCellRenderer share the extIcons and
 * extNames arrays and a fixed 4 pixel margin and 20 pixel slot, so a click lands on the icon
 * painted there. doLoadValue replaces the whole view with a notice when the folder's network has
 * no BProvisioningNiagaraNetworkExt child.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ui.StationModel;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.ui.theme.Theme;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

/**
 * Manager for stations under a platform host
 *
 */
public class BProvisioningManager extends BDeviceManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningManager.class);

/////////////////////////////////////////////////////////////////
// MgrModel
/////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()
  {
    return new Model(this);
  }

/////////////////////////////////////////////////////////////////
// Controller
/////////////////////////////////////////////////////////////////

  protected MgrController makeController()
  {
    return new Controller(this);
  }

  protected class Controller
    extends DeviceController
  {
    public Controller(BProvisioningManager manager)
    {
      super(manager);
    }
  
    protected IMgrCommand[] makeCommands()
    {
      // Offers only the allDescendants and edit commands, so no other device commands appear for
      // this manager.
      return new IMgrCommand[] { allDescendants, edit };
    }
  
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      // Looks up the MgrColumn for the clicked column index, so the Exts test below checks the
      // column object rather than its position.
      MgrColumn mgrCol = table.columnIndexToMgrColumn(col);
  
      if (mgrCol instanceof Exts)
      {
        ((Exts) mgrCol).cellDoubleClicked(table, event, row, col);
      }
      else
      {
        Model model = (Model) getManager().getModel();
        Type folderType = model.getFolderType();
        BComponent comp = getTable().getComponentAt(row);
        BWbShell shell = getManager().getWbShell();
        // A row of the model's folder type opens in this same manager view, because the ViewQuery
        // names this manager's type. This needs a workbench shell; with no shell the click goes to
        // the default handling below.
        if (comp != null && comp.getType().is(folderType) && shell != null)
        {
          shell.hyperlink(new HyperlinkInfo(BOrd.make(comp.getNavOrd(),
            new ViewQuery(BProvisioningManager.this.getType().toString()))
            ,event));
        }
        else
        {
          // Rows that are not folders, and all clicks when there is no shell, use
          // DeviceController's double-click behaviour.
          super.cellDoubleClicked(table, event, row, col);
        }
      }
    }
  }

/////////////////////////////////////////////////////////////////
// Model
/////////////////////////////////////////////////////////////////

  protected class Model
    extends StationModel
  {

    public Model(BProvisioningManager m) { super(m); }
  
    protected String makeTableTitle()
    {
      // The table title is the display name of the manager type, looked up with a null context.
      return BProvisioningManager.this.getType().getDisplayName(null);
    }

    protected boolean subscribeToChild(BComponent parent, BComponent child) 
    {
      // Tells the station model to subscribe to a child only when it is a BPlatformConnection.
      return child instanceof BPlatformConnection;
    }
  
    protected MgrColumn[] makeColumns() { return cols; }

    private MgrColumn nameCol   = new Name();
    private MgrColumn extsCol   = new Exts();
    private MgrColumn addrCol   = new Addr();
    /**
     * Each Mixin column reads from the BPlatformConnection mixin of the row's station. The
     * property array is a path, so the user column reads credentials and then username. The last
     * argument is passed unchanged as the column flags.
     */
    private MgrColumn statusCol = new Mixin(BPlatformConnection.TYPE, LEX_STATUS, new Property[] { BPlatformConnection.status }, 4);
    private MgrColumn healthCol = new Mixin(BPlatformConnection.TYPE, LEX_HEALTH, new Property[] { BPlatformConnection.health }, 4);
    private MgrColumn userCol  = new Mixin(BPlatformConnection.TYPE, LEX_USER, new Property[] { BPlatformConnection.credentials, BUsernameAndPassword.username }, 3 );
    private MgrColumn passCol  = new Mixin(BPlatformConnection.TYPE, LEX_PASSWORD, new Property[] { BPlatformConnection.credentials, BUsernameAndPassword.password }, 3 );
    private MgrColumn portCol   = new Mixin(BPlatformConnection.TYPE, LEX_PORT, new Property[] { BPlatformConnection.port }, 3 );
    private MgrColumn secureCol = new Mixin(BPlatformConnection.TYPE, LEX_SECURE, new Property[] { BPlatformConnection.secure }, 3 );

    /**
     * The order of this array is the order of the table's columns, so the extensions column sits
     * right after the name.
     */
    private MgrColumn[] cols = new MgrColumn[] 
    { 
      nameCol, extsCol, addrCol, statusCol, healthCol, userCol, passCol, portCol, secureCol 
    };
  }

/////////////////////////////////////////////////////////////////
// Columns
/////////////////////////////////////////////////////////////////

  protected class Name
    extends MgrColumn.Name
  {
    public Name() { super(4); }
  
    /**
     * Shares the manager's one PlatformCellRenderer, so name cells get the same status colours as
     * the other columns.
     */
    public TableCellRenderer getCellRenderer() { return renderer; }
  }

  protected class Mixin
    extends MgrColumn.MixinProp
  {
    public Mixin(Type mixin, String displayName, Property[] propPath, int flags )
    {
      super(mixin, displayName, propPath, flags);
    }

    public Mixin(Type mixin, Property[] propPath, int flags )
    {
      super(mixin, propPath, flags);
    }

    public TableCellRenderer getCellRenderer() { return renderer; }
  }
  
  protected class Addr
    extends MgrColumn.Prop
  {
    public Addr()
    {
      // Shows the address property of the BNiagaraStation row.
      super(BNiagaraStation.address, 4 );
    }
  
    public TableCellRenderer getCellRenderer() { return renderer; }
  }
  
/////////////////////////////////////////////////////////////////
// Exts
/////////////////////////////////////////////////////////////////

// An example column for extensions on a station-proxy

  protected class Exts 
    extends MgrColumn
  {
    public Exts()
    {
      super(LEX.getText("ProvisioningManager.extsColumn"), 0 );
    }
  
    /**
     * The cell value is the row itself, which lets ExtCellRenderer spot folder rows through
     * cell.value.
     */
    public Object get(Object row) { return row; }
  
    public TableCellRenderer getCellRenderer()
    {
      return extRenderer;
    }
    
    /**
     * Called only from Controller.cellDoubleClicked. Clicks on folder rows are ignored because no
     * icons are drawn there.
     */
    void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      RectGeom rect = table.getCellBounds(row, col);
      BComponent component = table.getComponentAt(row);
  
      if (component instanceof BDeviceFolder)
      {
        return;
      }

      // each extension icon occupies 20 pixels after a 4 pixel left margin
      int x = (int)(event.getX() - rect.x);
      // The click x is taken relative to the cell. For example, x = 30 gives (30 - 4) / 20 = 1,
      // which opens extNames[1]. x = 50 gives 2, which is outside the two names, so nothing
      // happens.
      int index = (x - 4) / 20;
      if (0 <= index && index < extNames.length)
      {
        BWbShell shell = table.getManager().getWbShell();
        if (shell != null)
        {
          // Builds the target by appending "/" and the extension's slot name to the station's nav
          // ord.
          BOrd ord = BOrd.make(component.getNavOrd().toString() + "/" + extNames[index]);
          shell.hyperlink(new HyperlinkInfo(ord, event));
        }
      }
    }
  }

/////////////////////////////////////////////////////////////////
// Rendering cells
/////////////////////////////////////////////////////////////////

  protected class PlatformCellRenderer
    extends TableCellRenderer
  {
    public BBrush getForeground(TableCellRenderer.Cell cell)
    {
      BComponent comp = getComponentTable().getComponentModel().getComponentAt(cell.row);
      if (comp instanceof BNiagaraStation)
      {
        try
        {
          BNiagaraStation station = (BNiagaraStation)comp;
          // A station pending a move is drawn in grey CUT_FG before its connection status is
          // checked.
          if (station.isPendingMove())
          {
            return CUT_FG;
          }
          // Uses the foreground colour of the connection status. A null colour, or an
          // IndexOutOfBoundsException from these lookups, falls through to the default foreground.
          BPlatformConnection conn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
          BColor c = (BColor)conn.getStatus().getForegroundColor(null);
          if (c!=null)
          {
            return c.toBrush();
          }
        }
        catch (IndexOutOfBoundsException e)
        {
        }
      }

      return super.getForeground(cell);
    }

    public BBrush getBackground(TableCellRenderer.Cell cell)
    {
      BComponent comp = getComponentTable().getComponentModel().getComponentAt(cell.row);
      // Folder rows get the theme's grid brush instead of a status colour.
      if (comp instanceof BDeviceFolder)
      {
        return Theme.table().getGridBrush();
      }

      try
      {
        BNiagaraStation station = (BNiagaraStation)comp;
        BPlatformConnection conn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
        // Uses the background colour of the connection status. A null colour, or an
        // IndexOutOfBoundsException from the lookup, falls back to the default background.
        BColor c = (BColor)conn.getStatus().getBackgroundColor(null);
        if (c!=null)
        {
           return c.toBrush();
        }
      }
      catch (IndexOutOfBoundsException e)
      {
      }


      return super.getBackground(cell);
    }
    
    protected BComponentTable getComponentTable()
    {
      // Reaches the component table through the outer manager's model.
      return BProvisioningManager.this.getModel().getTable();
    }
    
    public double getPreferredCellWidth(TableCellRenderer.Cell cell)
    {
      String s = getCellText(cell);
  
      // The width is the text width plus 12 pixels of padding, and the icon in column 0 adds 20. A
      // 50 pixel name with an icon needs 82 pixels.
      double w = getFont(cell).width(s) + 4*3;
  
      // column 0 has an icon
      if (cell.column == 0 && getComponentTable().getModel().getRowIcon(cell.row) != null)
      {
        w += 20;
      }
      
      return w;
    }

    public void paintCell(Graphics g, TableCellRenderer.Cell cell)
    {
      TableModel model = getComponentTable().getModel();

      paintCellBackground(g, cell);

      double x = 2;
      // Centres a 16 pixel icon vertically, so a 20 pixel row gives y = 2.
      double y = (cell.height - 16.0)/2.0;

      if (cell.column == 0)
      {
        BImage icon = model.getRowIcon(cell.row);
        if (icon != null)
        {
          g.drawImage(icon, x, y);
          // Left-aligned text starts after the 20 pixel icon slot.
          x += 20;
        }
      }

      String s = getCellText(cell);
      BFont font = getFont(cell);

      // 1 = center, 2 = right alignment
      switch(model.getColumnAlignment(cell.column).getOrdinal())
      {
        case 1:
        {
          // Centred and right alignment replace x outright, so the icon offset is not added. With
          // a cell width of 100 and text width of 40, centred text gives x = 30 and right-aligned
          // text gives x = 58.
          x = (cell.width - font.width(s)) / 2.0;
          break;
        }
  
        case 2:
        {
          x = cell.width - 2 - font.width(s);
          break;
        }

        default:
          break;
      }

      g.setFont(font);
      // Places the baseline so that the text's ascent and descent are centred in the cell height.
      g.drawString(s, x, (cell.height + font.getAscent() - font.getDescent())/2.0);
    }

    public String getCellText(TableCellRenderer.Cell cell)
    {
      // BObjects are formatted with a null context. Other values go through String.valueOf, which
      // renders a null value as "null".
      if (cell.value instanceof BObject)
        return ((BObject)cell.value).toString(null);
      else
        return String.valueOf(cell.value);
    }

  }

/////////////////////////////////////////////////////////////////
// Rendering cells for extensions
/////////////////////////////////////////////////////////////////

	protected class ExtCellRenderer
    extends PlatformCellRenderer
  {
    protected ExtCellRenderer()
    {
    }
  

    public double getPreferredCellWidth(TableCellRenderer.Cell cell)
    {
      // The column width is fixed at extsWidth, whatever the cell holds.
      return extsWidth;
    }
  
    public void paintCell(Graphics g, TableCellRenderer.Cell cell)
    {
      paintCellBackground(g, cell);
        
      // Folder rows get only the background painted, with no icons, which matches the click
      // handler ignoring them.
      if (cell.value instanceof BDeviceFolder)
      {
        return;
      }
    
      for(int i = 0; i < extIcons.length; i++)
      {
        // Icon i is drawn at 4 + i*20, the same layout Exts.cellDoubleClicked uses to turn a click
        // into an index. A change to one must be made in both.
        g.drawImage(extIcons[i], 4 + i*20, (cell.height - 16.0)/2.0 );
      }
    }
    
    public BBrush getBackground(TableCellRenderer.Cell cell)
    {
      // Folder rows get the grid brush; other rows get the status background from
      // PlatformCellRenderer.
      if(cell.value instanceof BDeviceFolder)
      {
        return Theme.table().getGridBrush();
      }
      else
      {
        return super.getBackground(cell);
      }
    }
  }
  
/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  protected static final Lexicon LEX = Lexicon.make(BProvisioningManager.class);
  
  /**
   * The grey used for stations that are pending a move.
   */
  protected static final BBrush CUT_FG = BColor.make(100,100,100).toBrush();
  
  private static final String LEX_USER = LEX.getText("platformConnection.username");
  private static final String LEX_PASSWORD = LEX.getText("platformConnection.password");
  private static final String LEX_PORT = LEX.getText("platformConnection.port");
  private static final String LEX_SECURE = LEX.getText("platformConnection.secure");
  private static final String LEX_STATUS = LEX.getText("platformConnection.status");
  private static final String LEX_HEALTH = LEX.getText("platformConnection.health");
  /**
   * The text shown in place of the table when provisioning is not set up on the network.
   */
  private static final String LEX_NOT_PROVISIONING = LEX.getText("ProvisioningManager.notProvisioning");

/////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////

  protected BIDeviceFolder folder;
  protected BNiagaraNetwork network;

  /**
   * Each manager instance has its own pair of renderers. All columns except Exts share the plain
   * renderer.
   */
  protected TableCellRenderer extRenderer = new ExtCellRenderer();
  protected TableCellRenderer renderer = new PlatformCellRenderer();

  /**
   * extIcons and extNames run in parallel: slot i shows extIcons[i] and opens extNames[i].
   * Painting loops over extIcons while the hit test is bounded by extNames, so both arrays need
   * the same length.
   */
  protected BImage[] extIcons = new BImage[]
  {
    BImage.make(BIcon.std("computer.png")),
    BImage.make("module://provisioningNiagara/icons/software.png")
  };

  protected String[] extNames = new String[]
  {
    "provisioningNiagara_StationProxy",
    "provisioningNiagara_SoftwareStationExt"
  };

  /**
   * With two extensions this gives 4 + 2*20 + 4 = 48 pixels, one slot per icon plus a margin on
   * each side.
   */
  protected double extsWidth = 4 +extNames.length*20 + 4;

  @Override
  public void doLoadValue(BObject value, Context cx)
  {
    // The inherited load runs first, so the normal manager content exists before it may be
    // replaced below.
    super.doLoadValue(value, cx);
    folder = (BIDeviceFolder)value;
    try
    {
      // Any exception from getNetwork or from the cast is swallowed. The check below then decides
      // using whatever network holds.
      network = (BNiagaraNetwork)folder.getNetwork();
    }
    catch(Exception e)
    { 
    }
    
    if(network == null || network.getChildren(BProvisioningNiagaraNetworkExt.class).length == 0)
    {
      // Replaces the manager's content with a label when there is no network or it has no
      // BProvisioningNiagaraNetworkExt child.
      setContent(new BLabel(LEX_NOT_PROVISIONING));
    }
  }
}
