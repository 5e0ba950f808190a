package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nv.BSlotInfo;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.driver.ui.point.PointState;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNiagaraPointManager is used to discover points from the remote station and build
 * new control points for those remote points in the local station database.
 * <br>
 * The list of remote points is retrieved when discovery is run; each discovered
 * node represents a slot of the remote station.
 */
public class BNiagaraPointManager
  extends BPointManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraPointManager.class);

  /**
   * Keeps the point folder, its point device ext and the station so that
   * they are available for discovery, then loads the manager.
   */
  public void doLoadValue(BObject value, Context cx)
  {
    // The manager expects its value to be a point folder; this cast fails for anything else.
    folder = (BIPointFolder) value;
    try
    {
      // Should these casts fail, the previous ext and station stay in place and loading goes on.
      points  = (BNiagaraPointDeviceExt)folder.getDeviceExt();
      station = (BNiagaraStation)points.getDevice();
    }
    catch (Exception e)
    {
    }
    super.doLoadValue(value, cx);
  }

  /**
   * Create and return the MgrModel for
   * viewing or modifying this manager's rows.
   */
  protected MgrModel makeModel()
  {
     return new Model(this);
  }

  protected MgrController makeController()
  {
    return new Controller(this);
  }

  protected MgrLearn makeLearn()
  {
    return new Learn(this);
  }

  /**
   * Create and return the MgrState for
   * persisting the state of the manager.
   */
  protected MgrState makeState()
  {
    return new State();
  }


  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  class Model
    extends PointModel
  {
    Model(BNiagaraPointManager mgr) { super(mgr); }
    protected MgrColumn[] makeColumns() { return cols; }
    
    public MgrTypeInfo[] getNewTypes()
    {
      ArrayList<MgrTypeInfo> list = new ArrayList<MgrTypeInfo>();
      addBooleanPointTypes(list, false);
      addNumericPointTypes(list, false);
      addEnumPointTypes(list, false);
      addStringPointTypes(list, false);

      return list.toArray(new MgrTypeInfo[list.size()]);
   }

   /**
    * Moves the new points into the add container and records their
    * non-default display names in the container's "displayNames" map.
    * A discovered row uses the discovered display name, otherwise the cell value.
    */
   public CommandArtifact addInstances(MgrEditRow[] rows, Context cx) throws Exception
   {
     String[] names = new String[rows.length];
     BComponent[] values = new BComponent[rows.length];
     for(int i = 0; i < rows.length; ++i)
     {
       names[i] = rows[i].getName();
       values[i] = rows[i].getTarget();
     }
     Mark mark = new Mark(values, names);
     // All rows share one edit, so the first row's add container serves every row; an empty rows
     // array fails here after the move step.
     BComponent container = rows[0].getEdit().getAddContainer();
     mark.moveTo(container, null);

     // The map is null when the container has no "displayNames" slot yet; it is only added once a
     // non-default name turns up.
     BNameMap map = (BNameMap)container.get("displayNames");
     for(int i = 0; i < rows.length; ++i)
     {
       Object d = rows[i].getDiscovery();
       BFormat displayName = null;

       if (d == null)
       {
         displayName = (BFormat)rows[i].getCell(colDisplayName);
       }
       else
       {
         LearnNode node = (LearnNode)d;
         displayName = node.displayName;
       }
       
       // Default display names are not stored, so the map only holds names that differ from the
       // default.
       if (displayName != null && (!displayName.equals(BFormat.DEFAULT)))
       {
         if (map == null)
         {
           container.add("displayNames", map = BNameMap.NULL);
         }
         // The map is rebuilt for each entry and written back once after the loop.
         map = BNameMap.make(map, names[i], displayName);
       }
     }
     if (map != null)
       container.set("displayNames", map);
     
     return null;
    }
  }


  ////////////////////////////////////////////////////////////////
  // Controller
  ////////////////////////////////////////////////////////////////

  class Controller
    extends PointController
  {
    Controller(BNiagaraPointManager mgr)
    {
      super(mgr);
      // Clearing the flags makes the cancel command available at all times.
      cancel.setFlags(0);
    }

    /**
     * Discovers the control points of the station with a BQL query.
     */
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      // The base discovery runs first, then the station's control points are queried through BQL.
      super.doDiscover(cx);
      Learn learn = (Learn)getLearn();
      learn.bqlDiscover(station, BTypeSpec.make("control:ControlPoint"));
      return null;
    }
    
    protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
    {
      // The discovery array is copied into a typed array, so every discovered object must be a
      // LearnNode.
      LearnNode[] nodes = new LearnNode[discovery.length];
      System.arraycopy(discovery, 0, nodes, 0, discovery.length);
      // Nodes from a BQL query get their slot info loaded before the base add builds rows from
      // them.
      loadNodes(nodes);
      return super.doAdd(discovery, cx);
    }

 }

  ////////////////////////////////////////////////////////////////
  // Columns
  ////////////////////////////////////////////////////////////////

  /**
   * Column for the point id of the proxy ext; the id is shown unescaped.
   */
  static class PointIdColumn
    extends MgrColumn.PropPath
  {
    PointIdColumn(Property[] path, int flags)
    {
      super(path, flags);
    }
    
    public String toDisplayString(Object row, Object value, Context cx)
    {
      // a point of another driver has no point id
      if (value == null) return "";
      return SlotPath.unescape(value.toString());
    }

  }

  /**
   * DisplayNamesColumn handles the editing and storing of the "displayNames"
   * slot of a row's component.
   */
  static class DisplayNamesColumn
    extends MgrColumn
  {
    DisplayNamesColumn(String colName, int flags) { super(colName, flags); }

    public Object get(Object row) 
    {
      if (row instanceof BComplex)
      {
        BComplex col = ((BComplex)row);
        BValue val = col.get("displayNames");
        if (val instanceof BNameMap)
          return val;
      }
      return null;
    }

    public BValue load(MgrEditRow i)
    {
      BComponent row = i.getTarget();
      BValue result = row.get("displayNames");
      if (result != null)
        result = result.newCopy();
      return result;
    }

    public void save(MgrEditRow i, BValue val, Context context)
    {
      if (val == null)
        return;

      BComponent target = i.getTarget();
      BNameMap names = (BNameMap)val;
      String[] propNames = names.list();
      
      // Remove display names for slots that do not exist on the target component.
      if(propNames != null)
      {
        for(int j = 0; j < propNames.length; ++j)
        {
          // Names for slots the target does not have are dropped, so the stored map only refers to
          // existing slots.
          if (target.get(propNames[j]) == null)
            names = BNameMap.remove(names, propNames[j]);
        }
      }
      
      // Add or update the "displayNames" slot on the target component.
      BValue old = target.get("displayNames");
      // The slot is added only when missing and set only when it differs, so an unchanged map does
      // not cause a write.
      if (old == null)
        target.add("displayNames", names, 261, context);
      else if (!old.equivalent(names))
        target.set(target.getProperty("displayNames"), names, context);
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int columnIndex, BWbEditor editor)
    {
      if (rows.length != 1)
        return null;
      BValue value = rows[0].getCell(columnIndex);
      if (value == null)
        return null;

      Context cx = rows[0].getManager().getCurrentContext();
      BWbFieldEditor f = BWbFieldEditor.makeFor(value, cx);
      // An existing editor is reused only when it is of exactly the same class as the one made for
      // the value.
      if (editor != null && editor.getClass() == f.getClass())
        f = (BWbFieldEditor)editor;
      f.loadValue(value, cx);
      return f;
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor widget)
      throws Exception
    {
      BWbFieldEditor fe = (BWbFieldEditor)widget;
      BValue val = (BValue)fe.saveValue();

      for (int i = 0; i < rows.length; ++i)
        rows[i].setCell(colIndex, val);
    }
  }

  /**
   * DisplayNameColumn handles the editing and storing of a row's display name,
   * kept on the discovered node or in the parent's "displayNames" map.
   */
  static class DisplayNameColumn
    extends MgrColumn
  {
    DisplayNameColumn(String colName, int flags) { super(colName, flags); }

    public Object get(Object row)
    {
      if (row instanceof LearnNode)
      {
        LearnNode node = (LearnNode)row;
        return node.displayName;
      }

      // Need to find the parent "displayNames" slot and then look up
      // a display name by row from the container folder.
      BComplex c = (BComplex)row;
      
      BComplex parent = c.getParent();
      if (parent != null)
      {
        BNameMap map = (BNameMap)parent.get("displayNames");
        if (map != null)
        {
          BFormat format = map.get(c.getName());
          if (format != null)
            return format;
        }
      }
      return BFormat.DEFAULT;
    }

    public BValue load(MgrEditRow i)
    {
      Object discovery = i.getDiscovery();
      LearnNode node = (LearnNode)discovery;
      if (node != null)
        return node.displayName;
      
      BComplex c = (BComplex)i.getTarget();
      
      BComplex parent = c.getParent();
      if (parent != null)
      {
        BNameMap map = (BNameMap)parent.get("displayNames");
        if (map != null)
        {
          BFormat format = map.get(c.getName());
          if (format != null)
            return format;
        }
      }
      return BFormat.DEFAULT;
    }

    public void save(MgrEditRow i, BValue val, Context context)
    {
      if (val == null)
        return;

      LearnNode node = (LearnNode)i.getDiscovery();
      if (node != null)
        node.displayName = (BFormat)val;
      else
      {
        BComplex c = (BComplex)i.getTarget();
        BComponent parent = (BComponent)c.getParent();
        if (parent != null)
        {
          BNameMap map = (BNameMap)parent.get("displayNames");
          if (map == null)
          {
            // With no map yet, a default name needs no entry, so no slot is added.
            if (!val.equals(BFormat.DEFAULT))
            {
              map = BNameMap.make(BNameMap.DEFAULT, c.getName(), (BFormat)val);
              parent.add("displayNames", map);
            }
          }
          else
          {
            // Setting a name back to default removes its entry rather than storing the default.
            if (!val.equals(BFormat.DEFAULT))
              map = BNameMap.make(map, c.getName(), (BFormat)val);
            else
              map = BNameMap.remove(map, c.getName());
            parent.set("displayNames", map);
          }
        }
      }
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int columnIndex, BWbEditor editor)
    {
      if (rows.length != 1)
        return null;
      BFormat displayName = (BFormat)rows[0].getCell(columnIndex);

      BWbFieldEditor f = (BWbFieldEditor)editor;
      if (f == null)
        f = BWbFieldEditor.makeFor(displayName);
      // The field width of 30 is passed as facets on every load.
      BFacets facets = BFacets.make("fieldWidth", BInteger.make(30));
      f.loadValue(displayName, facets);
      return f;
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor widget)
      throws Exception
    {
      BWbFieldEditor f = (BWbFieldEditor)widget;
      // The edited value is turned into a format from its string form.
      BFormat displayName = BFormat.make(f.saveValue().toString());

      for (int i = 0; i < rows.length; ++i)
      {
        rows[i].setCell(colIndex, displayName);
        LearnNode node = (LearnNode)rows[i].getDiscovery();
        // Rows of existing points have no discovered node
        if (node != null)
          node.displayName = displayName;
      }
    }
  }

  /**
   * Discovery column showing the slot path unescaped.
   */
  public static class DiscoveredPathColumn
    extends NiagaraLearn.Column
  {
    public DiscoveredPathColumn(String displayName, String projection) { super(displayName, projection); }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      return SlotPath.unescape(super.toDisplayString(row, value, cx)); 
    }
  }

  /**
   * Convert the ord to a slot path: a "station:|" prefix is stripped,
   * otherwise "slot:" is prepended when missing.
   */
  public static String toSlotPathString(String ordString)
  {
    // The prefix "station:|" is 9 characters long, so "station:|slot:/a" gives "slot:/a".
    if(ordString.startsWith("station:|"))
      return ordString.substring(9);
    // A bare path such as "/Points/A" gets the scheme, giving "slot:/Points/A".
    if (!ordString.startsWith("slot:"))
      return "slot:" + ordString;
    return ordString;
  }

  // Populate the node facets from the "out" child of this node.  Used for
  // control points where the facets are determined from the child node.
  public static void computeFacets(BSlotInfo mySlotInfo, BSlotInfo[] childSlotInfos)
  {
    try
    {
      BTypeSpec tspec = BTypeSpec.make(mySlotInfo.getTypeSpec());
      // Only control points take facets from their "out" child; a type spec that cannot be
      // resolved falls into the catch and leaves the facets unchanged.
      if (tspec.getTypeInfo().is(BControlPoint.TYPE))
      {
        for(int i = 0; i < childSlotInfos.length; ++i)
        {
          if (childSlotInfos[i].getSlotName().equals("out"))
          {
            // Only the first child named "out" is used.
            mySlotInfo.setFacets(childSlotInfos[i].getFacets());
            break;
          }
        }
      }
    }
    catch (Exception e) {}
  }

  void loadNodes(LearnNode[] nodes)
  {
    for(int n = 0; n < nodes.length; ++n)
    {
      LearnNode node = nodes[n];
      if (node.mySlotInfo == null)
      {
        // A node has no slot info only when it came from a BQL query, so its slot info and
        // children are fetched from the station on first use.
        String ord = "slot:" + node.get(dcolPath).toString();
        
        BFoxSession session = (BFoxSession)station.getSession();
        BSlotInfo[] infos = null;
        BPointChannel channel = (BPointChannel)session.getConnection().getChannels().get("point", BPointChannel.TYPE);
        try
        {
          // The station needs a "station:|" ord, so the slot path gets that prefix; for example
          // "slot:/Points/A" becomes "station:|slot:/Points/A".
          infos = channel.discoverSlots(station.getStationName(), BOrd.make("station:|" + ord));
        }
        catch (Exception e)
        {
          LOG.log(Level.SEVERE, "Could not discover slots for " + ord, e);
          continue;
        }
        // Element 0 describes the node itself and the rest are its child slots.
        node.mySlotInfo = infos[0];
        node.childSlotInfos = new BSlotInfo[infos.length - 1];
        System.arraycopy(infos, 1, node.childSlotInfos, 0, node.childSlotInfos.length);
        node.name = node.mySlotInfo.getSlotName();
        // The path becomes the point id, so it is stored in slot path form with any "station:|"
        // prefix stripped.
        node.path = toSlotPathString(node.mySlotInfo.getSlotOrd().relativizeToSession().toString());
        computeFacets(node.mySlotInfo, node.childSlotInfos);
        node.facets = node.mySlotInfo.getFacets();
        node.displayName = node.mySlotInfo.getSlotDisplayName();
        try
        {
          BIcon infoIcon = node.mySlotInfo.getSlotIcon();
          if (!BIcon.DEFAULT.equals(infoIcon))
          {
            node.icon = BImage.make(infoIcon);
          }
        }
        catch(Exception e) {}
      }
    }
  }
  ////////////////////////////////////////////////////////////////
  // Learn
  ////////////////////////////////////////////////////////////////

  class Learn
    extends NiagaraLearn
  {
    Learn(BNiagaraPointManager mgr) { super(mgr); }
    protected MgrColumn[] makeColumns() { return dcols; }
    public boolean isDepthExpandable(int depth) { return true; }

    /**
     * Return the list of point types fitting the type of the discovered node.
     */
    public MgrTypeInfo[] toTypes(Object dis)
    {
      ArrayList<MgrTypeInfo> list = new ArrayList<MgrTypeInfo>();
      
      // The discovered type spec string picks the point types offered; the registry lookup uses it
      // unchanged.
      String typeSpec = dcolType.get(dis).toString();
      TypeInfo type = Sys.getRegistry().getType(typeSpec);
      PointModel.addPointTypes(type, list, false);

      return list.toArray(new MgrTypeInfo[list.size()]);
    }

    /**
     * Fills the edit row of a new point from the discovered node.
     */
    public void toRow(Object discovery, MgrEditRow row) throws Exception
    {
      LearnNode node = (LearnNode)discovery;
      
      // If this node is from a BQL query I need to get info from the station for the name and facets.
      node.loadNode();
      row.setDefaultName(node.name);
      row.setCell(colFacets, node.facets);
      row.setCell(colDeviceFacets, node.facets);
      row.setCell(colPointId, BString.make(node.toPointId()));
    }

    protected Node makeNode() { return new LearnNode(); }

    // A control point exists for the node when its point id matches
    public boolean isExisting(Object dis, BComponent comp)
    {
      LearnNode node = (LearnNode)dis;
      // Only control points with a BNiagaraProxyExt can match.
      if (!(comp instanceof BControlPoint))
        return false;
      BControlPoint pt = (BControlPoint)comp;
      if (!(pt.getProxyExt() instanceof BNiagaraProxyExt))
        return false;
      BNiagaraProxyExt ext = (BNiagaraProxyExt)pt.getProxyExt();
      return (ext.getPointId().equals(node.toPointId()));
    }
  }

  /**
   * LearnNode encapsulates the basic discovery of the remote station starting from a device level.
   */
  class LearnNode
    extends NiagaraLearn.Node
  {
    public LearnNode()
    {
    }

    public LearnNode(LearnNode parent, BSlotInfo mySlotInfo, BSlotInfo[] childSlotInfos)
    {
      this.parent = parent;
      this.mySlotInfo = mySlotInfo;
      this.childSlotInfos = childSlotInfos;
      
      this.name = mySlotInfo.getSlotName();
      // The path builds on the parent's path, so a parent must be given and its path must already
      // be set.
      this.path = parent.path + "/" + name;
      
      BNiagaraPointManager.computeFacets(this.mySlotInfo, this.childSlotInfos);
      facets = this.mySlotInfo.getFacets();
      String ord = "";
      if (mySlotInfo.getIsComponent())
      {
        // Only component slots have an ord; the other slots keep an empty string.
        ord = ""+mySlotInfo.getSlotOrd().relativizeToSession().toString();
      }
      BTypeSpec typeSpec = null;
      try
      {
        typeSpec = BTypeSpec.make(mySlotInfo.getTypeSpec());
      }
      catch (Exception e)
      {
        // When the type spec cannot be parsed, the node is treated as a plain BValue.
        typeSpec = BValue.TYPE.getTypeSpec();
      }
      try
      {
        BIcon infoIcon = mySlotInfo.getIcon();
        // A default icon means the slot has no icon of its own, so one is taken from a type
        // instance; any failure falls back to "object.png".
        if (BIcon.DEFAULT.equals(infoIcon))
        {
          icon = BImage.make(typeSpec.getInstance().getIcon());
        }
        else
        { 
          try
          {
            icon = BImage.make(infoIcon);
          }
          catch (Exception e)
          {
            icon = BImage.make(typeSpec.getInstance().getIcon());
          }
        }
      }
      catch (Exception e)
      {
        icon = BImage.make(BIcon.std("object.png"));
      }
      displayName = mySlotInfo.getSlotDisplayName();
      BObject displayString = displayName;
      
      if (displayString.equals(BFormat.DEFAULT))
      {
        // Frozen slots take a friendly name from the parent type's property; dynamic slots just
        // show the unescaped slot name.
        if (mySlotInfo.getIsFrozen())
        {
          try
          {
            BTypeSpec parentTypeSpec = null;
            // Cell 2 holds the parent's type spec, as set by the cells array at the end of this
            // constructor.
            Object obj = this.parent.cells[2];
            if (obj instanceof BTypeSpec)
              parentTypeSpec = (BTypeSpec)obj;
            else
              parentTypeSpec = BTypeSpec.make(obj.toString());

            // This is a core point type
            if (parentTypeSpec.equals(BValue.TYPE.getTypeSpec()))
            {
              String value = SlotPath.unescape(mySlotInfo.getSlotName());
              displayString =  BString.make(TextUtil.toFriendly(value));
            }
            else
            {
              BComplex complex = parentTypeSpec.getInstance().asComplex();
              Property prop = complex.getProperty(mySlotInfo.getSlotName());
              displayString =  BString.make(prop.getDefaultDisplayName(BNiagaraPointManager.this.getCurrentContext()));
            }
          }
          catch (Exception e)
          {
            String value = SlotPath.unescape(mySlotInfo.getSlotName());
            displayString =  BString.make(TextUtil.toFriendly(value));
          }
        }
        else
        {
          String value = SlotPath.unescape(mySlotInfo.getSlotName());
          displayString = BString.make(value);
        }
      }
      // The cells are ordered as display name, ord and type spec; the type spec lookup above
      // relies on index 2.
      cells = new BObject[] {displayString, BString.make(ord), typeSpec};
    }

    @Override
    public boolean hasChildren()
    {
      // A node not yet loaded is reported as having children so that it can be expanded and
      // loaded.
      if (mySlotInfo == null) // Only a BQL discovery node will have a null slotinfo.
        return true;
      return mySlotInfo.getIsComponent();
    }

    @Override
    public NiagaraLearn.Node[] getChildren()
    {
      // Loading first makes sure a BQL node has its slot info before its children are read.
      loadNode();
      if (mySlotInfo == null || !mySlotInfo.getIsComponent())
        return new LearnNode[0];
      
      ArrayList<LearnNode> kids = new ArrayList<LearnNode>(childSlotInfos.length);
      for(int i = 0; i < childSlotInfos.length; ++i)
      {
        // Skip hidden slots
        if ((childSlotInfos[i].getSlotFlags() & 4) != 0)
          continue;
        
        // Check for known non point slots
        String typeInfo = childSlotInfos[i].getTypeSpec();
        // Links and annotations cannot be points, so no discovery is made for them.
        if (!( typeInfo.equals(BLink.TYPE.getTypeSpec().toString())     // ignore links
            || typeInfo.equals(BWsAnnotation.TYPE.getTypeSpec().toString())
            ))      // ignore annotations
        {
          
          BSlotInfo infos[] = null;
          BFoxSession session = (BFoxSession)station.getSession();
          BPointChannel channel = (BPointChannel)session.getConnection().getChannels().get("point", BPointChannel.TYPE);
          try
          {
            infos = channel.discoverSlots(station.getStationName(), BOrd.make("station:|" + childSlotInfos[i].getSlotOrd().relativizeToSession().toString()));
          }
          catch (Exception e)
          {
            LOG.log(Level.SEVERE, "Could not discover slots for " + childSlotInfos[i].getSlotOrd(), e);
            continue;
          }
          // Element 0 of the result is the child slot itself, so only the remaining entries become
          // the grandchildren; a child whose discovery failed above is skipped.
          BSlotInfo[] cInfos = new BSlotInfo[infos.length - 1];
          System.arraycopy(infos, 1, cInfos, 0, cInfos.length);
          kids.add(new LearnNode(this, childSlotInfos[i], cInfos));
        }
      }
      return kids.toArray(new LearnNode[kids.size()]);
    }
    
    void loadNode()
    {
      loadNodes(new LearnNode[] {this});
    }

    /**
     * toPointId formats the ord as a slotpath.
     */
    public String toPointId()
    {
      // A node with no path takes it from its first cell and keeps the result for later calls.
      if (path == null)
        path = toSlotPathString(cells[0].toString());
      return path;
    }

    BFormat displayName = BFormat.DEFAULT;
    String path;
    LearnNode parent;
    String name;
    BSlotInfo mySlotInfo;
    BSlotInfo[] childSlotInfos;
    BFacets facets;
  }


  static final Logger LOG = Logger.getLogger("niagaraDriver");  // cache logger
  
  // Lexicon entries for the manager columns.
  final Lexicon driverLex = Lexicon.make("driver");
  final String lexOut = driverLex.getText("out");
  final String lexSlotPath = UiLexicon.bajaui().getText("slotPath");
  final String lexHandle = UiLexicon.bajaui().getText("handle");
  final String lexType = UiLexicon.bajaui().getText("type");
  final String lexDisplayNames = UiLexicon.bajaui().getText("displayNames");
  final String lexDisplayName = UiLexicon.bajaui().getText("displayName");
  
  /**
   * Columns for the manager's table of local points.
   */
  MgrColumn colPath = new MgrColumn.Path(2);
  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colDisplayName = new DisplayNameColumn(lexDisplayName, 3);
  MgrColumn colType = new MgrColumn.Type(3);
  MgrColumn colPointId = new PointIdColumn(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.pointId}, 1);
  MgrColumn colString = new MgrColumn.ToString(lexOut, 0); // out value as a string
  MgrColumn colSubStatus = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.subscriptionStatus}, 0);
  MgrColumn colEnabled = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.enabled}, 3);
  MgrColumn colTuning = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.tuningPolicyName}, 3);
  MgrColumn colFacets = new MgrColumn.PropPath(new Property[]{BControlPoint.facets}, 3);
  MgrColumn colFaultCause = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.faultCause}, 2);
  MgrColumn colReadValue = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.readValue}, 2);
  MgrColumn colDeviceFacets = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.deviceFacets}, 3);
  MgrColumn colConversion = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BNiagaraProxyExt.conversion}, 3);
  MgrColumn colDisplayNames = new DisplayNamesColumn(lexDisplayNames, 6);
  
  MgrColumn[] cols = new MgrColumn[]
  { colPath, colName, colDisplayName, colType, colPointId, colString, colEnabled, colFacets, colTuning, colSubStatus, colFaultCause, colReadValue, colDeviceFacets, colConversion, colDisplayNames };

  /**
   * Columns for the discovered child nodes.
   */
  MgrColumn dcolPath = new DiscoveredPathColumn(lexSlotPath, "toPathString");
  MgrColumn dcolHandle = new NiagaraLearn.Column(lexHandle, "handle", 2);
  MgrColumn dcolType = new NiagaraLearn.Column(lexType, "type");

  MgrColumn[] dcols = new MgrColumn[]
  { dcolPath, dcolHandle, dcolType };

  /**
   * Manager state; keeps the last discovery table.
   */
  class State
    extends PointState
  {
    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);
      BNiagaraPointManager manager = (BNiagaraPointManager)m; 
      Learn learn = (Learn)manager.getLearn();
      // The last discovery table is kept so that returning to this ord can show it again without a
      // new discovery.
      lastLearn = learn.lastLearn;
    }

    /**
     * restoreForOrd
     *
     * Method to load values into a restored manager
     */
    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BNiagaraPointManager manager = (BNiagaraPointManager)m; 
      Learn learn = (Learn)manager.getLearn();
      
      // A restore with no saved discovery table leaves the learn table as it is.
      if (lastLearn != null)
        learn.updateTable(lastLearn);
    }

    BITable<?> lastLearn;
  }

  // Set in doLoadValue from the loaded point folder; later changes are not tracked.
  BIPointFolder folder;
  BNiagaraStation station;
  BNiagaraPointDeviceExt points;
}
