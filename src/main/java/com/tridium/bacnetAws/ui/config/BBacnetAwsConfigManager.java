/*
 * Workbench configuration manager for a BACnet device that adds commands to create and delete
 * objects on it. The model offers every concrete BBacnetObject type except device objects as a new
 * type, sorted for the New dialog. The controller adds Create and Delete commands in their own row
 * of the action bar, and enables them from the device's supported services and the current
 * selection. doCreate and doDelete gather object identifiers, names and ords, encode them as
 * strings in a parameter object, and hand that to the device's createObject or deleteObject.
 */
package com.tridium.bacnetAws.ui.config;

import com.tridium.bacnet.ui.config.BBacnetConfigManager;
import com.tridium.bacnetAws.BBacnetAwsDevice;
import com.tridium.bacnetAws.datatypes.BCreateObjectParameters;
import com.tridium.bacnetAws.datatypes.BObjectParameters;
import com.tridium.driver.util.StringUtil;
import com.tridium.sys.registry.NTypeInfo;

import java.util.Comparator;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetObject;
import javax.baja.bacnet.config.BBacnetDeviceObject;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BBacnetAwsConfigManager extends BBacnetConfigManager
{
  /*-
  class BBacnetAwsConfigManager
  {
    properties
    {
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.bacnetAws.ui.config.BBacnetAwsConfigManager(4197998034)1.0$ @*/

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAwsConfigManager.class);
  
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// MgrModel
////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()
  {
    return new AwsModel(this);
  }

  public class AwsModel
    extends BBacnetConfigManager.Model
  {
    public AwsModel(BBacnetAwsConfigManager mgr)
    {
      super(mgr);
    }

    public MgrTypeInfo[] getNewTypes()
    {
      Array  list = new Array(TypeInfo.class);
      // Asks the registry for all concrete subtypes of BBacnetObject, then drops device objects,
      // since they cannot be created or deleted from this view.
      TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BBacnetObject.TYPE.getTypeInfo());
      for (int i = 0; i < types.length; i++)
      {
        if (!types[i].is(BBacnetDeviceObject.TYPE))
          list.add(types[i]);
      }

      // Orders the types so that the base BBacnetObject type sorts after all others. The rest sort
      // by object type ordinal; for example, ordinals 2 and 5 give -3, so the first comes first.
      list = list.sort(new Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          if ( (o1 == null) || (o2 == null) )
          {
            throw new NullPointerException();
          }

          if ( (o1 instanceof NTypeInfo) && (o2 instanceof NTypeInfo) )
          {
            NTypeInfo n1 = (NTypeInfo)o1;
            NTypeInfo n2 = (NTypeInfo)o2;
            // A fresh instance of each type is needed to read its object type, which is not
            // available from the TypeInfo alone.
            BBacnetObject b1 = (BBacnetObject)n1.getInstance();
            BBacnetObject b2 = (BBacnetObject)n2.getInstance();

            if (b1.getType() == BBacnetObject.TYPE)
            {
              if (b2.getType() == BBacnetObject.TYPE)
                return 0;
              else
                return 100;
            }
            else if (b2.getType() == BBacnetObject.TYPE)
            {
              return -100;
            }
            else
            {
              return b1.getObjectType().getOrdinal() - b2.getObjectType().getOrdinal();
            }
          }

          // Only registry NTypeInfo entries can be compared, so any other element makes the sort
          // fail.
          throw new ClassCastException("Cannot compare " + o1.getClass() + " and " +
            o2.getClass());
        }
      });

      // The cast works because the Array was built with TypeInfo.class as its element type.
      return MgrTypeInfo.makeArray(
        (TypeInfo[])list.trim());
    }
  }

////////////////////////////////////////////////////////////////
// BMgrController
////////////////////////////////////////////////////////////////

  protected MgrController makeController()
  {
    return new AwsController(this);
  }

  public class AwsController
    extends BBacnetConfigManager.Controller
  {
    public AwsController(BBacnetAwsConfigManager manager)
    {
      super(manager);

        // Add our custom manager commands
       this.create   = new Create(manager);
       this.delete   = new Delete(manager);

      // Enable the Create and Delete commands
      this.create.setFlags(7);
      this.delete.setFlags(7);
    }

    protected IMgrCommand[] makeCommands()
    {
      // The two commands are appended after the base commands, so the base order is kept.
      return append(super.makeCommands(), new IMgrCommand[] {create,delete});
    }

   /**
    * Use custom method to organize buttons
    */
    public BWidget makeActionBar()
    {
      // The base commands form the top row, and Create and Delete sit in a bordered row below them
      // rather than in the same strip.
      IMgrCommand[] baseCmds = super.makeCommands();
      IMgrCommand[] newCmds = new IMgrCommand[] { create, delete, };
      BEdgePane pane = new BEdgePane();
      pane.setTop( makeActionPane(baseCmds));
      pane.setCenter( new BBorderPane( makeActionPane(newCmds)));
      return pane;
    }

    public void updateCommands()
    {
      super.updateCommands();
      BBacnetDevice dev = BBacnetAwsConfigManager.this.getDevice();
      // These calls come after the base update, so they set the final state here. Create needs
      // only device support. Delete also needs at least one selected row.
      create.setEnabled(dev.isServiceSupported("createObject"));
      delete.setEnabled(dev.isServiceSupported("deleteObject") && getSelectedRows().length > 0);
    }
    class Create
      extends MgrController.MgrCommand
    {
      Create(BWidget owner)
      {
        super(owner, lex, "configCommand.create");
      }

      public CommandArtifact doInvoke() throws Exception
      {
        return doCreate();
      }
    }

    class Delete
      extends MgrController.MgrCommand
    {
      Delete(BWidget owner)
      {
        super(owner, lex, "configCommand.delete");
      }

      public CommandArtifact doInvoke() throws Exception
      {
        return doDelete();
      }
    }

    public final MgrController.MgrCommand create, delete;

  }


////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////


  CommandArtifact doCreate() throws Exception
  {
    // A null edit, an edit with no rows, or a declined prompt each abort without contacting the
    // device.
    MgrEdit edit = getController().promptForNew(null);
    if (edit == null)
      return null;
    MgrEditRow[] rows = edit.getRows();
    if (rows.length == 0)
      return null;
    edit.checkTargetNames();
    if (!edit.prompt())
      return null;

    // Store the names and object identifiers for later reference
    String[] names = new String[rows.length];
    BBacnetObjectIdentifier[] oids = new BBacnetObjectIdentifier[rows.length];
    // A row whose identifier cell is not a BBacnetObjectIdentifier leaves null at its index in
    // both arrays, so names and ids stay aligned by row.
    for (int i=0; i< rows.length; i++)
    {
      Object cell = rows[i].getCell(OBJECT_IDENT_COLUMN);
      if (cell != null && cell instanceof BBacnetObjectIdentifier)
      {
        names[i] = rows[i].getName();
        BBacnetObjectIdentifier oid = (BBacnetObjectIdentifier)cell;
        oids[i] = oid;
      }
    }
    BComponent parent = edit.getAddContainer();

    // The container picked in the edit dialog travels with the request as a session ord.
    BOrd parentOrd = (BOrd)parent.getOrdInSession();

    // Build the create request for the device
    BCreateObjectParameters params = new BCreateObjectParameters();

    params.setParentOrd(parentOrd);
    // The arrays are sent as strings rather than live objects; the cast is allowed because the
    // array's elements are BSimple values.
    params.setObjectIds(StringUtil.toString((BSimple[])oids));
    params.setNames(StringUtil.toString(names));
    getAwsDevice().createObject(params);

    return null;
  }

  CommandArtifact doDelete() throws Exception
  {
    // Each selected component is cast to BBacnetObject, so a selection holding any other component
    // type throws before any request is sent.
    BComponent[] ca = getController().getSelectedComponents();
    BOrd[] ords = new BOrd[ca.length];
    BBacnetObjectIdentifier[] oids = new BBacnetObjectIdentifier[ca.length];
    for (int i = 0; i < ca.length; i++)
    {
      oids[i] = ((BBacnetObject)ca[i]).getObjectId();
      // Unlike create, which uses the session ord, delete identifies each object by its ord in
      // space, kept at the same index as its identifier.
      ords[i] = ((BOrd)ca[i].getOrdInSpace());
    }

    BObjectParameters params = new BObjectParameters();

    params.setOrds(StringUtil.toString((BSimple[])ords));
    params.setObjectIds(StringUtil.toString((BSimple[])oids));
    getAwsDevice().deleteObject(params);

    return null;
  }

  /**
   * Valid only when the managed device is a BBacnetAwsDevice; any other device type throws
   * ClassCastException here.
   */
  BBacnetAwsDevice getAwsDevice() { return (BBacnetAwsDevice)getDevice(); }
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final UiLexicon lex = UiLexicon.makeUiLexicon(BBacnetAwsConfigManager.class);
  /**
   * Column index of the edit row cell that holds the new object's identifier.
   */
  private static final int OBJECT_IDENT_COLUMN = 2;
}
