/*
 * Device table model for oBIX clients. It shows BObixClient and BObixClientFolder components, lets
 * users insert BObixClient or BR2ObixClient clients, and defines the columns, including one that
 * lists each device's extensions.
 */
package com.tridium.obix.driver.ui;

import com.tridium.obix.driver.BR2ObixClient;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixClientFolder;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixClientModel
  extends DeviceModel
{
  public ObixClientModel(BObixClientManager manager)
  {
    super(manager);
  }
  
  public Type[] getIncludeTypes() 
  { 
    // Only components of these two types appear in the table, so folder components are listed next
    // to the clients.
    return new Type[] 
    { 
    	BObixClient.TYPE,
    	BObixClientFolder.TYPE
    }; 
  }

  /**
   * Return the types available for Insert operations.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[] { MgrTypeInfo.make(BObixClient.TYPE), MgrTypeInfo.make(BR2ObixClient.TYPE) };
  }
  
  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[] 
    { 
    	new MgrColumn.Name(),
			new MgrColumn.Path(2),
			new MgrColumn.Prop(BObixClient.lobby, 1),
			new MgrColumn.Prop(BObixClient.authUser, 3),
			new MgrColumn.Prop(BObixClient.authPass, 3),
			new MgrColumn.Prop(BDevice.enabled, 1),
			new MgrColumn.Type(2),
			// Used to display the extension types added to this device.
			new DeviceExtsColumn(new BObixClient(), true),
			new MgrColumn.Prop(BObixClient.state),
			new MgrColumn.Prop(BDevice.faultCause)
   	};	
  }

}
