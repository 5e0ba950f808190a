/*
 * Provides the Workbench manager view for a Niagara network's stations, with a database table of
 * station components and a discovery (learn) table of found stations. The controller submits a
 * discovery job on the network resolved in doLoadValue. When the job completes, Learn copies the
 * job's BLearnStation children, normalizes them through learnRowsInvariant using the current host
 * name or host address choice, and installs them as learn roots. HostToggle stores that choice in
 * the static lastUseHostName, so new managers start with it, and re-normalizes the shown rows.
 * State carries the last discovery result across navigation, and registered BStationMgrCommand
 * types add extra controller commands.
 */
package com.tridium.nd.ui;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraEdgeLiteStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.ArrayUtil;
import com.tridium.workbench.job.BJobBar;

import javax.baja.driver.BDevice;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceState;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BClientCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.workbench.component.table.ComponentTableSubject;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BStationManager is the device manager for the Niagara Network.
 */
public class BStationManager extends BDeviceManager
{

//region Bindings

  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BStationManager.class);

  public BStationManager()
  {
    // Reads the static value shared by all instances, so a new manager starts with the host option
    // last chosen in any manager.
    boolean lastUseHostName = BStationManager.lastUseHostName;

    // The group holds both host toggles, and exactly one of them is selected here before the view
    // is used.
    HostToggle toggleGroup = new HostToggle();
    toggleGroup.add(useHostName);
    toggleGroup.add(useHostAddress);
    if (lastUseHostName)
      useHostName.setSelected(true);
    else
      useHostAddress.setSelected(true);
  }

//endregion Bindings

//region Factory methods

  protected MgrModel makeModel() { return new Model(this);  }

  protected MgrController makeController() { return new Controller(this);  }

  protected MgrLearn makeLearn() { return new Learn(this);  }

  protected MgrState makeState() { return new State();  }

  /**
   * Returns true only when the network session is a Fox session whose remote version is at least
   * the given one; for example, a remote 4.4 against 4.3.0 gives true. A non-Fox session, or
   * anything thrown while reading the version, gives false.
   */
  private boolean checkRemoteVersion(Version version)
  {
    try
    {
      BISession ses = getNetwork().getSession();
      if (!(ses instanceof BFoxSession)) return false;

      return  ((BFoxSession)ses).getConnection().getRemoteVersion().compareTo(version) >= 0;
    }
    catch(Throwable e) { /*ignore*/ }

    return false;
  }

//endregion Factory methods

//region Accessors

  public BNiagaraNetwork getNetwork() { return (BNiagaraNetwork)getCurrentValue(); }

//endregion Accessors

//region Model

  class Model extends StationModel
  {
    Model(BStationManager man) { super(man); }

    public MgrTypeInfo[] getNewTypes()
    {
      // Starts from the type infos that MgrTypeInfo.makeArray produces for BNiagaraStation.
      MgrTypeInfo[] newTypes = MgrTypeInfo.makeArray(BNiagaraStation.TYPE);

      int idx = -1;

      // edge lite stations are not offered as new types
      MgrTypeInfo edgeLiteInfo = MgrTypeInfo.make(BNiagaraEdgeLiteStation.TYPE);
      for (int i = 0; i < newTypes.length; i++)
      {
        if (newTypes[i].equals(edgeLiteInfo))
        {
          idx = i;
          break;
        }
      }

      // Only the first entry equal to the edge lite type info is removed; if there is none, the
      // array is returned unchanged.
      if (idx >= 0)
      {
        newTypes = (MgrTypeInfo[])ArrayUtil.removeOne(newTypes, idx);
      }

      return newTypes;
    }

    public int getSubscribeDepth() { return 1; }

    protected MgrColumn[] makeColumns()
    {
      // Uses the manager's shared column list, extended with any mix-in columns for
      // BNiagaraStation.
      return appendMixInColumns(BStationManager.this.cols, BNiagaraStation.TYPE);
    }
  }

//endregion Model

//region Learn View

  class Learn extends NiagaraLearn
  {
    Learn(BStationManager m) { super(m); }

    public BWidget makeJobBar()
    {
      return new BJobBar();
    }

    /**
     * Builds one column per BLearnStation property, in property order. A column gets flag 2 only
     * when the property's default flags lack bit 8; otherwise its flags stay 0. The platform type
     * property is shown through NiagaraTypeColumn instead of a plain property column.
     */
    protected MgrColumn[] makeColumns()
    {
      Property[] props = new BLearnStation().getPropertiesArray();
      MgrColumn[] cols = new MgrColumn[props.length];
      for (int i = 0; i < props.length; i++)
      {
        Property prop = props[i];

        // derive the column flags from the property's default flags
        int propFlags = prop.getDefaultFlags();
        int colFlags  = 0;
        if ((propFlags & 8) == 0)
        {
          colFlags |= 2;
        }

        if (prop.equals(BLearnStation.niagaraPlatformType))
        {
          cols[i] = new NiagaraTypeColumn(colFlags);
        }
        else
        {
          cols[i] = new MgrColumn.Prop(props[i], colFlags);
        }
      }
      return cols;
    }

    /**
     * Any discovered row may be matched against any database component.
     */
    public boolean isMatchable(Object dis, BComponent db)
    {
      return true;
    }

    /**
     * Chooses among four icons. An empty platform type means a regular station, otherwise edge
     * lite, and a foxs scheme, compared case-insensitively, picks the secure variant. For example,
     * an empty platform type with scheme FOXS gives secureStationIcon.
     */
    public BImage getIcon(Object dis)
    {
      BLearnStation learn = ((BLearnStation)dis);
      if(learn.getNiagaraPlatformType().isEmpty())
      {
        if(learn.getScheme().equalsIgnoreCase("foxs"))
        {
          return secureStationIcon;
        }
        return stationIcon;
      }
      else
      {
        if(learn.getScheme().equalsIgnoreCase("foxs"))
        {
          return secureEdgeIcon;
        }
        return edgeIcon;
      }
    }

    /**
     * Offers the manager's new types for a discovered row. When the row reports a platform type,
     * an edge lite entry, if present, is moved to the front so it becomes the first choice;
     * otherwise the order is unchanged.
     */
    public MgrTypeInfo[] toTypes(Object dis)
    {
      MgrTypeInfo[] newTypes = BStationManager.this.getModel().getNewTypes();

      BLearnStation learn = (BLearnStation)dis;
      if (!learn.getNiagaraPlatformType().isEmpty())
      {
        int idx = -1;

        // always try edge lite first, since this is edge lite (if supported)
        MgrTypeInfo edgeLiteInfo = MgrTypeInfo.make(BNiagaraEdgeLiteStation.TYPE);
        for (int i = 0; i < newTypes.length; i++)
        {
          if (newTypes[i].equals(edgeLiteInfo))
          {
            idx = i;
            break;
          }
        }

        if (idx >= 0)
        {
          newTypes = (MgrTypeInfo[])ArrayUtil.toTop(newTypes, idx);
        }
      }

      return newTypes;
    }

    /**
     * Fills a new database row from a discovered station. The address becomes an ip ord built from
     * either the host name or the host address, as the toggle currently selects; for example, host
     * name stationhost gives ip:stationhost.
     */
    public void toRow(Object dis, MgrEditRow row)
      throws Exception
    {
      BLearnStation learn = (BLearnStation)dis;
      String host = useHostName.isSelected() ? learn.getHostName() : learn.getHostAddress();
      row.setName(learn.getStationName());
      row.setCell(colAddress,  BOrd.make("ip:" + host));
      row.setCell(colFoxPort,  BInteger.make(learn.getFoxPort()));
      // Use Foxs is true only for a foxs scheme, compared case-insensitively.
      row.setCell(colUseFoxs,  learn.getScheme().equalsIgnoreCase("foxs") ? BBoolean.TRUE : BBoolean.FALSE);
    }

    /**
     * A discovered station counts as existing when a database BNiagaraStation has a component name
     * equal to the discovered station name. Host and port are not compared.
     */
    public boolean isExisting(Object dis, BComponent comp)
    {
      BLearnStation learn = (BLearnStation)dis;

      // see if its an existing station
      if (comp instanceof BNiagaraStation)
      {
        BNiagaraStation station = (BNiagaraStation)comp;
        return learn.getStationName().equals(station.getName());
      }

      // not a station
      return false;
    }

    /**
     * After the base handling, replaces the learn roots with normalized copies of the job's
     * discovered stations.
     */
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);

      // update roots
      updateDiscoveryRows(job);
    }

  }

//endregion Learn View

//region HostToggle

  class HostToggle extends ToggleCommandGroup<ToggleCommand>
  {
    /**
     * Records the choice in the static, so later managers start with it. It then re-normalizes the
     * current learn roots with the new choice and repaints, and it stops early while the learn
     * view or its roots do not exist yet.
     */
    protected void selected(ToggleCommand command)
    {
      lastUseHostName = command == useHostName;

      MgrLearn learn = getLearn();
      if (learn == null) return;

      Object[] row = getLearn().getRoots();
      if (row == null) return;


      learnRowsInvariant(row);

      // update ui
      learn.getTable().repaint();
    }

  }

//endregion HostToggle

//region Action Hooks

  @Override
  public void doLoadValue(BObject value, Context cx)
  {
      super.doLoadValue(value, cx);
      // Keeps the loaded folder and, when it can be resolved, its network, which doDiscover uses
      // to submit the job. If resolving throws, network keeps its previous value.
      folder = (BIDeviceFolder)value;
    try
    {
      network = (BNiagaraNetwork)folder.getNetwork();
    }
    catch (Exception e) {}
  }

//endregion Action Hooks
private void updateDiscoveryRows(BComponent e)
    {
      // Takes the job component's BLearnStation children as the discovery result.
      BLearnStation[] rows = (BLearnStation[])e.getChildren(BLearnStation.class);

      // keep copies rather than references to the job's children
      for(int i = 0; i < rows.length; ++i)
        rows[i] = (BLearnStation)rows[i].newCopy();

      // Normalizes the copies with the current host option before storing them in lastLearn, which
      // State saves across navigation, and before showing them as roots.
      learnRowsInvariant(rows);
      lastLearn = rows;

      // update roots
      getLearn().updateRoots(rows);
    }


    /**
     * Calls invariant on every row with the current toggle state; every element must be a
     * BLearnStation, or the cast throws.
     */
    public void learnRowsInvariant(Object[] row)
    {
      boolean useHostName = this.useHostName.isSelected();
      for(int i = 0; i < row.length; ++i)
        ((BLearnStation)row[i]).invariant(useHostName);
    }

//region Controller

  class Controller extends DeviceController
  {
    /**
     * Adds bit 8 to the flags of the inherited allDescendants command.
     */
    Controller(BStationManager m) { super(m); allDescendants.setFlags(allDescendants.getFlags() | 8); }

    /**
     * Runs the base discovery handling, then submits a station discovery job on the network set in
     * doLoadValue and hands it to the learn view, whose jobComplete later fills the rows.
     */
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);

      // submit discovery job
      getLearn().setJob(network.submitStationDiscoveryJob());

      return null;
    }

    ///////////////////////////////////////////////////////////////
    // Popup
    ///////////////////////////////////////////////////////////////

    public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu)
    {
      menu = super.makePopup(table, subject, menu);

      // Open Station is offered only when exactly one discovered row is selected.
      if (subject.size() == 1)
      {
        BLearnStation station = (BLearnStation)subject.get(0);
        menu.add(null, new BSeparator());
        menu.add(null, new OpenStationCommand(getManager(), station, null));
      }

      return menu;
    }

    public BMenu makePopup(BMgrTable table, ComponentTableSubject subject, BMenu menu)
    {
      menu = super.makePopup(table, subject, menu);

      // For the database table, the single selection must also be a BNiagaraStation, because other
      // components can appear there.
      if (subject.size() == 1 && subject.get(0) instanceof BNiagaraStation)
      {
        BNiagaraStation station = (BNiagaraStation)subject.get(0);
        menu.add(null, new BSeparator());
        menu.add(null, new OpenStationCommand(getManager(), station, null));
      }

      return menu;
    }

//region Options Popup Related

    public BMenu makeOptionsMenu(BLearnTable table, BMenu menu)
    {
      // Appends the two host option toggles to the learn table's options menu after a separator.
      menu.add(null, new BSeparator());
      menu.add(null, useHostName);
      menu.add(null, useHostAddress);
      return menu;
    }

    ///////////////////////////////////////////////////////////////
    // Drop
    ///////////////////////////////////////////////////////////////

    public CommandArtifact drop(BMgrTable table, TransferContext cx)
      throws Exception
    {
      // Handles a drop of Fox sessions. Only when every dropped value is a BFoxSession does it add
      // one station per session, as a single edit. An empty drop, any other value, or any
      // exception falls through to the base drop.
      try
      {
        Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
        BObject[] objs = mark.getValues();

        boolean good = true;
        if (objs.length > 0)
        {
          for(int i = 0; good && i < objs.length; ++i)
            good = objs[i] instanceof BFoxSession;

          if (good)
          {
            MgrEdit edit = new MgrEdit(getManager(), add.getLabel());
            for(int i = 0; i < objs.length; ++i)
            {
              BFoxSession fs = (BFoxSession)objs[i];
              FoxMessage rootMessage = null;
              try
              {
                // The remote hello message decides which station class is created; if reading it
                // fails, null is passed instead.
                rootMessage = fs.getConnection().session().getRemoteHello();
              }
              catch (Exception ex) {}
              // make new station
              BNiagaraStation station = BNiagaraEdgeLiteStation.getSuitableNiagaraStationInstance(rootMessage);
              // Address and port come from the session, and the row name is set only when the
              // session reports a station name.
              station.setAddress(fs.getHost().getAbsoluteOrd());
              station.getClientConnection().setPort(fs.getPort());


              // add to edit
              MgrEditRow row = new MgrEditRow(station, null, null);
              edit.addRow(row);
              if (fs.getStationName()!=null)
                row.setName(fs.getStationName());
            }
            // Applies all rows as one edit, labeled like the add command.
            return edit.invoke(null);
          }
        }
      }
      catch (Exception e)
      {
      }
      return super.drop(table, cx);
    }

    @Override
    protected IMgrCommand[] makeCommands()
    {
      // Instantiates every concrete registered BStationMgrCommand type and keeps a command only
      // for those that report themselves active for this manager; the kept commands follow the
      // base commands.
      TypeInfo[] infos = Sys.getRegistry().getConcreteTypes(BStationMgrCommand.TYPE.getTypeInfo());
      Array<IMgrCommand> cmdArray = new Array(IMgrCommand.class);

      for (TypeInfo info : infos) {
        BStationMgrCommand stationCmd = (BStationMgrCommand)info.getInstance();

        if (stationCmd.isCommandActive(BStationManager.this)) {
          cmdArray.add(stationCmd.makeCommand(BStationManager.this));
        }
      }

      return append(super.makeCommands(), (IMgrCommand[])cmdArray.trim());
    }

    @Override
    public void updateCommands() {
      // Refreshes the enabled state of the pluggable station commands before the base update runs.
      IMgrCommand[] cmds = getCommands();

      for (IMgrCommand cmd : cmds)
      {
       if (cmd instanceof BStationMgrCommand.Cmd) {
         BStationMgrCommand.Cmd stationCmd = (BStationMgrCommand.Cmd)cmd;
         stationCmd.updateCommand();
       }
      }

      super.updateCommands();
    }
  }

//endregion Options Popup Related

//endregion Controller

//region Station Commands

//region OpenStationCommand

  class OpenStationCommand extends Command
  {
    /**
     * Captures the station's name, address, port and foxs setting when the command is created, so
     * later edits to the station do not change what this command opens.
     */
    OpenStationCommand(BWidget owner, BNiagaraStation station, BMouseEvent e)
    {
      super(owner, lex.module, "stationManager.openStation");
      stationName = station.getName();
      host = station.getAddress();
      port = station.getClientConnection().getPort();
      useFoxs = station.getClientConnection().getUseFoxs();
      event = e;
    }

    OpenStationCommand(BWidget owner, BLearnStation station, BMouseEvent e)
    {
      super(owner, lex.module, "stationManager.openStation");
      // Builds the host ord the same way toRow does, from the host name or host address as
      // currently selected.
      String host = useHostName.isSelected() ? station.getHostName() : station.getHostAddress();
      stationName = station.getStationName();
      this.host = BOrd.make("ip:" + host);
      port = station.getFoxPort();
      useFoxs = station.getScheme().equalsIgnoreCase("foxs");
      event = e;
    }

    /**
     * Connects through the learn view and, when a session comes back, hyperlinks to that session's
     * nav ord using the stored mouse event, which is null for commands built by the popups.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      Learn learn = (Learn)getLearn();

      BFoxSession ses = learn.connect(stationName, host, port, useFoxs);
      if (ses != null)
      {
        getWbShell().hyperlink(new HyperlinkInfo(ses.getNavOrd(), event));
      }

      return null;

    }

    String stationName;
    BOrd host;
    int port;
    boolean useFoxs;
    BMouseEvent event;
  }

//endregion OpenStationCommand

//endregion Station Commands

//region State

  static class State extends DeviceState
  {
    /**
     * Saves the manager's last discovery result together with the base state.
     */
    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);

      BStationManager manager = (BStationManager)m;
      lastLearn   = manager.lastLearn;
    }

    /**
     * If a discovery result was saved, gives it back to the manager and shows it as the learn
     * roots without running a new job.
     */
    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BStationManager manager = (BStationManager)m;

      if (lastLearn != null)
      {
        manager.lastLearn = lastLearn;
        manager.getLearn().updateRoots(lastLearn);
      }
    }


    BLearnStation[] lastLearn;

  }

//endregion State

//region Class Variables

  static final Version VERSION_4_3    = new Version("4.3.0");

  static BImage stationIcon           = BImage.make("module://icons/x16/device.png");
  static BImage secureStationIcon     = BImage.make(BIcon.make(BIcon.std("device.png"), BIcon.std("badges/lock.png")));
  static BImage edgeIcon              = BImage.make(BNiagaraEdgeLiteStation.EDGE_LITE_ICON);
  static BImage secureEdgeIcon        = BImage.make(BNiagaraEdgeLiteStation.SECURE_EDGE_LITE_ICON);
  /**
   * Shared by all managers; starting at false makes host address the default until a user picks
   * host name.
   */
  static boolean lastUseHostName      = false;

//endregion Class Variables

//region Instance Variables

  final Lexicon lex            = Lexicon.make(BStationManager.class);
  final String  lexFoxPort     = lex.getText("stationManager.foxPort");
  final String  lexUseFoxs     = lex.getText("stationManager.useFoxs");
  final String  lexClientConn  = lex.getText("stationManager.clientConn");
  final String  lexServerConn  = lex.getText("stationManager.serverConn");

  /**
   * Columns for the database table, used in the order listed in cols.
   */
  MgrColumn   colPath       = new MgrColumn.Path(2);
  MgrColumn   colName       = new MgrColumn.Name();
  MgrColumn   colType       = new MgrColumn.Type(3);
  MgrColumn   colDeviceExts = new DeviceExtsColumn(new BNiagaraStation());
  MgrColumn   colAddress    = new MgrColumn.Prop(BNiagaraStation.address, 1);
  /**
   * The fox port and foxs columns read through the station's client connection, so edits are made
   * on that child component.
   */
  MgrColumn   colFoxPort    = new MgrColumn.PropPath(lexFoxPort, new Property[]{BNiagaraStation.clientConnection,BFoxClientConnection.port}, 3);
  MgrColumn   colUseFoxs    = new MgrColumn.PropPath(lexUseFoxs, new Property[]{BNiagaraStation.clientConnection, BFoxClientConnection.useFoxs}, 3);
  MgrColumn   colHostModel  = new MgrColumn.Prop(BNiagaraStation.hostModel);
  MgrColumn   colVersion    = new MgrColumn.Prop(BNiagaraStation.version);
  MgrColumn   colStatus     = new MgrColumn.Prop(BDevice.status);
  MgrColumn   colEnabled    = new MgrColumn.Prop(BDevice.enabled, 3);
  MgrColumn   colHealth     = new MgrColumn.Prop(BDevice.health, 0);
  MgrColumn   colFatalCause = new MgrColumn.Prop(BDevice.faultCause, 2);
  MgrColumn   colClientConn = new MgrColumn.PropPath(lexClientConn, new Property[]{BNiagaraStation.clientConnection,BFoxConnection.state}, 0);
  MgrColumn   colServerConn = new ServerConnectionStatusColumn();
  /**
   * Edits the credential store inside the client connection with the password handling of
   * CredentialsColumn.
   */
  MgrColumn   colCredentials = new CredentialsColumn(new Property[]{BNiagaraStation.clientConnection,BFoxClientConnection.credentialStore}, 3);

  class CredentialsColumn extends MgrColumn.PropPath
  {
    public CredentialsColumn(Property[] props, int flags)
    {
      super(props, flags);
    }

    /**
     * Walks props from the row's target down to the credential value and returns a copy for
     * editing. For client credentials it leases the original and explicitly copies its username
     * and password password onto the copy.
     */
    public BValue load(MgrEditRow row)
    {
      BValue val = getTargetBase(row);
      for (int j = 0; j < props.length; ++j)
        val = ((BComplex)val).get(props[j]);
      BValue copy = val.newCopy();
      if (val instanceof BClientCredentials)
      {
        // lease the password and set it on the copy explicitly
        ((BClientCredentials)val).lease();
        BValue creds = ((BClientCredentials)val).getClientCredentials();
        if (creds instanceof BUsernameAndPassword)
        {
          BPassword pass = ((BUsernameAndPassword)creds).getPassword();
          ((BUsernameAndPassword)((BClientCredentials)copy).getClientCredentials()).setPassword(pass);
        }
      }

      return copy;
    }

    /**
     * Walks to the parent of the last property and copies the edited value, carrying the password
     * over as load does. It sets the property only when the old value is not equivalent to the
     * edited one, so an unchanged row writes nothing.
     */
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BComplex target = getTargetBase(row);
      int len = props.length;
      for (int j = 0; j < len - 1; ++j)
        target = (BComplex)target.get(props[j]);
      Property prop = props[len-1];
      BValue old = target.get(prop);
      BValue copy = value.newCopy();
      if (value instanceof BClientCredentials)
      {
        BValue creds = ((BClientCredentials)value).getClientCredentials();
        if (creds instanceof BUsernameAndPassword)
        {
          BPassword pass = ((BUsernameAndPassword)creds).getPassword();
          ((BUsernameAndPassword)((BClientCredentials)copy).getClientCredentials()).setPassword(pass);
          ((BUsernameAndPassword)((BClientCredentials)copy).getClientCredentials()).setPassword(pass);
        }
      }
      if (!old.equivalent(value))
        target.set(prop, copy, cx);
    }
  }

  private class ServerConnectionStatusColumn extends MgrColumn.PropPath
  {
    public ServerConnectionStatusColumn()
    {
      super(lexServerConn, new Property[]{BFoxConnection.state}, 0);
    }

    public Object get(Object row)
    {
      // Falls back to the state property's default value when the station has no server
      // connection.
      if (getRowBase(row) == null) return BFoxConnection.state.getDefaultValue();

      return super.get(row);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      if (getRowBase(row) == null)
      {
        // Formats that default with the state property's facets, when it has any, layered onto the
        // given context.
        BFacets f = BFoxConnection.state.getFacets();
        if (!f.isNull()) cx = new BasicContext(cx, f);
        return BFoxConnection.state.getDefaultValue().toString(cx);
      }

      return super.toDisplayString(row, value, cx);
    }

    protected BComplex getRowBase(Object row)
    {
      // Resolves the column's path from the station's server connection instead of the station
      // itself.
      return ((BNiagaraStation)row).getServerConnection();
    }

  }

  private static class NiagaraTypeColumn extends MgrColumn
  {
    public NiagaraTypeColumn(int flags) { super(UiLexicon.bajaui().getText("type"), flags); }

    public Object get(Object row)
    {
      BLearnStation learnStation = (BLearnStation)row;
      // Shows the display name of BNiagaraStation for an empty platform type, and that of
      // BNiagaraEdgeLiteStation otherwise.
      if (learnStation.getNiagaraPlatformType().isEmpty())
      {
        return BNiagaraStation.TYPE.getTypeInfo().getDisplayName(null);
      }

     return BNiagaraEdgeLiteStation.TYPE.getTypeInfo().getDisplayName(null);
    }

  }

  MgrColumn   colVirtualsEnabled = new MgrColumn.Prop(BNiagaraStation.virtualsEnabled, 1);


  /**
   * Database columns in display order; Model appends mix-in columns to this list.
   */
  MgrColumn[] cols = new MgrColumn[]
  {
    colPath, colName, colType, colDeviceExts, colAddress, colFoxPort, colUseFoxs, colHostModel,
      colVersion, colCredentials, colStatus, colEnabled, colHealth, colFatalCause, colClientConn, colServerConn,
      colVirtualsEnabled
  };

  /**
   * Set by doLoadValue; network stays null if it cannot be resolved.
   */
  BIDeviceFolder folder;
  BNiagaraNetwork network;
  /**
   * Most recent discovery result as normalized copies, saved and restored by State.
   */
  BLearnStation[] lastLearn;

  /**
   * The two host options shown in the learn options menu; the selected one decides how discovered
   * hosts become ip ords.
   */
  ToggleCommand useHostName = new ToggleCommand(this, "Use Host Name");
  ToggleCommand useHostAddress = new ToggleCommand(this, "Use Host Address");
//endregion Instance Variables
}
