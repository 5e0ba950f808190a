/*
 * Provides the history import manager view for an OPC UA history device extension, where each row
 * is a BOpcUaClientHistoryImport that pulls a server node's history into a local history. The
 * Controller's Discover command asks the extension to start a trend log discovery job and binds it
 * to the learn pane. Learn turns each discovered node entry into a prefilled import row. The Model
 * shows only import components and appends the OPC UA columns after the base import columns, and
 * LocalHistoryNameCol shows the stored, escaped local history name in unescaped form.
 */
package com.tridium.opcUaClient.ui;

import com.tridium.ndriver.ui.NMgrLearn;
import com.tridium.opcUaClient.BOpcUaDevice;
import com.tridium.opcUaClient.history.BOpcUaClientHistoryDeviceExt;
import com.tridium.opcUaClient.history.BOpcUaClientHistoryImport;
import com.tridium.opcUaClient.point.BOpcUaNodeLearnEntry;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

 /**
 * Import manager for history extension and learning.  
 */

@NiagaraType(agent = @AgentOn(types = "opcUaClient:OpcUaClientHistoryDeviceExt"))
public class BOpcUaClientHistoryImportManager extends BHistoryImportManager
{
@Override
public javax.baja.sys.Type getType() { return TYPE; } 
public static final javax.baja.sys.Type TYPE = Sys.loadType(BOpcUaClientHistoryImportManager.class);
    
    /** {@inheritDoc} */
  public void doLoadValue(BObject value, Context cx) 
  {
    super.doLoadValue(value, cx);
  }

  public MgrController makeController()
  {
    return new Controller(this);
  }

  /** {@inheritDoc} */
  protected MgrLearn makeLearn()
  {
    return new Learn(this);
  }
  
  protected ImportModel makeImportModel()
  {
    return new Model(this);
  }
  
  /** {@inheritDoc} */
  protected MgrState makeState()
  {
    return new State();
  }
  
  public BOpcUaClientHistoryDeviceExt getDeviceExt() { 
    // The cached extension is used when present. Otherwise the current view value is cast, and the
    // cast throws if the view holds something other than an OPC UA history extension.
    if (deviceExt != null) return deviceExt; 
    return (BOpcUaClientHistoryDeviceExt) getCurrentValue(); 
  }
  /**
   * The extension's parent device is cast to BOpcUaDevice, so this expects the extension to sit
   * under an OPC UA device.
   */
  public BOpcUaDevice getDevice() { return (BOpcUaDevice) getDeviceExt().getDevice(); }
  

  //////////////////////////////////////////////////////////////////
  // ImportModel
  //////////////////////////////////////////////////////////////////
  
    class Model extends ImportModel
    {
      public Model(BOpcUaClientHistoryImportManager manager)
      {
        super(manager);
      }
  
      public javax.baja.sys.Type[] getIncludeTypes() 
      { 
        // Only BOpcUaClientHistoryImport children of the extension become rows, whether they come
        // from New or from discovery.
        return new javax.baja.sys.Type[] { BOpcUaClientHistoryImport.TYPE }; 
      }
          
      public MgrTypeInfo[] getNewTypes() 
      { 
        return MgrTypeInfo.makeArray(BOpcUaClientHistoryImport.TYPE); 
      }
      
      @Override
      public BComponent newInstance(MgrTypeInfo type) throws Exception 
      {
        // The cast makes creation fail right here if the chosen type is not a
        // BOpcUaClientHistoryImport.
        return (BOpcUaClientHistoryImport)super.newInstance(type);
      }
      
      protected MgrColumn[] makeColumns()
      {
        MgrColumn[] cols = super.makeColumns();
        // The driver columns are placed after the base import columns. For example, four base
        // columns plus the five below give nine, with the OPC UA columns at indices four to eight.
        MgrColumn[] result = new MgrColumn[cols.length + columns.length];
        System.arraycopy(cols, 0, result, 0, cols.length);
        System.arraycopy(columns, 0, result, cols.length, columns.length);
        return result;
      }
    }
  
    class Learn extends NMgrLearn
    {
      Learn lastLearn;

      public Learn(BOpcUaClientHistoryImportManager manager)
      {
        super(manager);
      }
  
      public boolean isExisting(Object dis, BComponent db) 
      { 
        // A discovered entry counts as already imported when an existing import has the same node
        // id string. Both casts throw for other types.
        return ((BOpcUaClientHistoryImport)db).getUaNodeId().equals(((BOpcUaNodeLearnEntry)dis).getUaNodeId());
      }
      
      public boolean isMatchable(Object dis, BComponent db) 
      { 
        // Every discovered entry may be matched to every existing import, whatever the import's
        // current node id.
        return true; 
      }
      
      @Override public MgrTypeInfo[] toTypes(Object dis)
      {
        return MgrTypeInfo.makeArray(BOpcUaClientHistoryImport.TYPE);
      }

      public void toRow(Object dis, MgrEditRow row)
      {
        BOpcUaNodeLearnEntry histNode = (BOpcUaNodeLearnEntry)dis;
        // The row name and the local history name both come from the entry's default name, escaped
        // so they are legal slot names. LocalHistoryNameCol unescapes the local history name again
        // for display.
        row.setName(SlotPath.escape(histNode.getDefaultName()));
        row.setCell(uaNodeNameCol, BString.make(histNode.getUaNodeName()));
        row.setCell(uaNodeIdCol,  BString.make(histNode.getUaNodeId()));
        row.setCell(typeSpecCol, BString.make(histNode.getTypeSpec()));
        
        row.setCell(localHistoryNameCol, BString.make(SlotPath.escape(histNode.getDefaultName())));
        // The entry's facets are wrapped in a BFacets value so the facets property column can hold
        // them.
        row.setCell(facets, BFacets.make(histNode.getFacets()));
      }
      
    
    }
    
  
    class State extends MgrState
    {
      /** {@inheritDoc} */
      @Override
      protected void saveForOrd(BAbstractManager m)
      {
        super.saveForOrd(m);
        BOpcUaClientHistoryImportManager mgr = (BOpcUaClientHistoryImportManager)m;
        Learn lrn = (Learn)mgr.getLearn();
      }
      
      /** {@inheritDoc} */
      @Override
      protected void restoreForOrd(BAbstractManager m)
      {
        // The base state is restored first. If a saved array of discovered entries is present, it
        // is then pushed back as the learn table's roots.
        super.restoreForOrd(m);
        BOpcUaClientHistoryImportManager mgr = (BOpcUaClientHistoryImportManager)m;
        Learn lrn = (Learn)mgr.getLearn();
        if (lastLearn!=null) { lrn.updateRoots(lastLearn); }
      }
      
      Object[] lastLearn;
    }  

    class Controller extends ArchiveManagerController
    {
      public Controller(BOpcUaClientHistoryImportManager manager)
      {
        super(manager);
        cancel.setFlags(7);
      }
      
      /** {@inheritDoc} */
      @Override 
      public CommandArtifact doDiscover(Context cx) throws Exception
      {
        // The base discover runs first. A null ord or BOrd.DEFAULT means no job was started, so
        // the learn pane is only bound to a real job, and no artifact is returned.
        super.doDiscover(cx);

        BOrd jobOrd = getDeviceExt().submitTrendLogDiscoveryJob();

        if(jobOrd != null && !jobOrd.equals(BOrd.DEFAULT))
        {
          getLearn().setJob(jobOrd);
        }
        return null;
      }
    }
 
    
    public static class LocalHistoryNameCol extends MgrColumn.Prop
    {
      public LocalHistoryNameCol(Property prop, int flags)
      {
        // The column header comes from the property's default display name with no context. The
        // property is kept in a field because get needs it for each row.
        super(prop.getDefaultDisplayName(null), prop, flags);
        this.prop = prop;
      }
      
      public Object get(Object row) 
      { 
        // The row's property value is turned to text with no context and then unescaped, so a
        // local history name stored with escapes shows its plain characters in the table.
        return SlotPath.unescape(((BComplex)row).propertyValueToString(prop, null)); 
      }
    
      Property prop;
    }

    MgrColumn uaNodeNameCol = new MgrColumn.Prop(BOpcUaClientHistoryImport.uaNodeName, 1);
    MgrColumn uaNodeIdCol = new MgrColumn.Prop(BOpcUaClientHistoryImport.uaNodeId, 1);
    MgrColumn typeSpecCol = new MgrColumn.Prop(BOpcUaClientHistoryImport.typeSpec, 1);
    MgrColumn localHistoryNameCol = new LocalHistoryNameCol(BOpcUaClientHistoryImport.localHistoryName, 1);
    MgrColumn facets = new MgrColumn.Prop(BOpcUaClientHistoryImport.facets, 1);
    /**
     * These columns follow the base import columns in this order, and toRow fills each of them
     * from the discovered entry.
     */
    MgrColumn[] columns = {
        uaNodeNameCol,
        uaNodeIdCol,
        typeSpecCol,
        localHistoryNameCol,
        facets
    };
    private BOpcUaClientHistoryDeviceExt deviceExt;
    
}
