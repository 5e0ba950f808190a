/*
 * Converts a remote station's ndio driver tree into the matching nrio tree from a Workbench
 * dialog. Pressing Run starts a worker thread that opens a Fox session with the connection entered
 * in the top pane. It then checks that the user is a super user and that the station's nrio module
 * is not older than the nrio-rt version this module depends on, and walks the station from its
 * root. Each ndio network found is rebuilt recursively by ndioToNrio, which maps networks, board
 * folders, boards, point containers, folders and points to nrio types and puts the result under
 * the ndio component's name and handle. Display names can optionally be renamed afterwards. A
 * second thread animates a progress message in the results pane until the worker finishes, and the
 * foundNetwork flag set by process decides the closing message.
 */
package com.tridium.nrioConversion.ui.tool;

import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.BNdioBoardFolder;
import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.conv.BShunt500OhmConversion;
import com.tridium.ndio.conv.BTabularThermistorConversion;
import com.tridium.ndio.conv.BThermistorType3Conversion;
import com.tridium.ndio.ext.BLinearCalibrationExt;
import com.tridium.ndio.point.BNdioBooleanInputProxyExt;
import com.tridium.ndio.point.BNdioBooleanOutputProxyExt;
import com.tridium.ndio.point.BNdioCounterInputProxyExt;
import com.tridium.ndio.point.BNdioPointDeviceExt;
import com.tridium.ndio.point.BNdioPointFolder;
import com.tridium.ndio.point.BNdioProxyExt;
import com.tridium.ndio.point.BNdioResistiveInputProxyExt;
import com.tridium.ndio.point.BNdioUniversalInputProxyExt;
import com.tridium.ndio.point.BNdioVoltageInputProxyExt;
import com.tridium.ndio.point.BNdioVoltageOutputProxyExt;
import com.tridium.ndio.type.BFixedWindowRateType;
import com.tridium.ndio.type.BSlidingWindowRateType;
import com.tridium.ndio.type.BTriggerRateType;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioDeviceFolder;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.conv.BNrioShunt500OhmConversion;
import com.tridium.nrio.conv.BNrioTabularThermistorConversion;
import com.tridium.nrio.conv.BNrioThermistorType3Conversion;
import com.tridium.nrio.enums.BNrio16CounterSelectEnum;
import com.tridium.nrio.points.BNrio16PointFolder;
import com.tridium.nrio.points.BNrio16Points;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrio34PriSecPoints;
import com.tridium.nrio.points.BNrioBooleanInputProxyExt;
import com.tridium.nrio.points.BNrioCounterInputProxyExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioResistiveInputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;
import com.tridium.nrio.points.BNrioVoltageOutputProxyExt;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.ui.BOptionDialog;
import com.tridium.util.ComponentTreeCursor;
import com.tridium.util.TimeFormat;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.BCnxConfigPane;
import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.auth.BHostCnxHandler;
import com.tridium.workbench.auth.BStationCnxType;
import com.tridium.workbench.auth.WbAuthenticationClient;

import java.io.IOException;
import java.net.ConnectException;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.DependencyInfo;
import javax.baja.security.ChangeUserAuthenticationException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.commands.WordWrap;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.net.ssl.SSLHandshakeException;

@NiagaraType
/**
 * Dialog for the ndio to nrio conversion tool.
 */
public class BNdioToNrioConverterDialog extends BOptionDialog
{
 
  ///////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////// 

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioToNrioConverterDialog.class); 

  public BNdioToNrioConverterDialog(BWidget owner)
    throws Exception
  { 
    // The content starts as an empty edge pane; addContent fills it and places resultsPane, so
    // that final field must be assigned before addContent runs.
    super(owner, lex.getText("NdioToNrioConverter.displayName"), new BEdgePane(), 3, null, null);

    this.resultsPane = new BTextEditorPane(getLexWrapped("NdioToNrioConverter.openingMessage", resultsColumns), resultsRows, resultsColumns, false);
    addContent();
  }
  
  private void addContent()
  {
    // getContent returns the BEdgePane handed to the superclass constructor, so this cast holds.
    BEdgePane content = (BEdgePane)getContent();

    //connection pane
    BCnxHandler[] handlers = BCnxHandler.getHandlersOnType(BStationCnxType.TYPE.getTypeInfo(), null);
    // The pane offers every connection handler registered for station connections; convert later
    // reads host, port and security from the one the user saved.
    hostPane = new BCnxConfigPane(handlers);

    //rename when complete checkbox
    rename = new BCheckBox(lex.getText("NdioToNrioConverter.rename"), false);

    //add
    content.setTop(hostPane);
    content.setCenter(resultsPane);
    content.setBottom(rename);
    // The dialog's OK and Cancel buttons are reused as Run and Close, and doButtonPressed routes
    // them.
    getOkButton().setText(lex.getText("NdioToNrioConverter.run"));
    getCancelButton().setText(lex.getText("NdioToNrioConverter.close"));
  }
  
  
  ///////////////////////////////////////////////////////////////
  // Callbacks
  ///////////////////////////////////////////////////////////////

  /**
   * Static method to show dialog.
   */
  public static void show(BWidget owner)
    throws Exception
  { 
    // The dialog must be built before it can be centred on its owner and opened.
    BNdioToNrioConverterDialog dialog = new BNdioToNrioConverterDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    
  }

  public void doButtonPressed(BWidgetEvent event)
  {
    BWidget src = event.getWidget();
    
    // Run does the whole conversion on a new thread so the network work and the progress updates
    // from UpdateRunnable do not block this handler; convert disables the buttons once it starts.
    if (src == getOkButton())
    {
      (new Thread(new WorkerRunnable())).start(); 
    }

    if (src == getCancelButton())
    {
      // The other buttons close the dialog with distinct result codes, while Details only toggles
      // the detail view.
      close(2);
    }
    if (src == getYesButton())
    {
      close(4);
    }
    if (src == getNoButton())
    {
      close(8);
    }
    if (src == getDetailsButton())
    {
      toggleDetails();
    }
 
 }
  
  ///////////////////////////////////////////////////////////////
  // ndio to nrio conversion
  ///////////////////////////////////////////////////////////////

  /**
   * Connects to the station and converts any ndio networks found there to nrio.
   */
  public void convert()
  {
    // The updater thread is started only after the buttons are disabled, and it is stopped in
    // finally on every path, early returns included.
    UpdateRunnable updater = new UpdateRunnable();  
    BFoxSession session = null;
    // The same interest id is used to engage and later disengage the session; it ends with the
    // current time formatted by TIMESTAMP_FORMAT.
    String interestId = "nrioConversion"+TimeFormat.format(BAbsTime.now(), TIMESTAMP_FORMAT);
    Object token = null;
    try
    {
      //make session with entered credentials
      BCnxHandler cnxHandler = hostPane.saveCnxHandler();
      // The entered connection is saved first so its host, port and security settings can be read
      // back below.
      cnxHandler.saveCnx();
      // The cast assumes a host-based handler, which supplies the port and host ord used to make
      // the Fox session.
      BHostCnxHandler hostHandler = (BHostCnxHandler)cnxHandler;
      int port = hostHandler.getPort();
      boolean useFoxs = cnxHandler.isSecure();

      cnxHandler.toHyperlink().normalize();
      BOrd hostOrd = hostHandler.getHostOrd();

      getOkButton().setEnabled(false);
      getCancelButton().setEnabled(false);
      (new Thread(updater)).start();
      
      enterBusy();

      // A secure handler makes the session use foxs; authentication goes through the Workbench
      // authentication client set on the connection before engaging.
      session = BFoxSession.make((BHost)hostOrd.get(), port, useFoxs);
      session.getConnection().setAuthenticationClient(new WbAuthenticationClient(null));

      // The loop retries until engaging succeeds. Each ChangeUserAuthenticationException forgets
      // the saved user for that realm so the next attempt does not reuse it. Any other exception
      // leaves the loop through the outer handlers.
      do
      {
        try
        {
          session.engageNoRetry(interestId, 0);
          break;
        }
        catch (ChangeUserAuthenticationException ex)
        {
          AuthUtil.removeSavedUser(ex.getAuthenticationRealm().getAuthenticationRealmName());
        }
      } while (true);
      //temporarily suspend the activity monitor (if present).
      token = session.pauseActivityMonitor();
       
      //check user permissions
      BUserService userService = (BUserService)session.getService(BUserService.TYPE);
      // The service and the user are leased so their properties are loaded from the station before
      // the permission check.
      userService.lease();
      BUser user = userService.getUser(session.getUsername());
      user.lease();
      boolean isSuperUser = user.getPermissions().isSuperUser();
      if (!isSuperUser)
      {
         resultsPane.setText(getLexWrapped("NdioToNrioConverter.superUserRequired", resultsColumns));
        // Returning here still runs finally, which resumes the activity monitor, disengages and
        // re-enables the buttons.
        return;
      }
       
      //check remote version
      Version remoteNrioVersion = ((Version)session.fw(404, "nrio", "rt", null, null));
      // requiredVersion stays null if this module declares no nrio-rt dependency for the wb
      // profile; then only the presence check on the remote version applies.
      Version requiredVersion = null;
      DependencyInfo[] deps = Sys.getModuleForClass(this.getClass()).getModuleInfo(RuntimeProfile.wb).getDependencies();
      for (DependencyInfo dep : deps)
      {
        if ("nrio-rt".equals(dep.getModulePartName()))
        {
          requiredVersion = dep.getVendorVersion();
          break;
        }
      }
      // A missing or null remote version is reported with the required version and the no-nrio
      // message.
      if ( (remoteNrioVersion == null) || remoteNrioVersion.isNull() )
      {
        String messageStr = lex.getText("NdioToNrioConverter.badNrioVersion", new Object[]{requiredVersion})
                            + " " + lex.getText("NdioToNrioConverter.noNrio");
               messageStr = WordWrap.wrap(messageStr, resultsColumns);       
               resultsPane.setText(messageStr);
        return;
      }
      // A remote version older than the required one is refused, quoting both versions; an equal
      // or newer version passes.
      if ((requiredVersion != null) && (remoteNrioVersion.compareTo(requiredVersion) < 0))
      {
        String messageStr = lex.getText("NdioToNrioConverter.badNrioVersion", new Object[]{requiredVersion})
                            + " " + lex.getText("NdioToNrioConverter.nrioVersion", new Object[]{remoteNrioVersion});
               messageStr = WordWrap.wrap(messageStr, resultsColumns);       
               resultsPane.setText(messageStr);
        return;
      }
      
      //the recursive process sets foundNetwork if it finds any ndio networks
      BObject nrioPoints =  BOrd.make("station:|slot:/").get(session);
      // Reset on each run because the field outlives a single conversion.
      foundNetwork = false;
      process((BComponent)nrioPoints);
      
      if(foundNetwork)
      {
        //inform user of completion
        resultsPane.setText(getLexWrapped("NdioToNrioConverter.result.conversionSuccess", resultsColumns));
      }
      else
      {
          resultsPane.setText(getLexWrapped("NdioToNrioConverter.result.nothingToConvert", resultsColumns));
   
      }
    }
    catch(FoxAuthenticationException ex)
    {
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.authFail", resultsColumns));
    }
    catch(LocalizableRuntimeException e)
    {
      resultsPane.setText(WordWrap.wrap(e.getMessage(),resultsColumns));
    }
    catch(SSLHandshakeException e)
    {
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.handshakeException", resultsColumns));
    }
    catch(ConnectException ex)
    {
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.connectException", resultsColumns));
    }
    catch(IOException ex)
    {
      // Caught after its subclasses SSLHandshakeException and ConnectException so that those keep
      // their own messages.
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.ioException", resultsColumns));
    }
    catch(Exception ex)
    {
      // Any other failure shows the generic save error followed by the exception text, and the
      // stack trace goes to standard error.
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.saveException", resultsColumns) + ex.toString());
      ex.printStackTrace();
    }
    finally
    {
      // session is null when the failure came before the session was made, and then there is
      // nothing to resume or disengage.
      if (session != null)
      {
        //resume the activity monitor if we paused it earlier
        session.resumeActivityMonitor(token);
        session.disengage(interestId);
      }
      exitBusy();
      // Ending the updater lets its loop exit after its current one-second sleep.
      updater.end();
      getOkButton().setEnabled(true);
      getCancelButton().setEnabled(true);
    }
  }
  
  /**
   * Looks up key in the converter's lexicon and wraps it to linewidth columns; callers pass
   * resultsColumns so the text fits the results pane.
   */
  public static String getLexWrapped(String key, int linewidth)
  {
    String stringToWrap = lex.getText(key);
    return WordWrap.wrap(stringToWrap, linewidth);
  }
  
  /**
   * Depth-first walk of the station tree. An ndio network is converted into its own parent, and
   * its subtree is not walked further because ndioToNrio already rebuilds it. Any other component
   * is leased so its child components are loaded, and then each child is visited.
   */
  public void process(BComponent parent)
    throws Exception
  {
    parent.lease();
    if (parent instanceof BNdioNetwork)
    {
      BComponent nrioParent = (BComponent) parent.getParent();
      String parentName = parent.getName();
      ndioToNrio(parent, nrioParent);
      if (rename.getSelected())
      {
        // ndioToNrio put the new network under the ndio network's old name, so looking that name
        // up finds the nrio replacement.
        BComponent nrio = (BComponent) nrioParent.get(parentName);
        renameToNrio(nrio);
      }
      foundNetwork = true;
      return;
    }

    BComponent[] children = parent.getChildComponents();
    for (BComponent c : children)
    {
      process(c);
    }
  }

  
  /**
   * Walks the tree below the given network and rewrites the display name of each nrio network or
   * device it meets with ndioToNrioName. An explicit display-name format is used if one is set, so
   * a pattern is rewritten as a pattern; otherwise the current display name is used.
   */
  public static void renameToNrio(BComponent nrioNetwork)
  {
    ComponentTreeCursor cursor = new ComponentTreeCursor(nrioNetwork, null);
    while (cursor.next())
    {
      BValue c = cursor.get();
      if (c instanceof BNrioNetwork || c instanceof BNrioDevice)
      {
        BComponent comp = (BComponent) c;
        BComponent parent = (BComponent) comp.getParent();
        BFormat formatIn = comp.getDisplayNameFormat(comp.getPropertyInParent());
        String newName;
        if (formatIn != null)
        {
          newName = formatIn.getFormat();
          newName = ndioToNrioName(newName);
        }
        else
        {
          newName = comp.getDisplayName(null);
          newName = ndioToNrioName(newName);
        }
        // The display name belongs to the slot, so it is set on the parent using the child's
        // property.
        parent.lease();
        parent.setDisplayName(comp.getPropertyInParent(), BFormat.make(newName), null);
      }
    }
  }


  /**
   * Rebuilds one ndio component and its subtree under nrioParent. Known ndio types map to their
   * nrio counterparts, and anything else is deep-copied as it is. The result takes the ndio
   * component's handle. Each child component is then converted into it, and each dynamic
   * non-component property is copied. Finally the result replaces any slot of the same name in
   * nrioParent.
   */
  public static void ndioToNrio(BComponent ndioParent, BComponent nrioParent)
  {
    //create the corresponding nriocomponent in the nrio parent
    BComponent nrioParentComponent;
    // Leased to depth 1 so its properties and direct children can be read below.
    ndioParent.lease(1);
    if (ndioParent instanceof BNdioNetwork)
    {
      nrioParentComponent = ndioToNrioNetwork((BNdioNetwork) ndioParent);
    }
    else if (ndioParent instanceof BNdioBoardFolder)
    {
      nrioParentComponent = ndioToNrioBoardFolder((BNdioBoardFolder) ndioParent);
    }
    else if (ndioParent instanceof BNdioBoard)
    {
      BNdioBoard ndioBoard = (BNdioBoard) ndioParent;
      nrioParentComponent = ndioToNrioBoard(ndioBoard);
    }
    else if (ndioParent instanceof BNdioPointDeviceExt)
    {
      BNdioPointDeviceExt ndioPoints = (BNdioPointDeviceExt) ndioParent;
      // The container type depends on nrioParent, which by now is the converted board, so a
      // BNrio34Module gets BNrio34PriSecPoints.
      nrioParentComponent = ndioToNrioPoints(ndioPoints, nrioParent);
    }
    else if (ndioParent instanceof BNdioPointFolder)
    {
      nrioParentComponent = ndioToNrioPointFolder((BNdioPointFolder)ndioParent);
    }
    else if (ndioParent instanceof BControlPoint)
    {
      nrioParentComponent = ndioToNrioPoint((BControlPoint) ndioParent);
    }
    else
    {
      // Copied children are later replaced one by one, because the recursion below adds the
      // converted children under the same names.
      nrioParentComponent = (BComponent) ndioParent.newCopy(true);  // also copies children
    }
    // For a frozen slot, the code uses the component already under that name in nrioParent instead
    // of the one just built, and skips the whole subtree if there is none.
    String nrioParentName = ndioParent.getName();
    //check if frozen
    if (ndioParent.getPropertyInParent().isFrozen())
    {
      //check if already created in nrio parent
      nrioParentComponent = (BComponent) nrioParent.get(nrioParentName);
      if (nrioParentComponent == null)
      {
        return;
      }
    }
    //change handle
    ComponentSlotMap map = (ComponentSlotMap) nrioParentComponent.fw(1);
    // The nrio component ends up with the handle the ndio component had.
    map.setHandle(ndioParent.getHandle());
    //copy all other dynamic slots
    Property[] properties = ndioParent.getPropertiesArray();
    for (Property prop : properties)
    {
      BValue value = ndioParent.get(prop);
      // The calibration extension of a point has already been converted by ndioToNrioPoint.
      if (value instanceof BLinearCalibrationExt && ndioParent instanceof BControlPoint)
      {
        continue;
      }
      //if child component does recursive
      if (value instanceof BComponent)
      {
        BComponent childComp = (BComponent) value;
        // Children are converted into the new component, so the handle, frozen-slot and replace
        // rules apply again one level down.
        ndioToNrio(childComp, nrioParentComponent);
      }
      else if (prop.isDynamic())
      {
        //copy to new point
        if (nrioParentComponent.getProperty(prop.getName()) == null)
        {
          // Deep copies are added when the name is new and set over the slot when the name already
          // exists, so a repeated name does not fail.
          nrioParentComponent.add(prop.getName(), value.newCopy(true));
        }
        else
        {
          nrioParentComponent.set(prop.getName(), value.newCopy(true));
        }
      }
    }
    //add the new component to the nrio tree if not frozen
    if (ndioParent.getPropertyInParent().isFrozen())
    {
      // A frozen component is already in nrioParent, so it is not added again.
      return;
    }
    if (nrioParent.getProperty(nrioParentName) != null)
    {
      // Removing first frees the name for add. For a network this drops the ndio network itself,
      // and inside a copied component it drops the copied child being replaced.
      nrioParent.remove(nrioParentName);
    }
    nrioParent.add(nrioParentName, (BValue) nrioParentComponent);
  
  }

  /**
   * Builds a fresh nrio network that carries over only the enabled state, deep copies of the alarm
   * source info and tuning policies, the ping monitor's ping and alarm-on-failure flags, and poll
   * enable. Dynamic slots and children are copied afterwards by ndioToNrio.
   */
  public static BNrioNetwork ndioToNrioNetwork(BNdioNetwork ndio)
  {
    BNrioNetwork nrioNetwork = new BNrioNetwork();
    nrioNetwork.setEnabled(ndio.getEnabled());
    nrioNetwork.setAlarmSourceInfo((BAlarmSourceInfo)ndio.getAlarmSourceInfo().newCopy(true));
    nrioNetwork.setTuningPolicies((BTuningPolicyMap)ndio.getTuningPolicies().newCopy(true));
    BPingMonitor ndioMonitor = ndio.getMonitor();
    BPingMonitor nrioMonitor = nrioNetwork.getMonitor();
    nrioMonitor.setPingEnabled(ndioMonitor.getPingEnabled());
    nrioMonitor.setAlarmOnFailure(ndioMonitor.getAlarmOnFailure());
    nrioNetwork.getPollScheduler().setPollEnabled(ndio.getPollScheduler().getPollEnabled());
    return nrioNetwork;
  
  }


  /**
   * The ndio folder itself is not read; its contents are converted by the recursion in ndioToNrio.
   */
  public static BNrioDeviceFolder ndioToNrioBoardFolder(BNdioBoardFolder ndioBoardFolder)
  {
      return new BNrioDeviceFolder();
  }

  /**
   * Chooses the module type from point addresses. A universal input address above 8, or any other
   * proxy address above 4, means a 34 module. For example, a voltage input at address 5 gives 5 >
   * 4 and a BNrio34Module, while a universal input at 8 stays a BNrio16Module. The scan stops at
   * the first such point, and only the enabled state and alarm source info are copied here.
   */
  public static BNrioDevice ndioToNrioBoard(BNdioBoard ndioBoard)
  {
    boolean is34 = false;
    // The whole board subtree is leased so the cursor sees every proxy extension below it.
    ndioBoard.lease(Integer.MAX_VALUE);
    ComponentTreeCursor cur = new ComponentTreeCursor(ndioBoard, null);
    while (cur.next() && !is34)
    {
      BValue c = cur.get();
      if (c instanceof BNdioProxyExt)
      {
        //get max index
        int max = (c instanceof BNdioUniversalInputProxyExt) ? 8 : 4;
        //get the point's address
        int index = ((BNdioProxyExt)c).getAddress();
        is34 = index > max;
      }
    }

    BNrio16Module nrioBoard;
    if (is34)
    {
      nrioBoard = new BNrio34Module();
    }
    else
    {
      nrioBoard = new BNrio16Module();
    }
    nrioBoard.setEnabled(ndioBoard.getEnabled());
    nrioBoard.setAlarmSourceInfo((BAlarmSourceInfo)ndioBoard.getAlarmSourceInfo().newCopy(true));
  
    return nrioBoard;
  }


  /**
   * The ndio extension is not read; its points and folders are converted by the recursion in
   * ndioToNrio.
   */
  public static BNrio16Points ndioToNrioPoints(BNdioPointDeviceExt ndio, BComponent parent)
  {
    BNrio16Points nrioPoints = null;
    if (parent instanceof BNrio34Module)
    {
      nrioPoints = new BNrio34PriSecPoints(); 
    }
    else
    {
      nrioPoints = new BNrio16Points();
    }
   return nrioPoints;
  }

  public static BNrio16PointFolder ndioToNrioPointFolder(BNdioPointFolder ndio)
  {
    return new BNrio16PointFolder();
  }


  /**
   * Deep-copies the point, then replaces each ndio linear calibration extension with an nrio one
   * carrying units, offset and scale. Each recognized ndio proxy extension is replaced with its
   * nrio counterpart. The ndio address becomes the nrio instance, and the enabled state, tuning
   * policy, device facets, conversion and poll frequency carry across.
   */
  public static BControlPoint ndioToNrioPoint(BControlPoint ndioPoint)
  {
    BControlPoint nrioPoint = (BControlPoint)ndioPoint.newCopy(true);
    BPointExtension[] exts = ndioPoint.getExtensions();
    for (int cExt = 0; cExt < exts.length; cExt++)
    {
      BPointExtension pointExt = exts[cExt];
      if (pointExt instanceof BLinearCalibrationExt)
      {
        BLinearCalibrationExt ndioCalExt = (BLinearCalibrationExt) pointExt;
        com.tridium.nrio.ext.BLinearCalibrationExt nrioCalExt = new com.tridium.nrio.ext.BLinearCalibrationExt();
        nrioCalExt.setUnits(ndioCalExt.getUnits());
        nrioCalExt.setOffset(ndioCalExt.getOffset());
        nrioCalExt.setScale(ndioCalExt.getScale());
        // Set under the ndio extension's name. ndioToNrio then skips that extension, so this
        // converted one is not overwritten.
        nrioPoint.set(ndioCalExt.getName(), nrioCalExt);
      }
      else if (pointExt instanceof BNdioProxyExt)
      {
        BNdioProxyExt ndioProxy = (BNdioProxyExt) pointExt;
        BNrio16ProxyExt nrioProxy = null;
        boolean enabled = ndioProxy.getEnabled();
        int address = ndioProxy.getAddress();
        String tuningPolicy = ndioProxy.getTuningPolicyName();
        BFacets deviceFacets = ndioProxy.getDeviceFacets();
        BProxyConversion conversion = ndioProxy.getConversion();
        // Conversions other than the three ndio types below are passed to the nrio proxy
        // unchanged.
        BProxyConversion newConversion = conversion;
        if (conversion instanceof BShunt500OhmConversion)
        {
          newConversion = BNrioShunt500OhmConversion.make();
        }
        else if (conversion instanceof BTabularThermistorConversion)
        {
          newConversion = BNrioTabularThermistorConversion.make();
        }
        else if (conversion instanceof BThermistorType3Conversion)
        {
          // The type 3 thermistor uses the shared DEFAULT instance, while the other two
          // conversions are made fresh.
          newConversion = BNrioThermistorType3Conversion.DEFAULT;
        }
        
        BPollFrequency pollFrequency = ndioProxy.getPollFrequency();
        if (pointExt instanceof BNdioBooleanInputProxyExt)
        {
          nrioProxy = new BNrioBooleanInputProxyExt();
        }
        else if (pointExt instanceof BNdioBooleanOutputProxyExt)
        {
          nrioProxy = new BNrioRelayOutputProxyExt();
        }
        else if (pointExt instanceof BNdioCounterInputProxyExt)
        {
          BNdioCounterInputProxyExt ndioCounter = (BNdioCounterInputProxyExt) pointExt;
          // The output select is carried by ordinal, so the nrio enum must list its choices in the
          // same order.
          int outputSelect = ndioCounter.getOutputSelect().getOrdinal();
          double rate = ndioCounter.getRate();
          BTypeSpec rateCalcType = ndioCounter.getRateCalcType();
          float rateCalcScale = ndioCounter.getRateCalc().getScale();
          BNrioCounterInputProxyExt nrioCounter = new BNrioCounterInputProxyExt();
          // The rate calculation is matched by exact type spec and rebuilt as the nrio type of the
          // same kind, keeping its scale and, for window types, its interval. An unmatched type
          // leaves the nrio counter's default rate calculation.
          if (rateCalcType.equals(BTriggerRateType.TYPE.getTypeSpec()))
          {
            nrioCounter.setRateCalcType(com.tridium.nrio.types.BTriggerRateType.TYPE.getTypeSpec());
            com.tridium.nrio.types.BTriggerRateType newType = new com.tridium.nrio.types.BTriggerRateType();
            newType.setScale(rateCalcScale);
            nrioCounter.setRateCalc(newType);
          }
          else if (rateCalcType.equals(BFixedWindowRateType.TYPE.getTypeSpec()))
          {
            BRelTime interval = ((BFixedWindowRateType) ndioCounter.getRateCalc()).getInterval();
            nrioCounter.setRateCalcType(com.tridium.nrio.types.BFixedWindowRateType.TYPE.getTypeSpec());
            com.tridium.nrio.types.BFixedWindowRateType newType = new com.tridium.nrio.types.BFixedWindowRateType();
            newType.setInterval(interval);
            newType.setScale(rateCalcScale);
            nrioCounter.setRateCalc(newType);
          }
          else if (rateCalcType.equals(BSlidingWindowRateType.TYPE.getTypeSpec()))
          {
            BRelTime interval = (BRelTime) ndioCounter.getRateCalc().get("interval");
            interval = ((BFixedWindowRateType) ndioCounter.getRateCalc()).getInterval();
            // The sliding window also carries its window count.
            int windows = ((BSlidingWindowRateType) ndioCounter.getRateCalc()).getWindows();
            nrioCounter.setRateCalcType(com.tridium.nrio.types.BSlidingWindowRateType.TYPE.getTypeSpec());
            com.tridium.nrio.types.BSlidingWindowRateType newType = new com.tridium.nrio.types.BSlidingWindowRateType();
            newType.setInterval(interval);
            newType.setWindows(windows);
            newType.setScale(rateCalcScale);
            nrioCounter.setRateCalc(newType);
          }
          nrioCounter.setOutputSelect(BNrio16CounterSelectEnum.make(outputSelect));
          nrioCounter.setRate(rate);
          nrioProxy = nrioCounter;
        }
        else if (pointExt instanceof BNdioResistiveInputProxyExt)
        {
          nrioProxy = new BNrioResistiveInputProxyExt();
        }
        else if (pointExt instanceof BNdioVoltageInputProxyExt)
        {
          nrioProxy = new BNrioVoltageInputProxyExt();
        }
        else if (pointExt instanceof BNdioVoltageOutputProxyExt)
        {
          nrioProxy = new BNrioVoltageOutputProxyExt();
        }
        else
        {
          // Unrecognized proxy types are skipped, so the copied point keeps its ndio proxy
          // extension.
          continue;
        }

        nrioProxy.setInstance(address);
        nrioProxy.setEnabled(enabled);
        // A null or empty tuning policy name leaves the nrio proxy's default in place.
        if (tuningPolicy != null && !tuningPolicy.isEmpty())
        {
          nrioProxy.setTuningPolicyName(tuningPolicy);
        }
        if (deviceFacets != null)
        {
          nrioProxy.setDeviceFacets(deviceFacets);
        }
        // The conversion is set only when the ndio proxy had one; newConversion is then either the
        // mapped nrio conversion or the original.
        if (conversion != null)
        {
          nrioProxy.setConversion(newConversion);
        }
        if( pollFrequency != null)
        {
          nrioProxy.setPollFrequency(pollFrequency);
        }
        // This replaces the copied ndio proxy extension on the point with the new one.
        nrioPoint.setProxyExt((BAbstractProxyExt)nrioProxy);
      }
    }
    return nrioPoint;
  }

  /**
   * Replaces each occurrence of ndio, matched ignoring case, by shifting its d to r while keeping
   * each letter's case: 'd' (100) + 14 is 'r' (114) and 'D' (68) + 14 is 'R' (82). For example,
   * NdioNetwork becomes NrioNetwork. Each pass fixes the first remaining match, so the loop ends
   * once no ndio is left; displayName must not be null.
   */
  public static String ndioToNrioName(String displayName)
  {

    String newName = null;
    String tempName = displayName;
    int i = -1;
    do
    {

      i = tempName.toLowerCase().indexOf("ndio");
      if (i > -1)
      {
        i++;//index of the d; shifting it by 14 turns it into r
        tempName = tempName.substring(0, i) + (char)(tempName.charAt(i) + 14) + tempName.substring(i + 1);
      }
    }
    while (i > -1);
    newName = tempName;

    return newName;
  }

 
  ///////////////////////////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////////////////////////
   
  private class WorkerRunnable
    implements Runnable
  {
    /**
     * Runs convert on its own thread, one thread per Run press.
     */
    public void run() 
    {
      convert();
    }    
  }
  
  private class UpdateRunnable implements Runnable
  {
    /**
     * Rewrites the results pane once a second with Processing followed by a dot count cycling 0,
     * 1, 2, 3, 0, until end is called.
     */
    public void run() 
    {
      String base = "Processing";
      int numDots = 0;
      while (!done)
      {
        String stringToPrint = base;
        for (int i = 0 ; i < numDots; i++)
        {
          stringToPrint = stringToPrint + " .";
        }
        resultsPane.setText(stringToPrint);
        try 
        { 
          Thread.sleep(1000); 
        }
        catch(InterruptedException e ) { }
        numDots = (numDots == 3) ? 0 : numDots + 1;
      }
    }
    
    public void end() { done = true; }
    /**
     * Volatile so that the flag set by end on the worker thread is seen by this loop.
     */
    private volatile boolean done = false;
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////
  
  private static final Lexicon lex = Lexicon.make(BNdioToNrioConverter.class);
  
  /**
   * Height and wrapping width of the results pane; every message is wrapped to resultsColumns.
   */
  private static final int resultsRows = 15;
  private static final int resultsColumns = 60;
  
  private BCnxConfigPane hostPane;
  private BCheckBox rename;
  private final BTextEditorPane resultsPane;
  
  
   /**
    * Set by process when it converts a network and reset at the start of each run; it picks the
    * closing message.
    */
   boolean foundNetwork = false;
   /**
    * Formats the timestamp that ends the session interest id.
    */
   private static final BFacets TIMESTAMP_FORMAT = 
    BFacets.make(new String[] {
      "timeFormat",   
      "showDate",  
      "showTime",  
      "showSeconds",  
      "showMilliseconds",
       },
       new BIDataValue[] {
         BString.make("YYYYMMDD_HHmmss"),  
         BBoolean.TRUE,  
         BBoolean.TRUE,
         BBoolean.TRUE,
         BBoolean.TRUE,
       }
    );
}
