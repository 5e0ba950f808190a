/*
 * Combines the primary controller's own status with a secondary controller's status so that
 * callers can address up to 16 inputs through one object. Instances 1 to 8 are served by the
 * inherited code. Higher instances are forwarded to the secondary status with 8 subtracted.
 * Clearing totals clears both boards. The secondary status is either injected or found on the
 * parent module.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.BNrio34Module;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Primary NRIO34 status holds the inputs of the primary
 * controller and passes instances above 8 on to the status
 * of the secondary NRIO34 controller.
 */

@NiagaraType
public class BNrio34PriStatus
	extends BNrio34SecStatus
    implements BINrioIoStatus
{
	
	/**
	 * Cached secondary status, set by setSecIoStatus or filled in on the first getSecIoStatus
	 * call.
	 */
	private BNrio34SecStatus secIoStatus;
	
public void setSecIoStatus( BNrio34SecStatus ioStatus)
{
	secIoStatus = ioStatus;
}


public BNrio34SecStatus getSecIoStatus()
{
    // The lookup succeeds only when the parent is a BNrio34Module; otherwise the field stays null
    // and the lookup is retried on the next call.
    if( secIoStatus == null)
    {
        BComplex parent = (BComplex)getParent();
        if( parent instanceof BNrio34Module)        
        {
            BNrio34Module device = (BNrio34Module)parent;
            
            secIoStatus = (BNrio34SecStatus)device.getIo34Sec().getIoStatus();
        }
    }   

    return( secIoStatus);
}

	
    ////////////////////////////////
    // Override Methods from BNrio34 SecStatus
    ////////////////////////////////    
   
    public void doClearTotals()
    {
        // clear our totals first
        super.doClearTotals();
        
        // clear secondary board's count values
        getSecIoStatus().doClearTotals();
    }
	
	/**
	 * Eight local inputs plus eight forwarded to the secondary.
	 */
	public int getMaxUiInstance()
	{
	    return( 16);
	}
	
    public boolean getDi(int instance)
    {
        // For example, instance 11 reads the secondary's input 3; instance 8 and below, including
        // zero or negatives, stay local.
        if (instance > 8)
        {
            return( getSecIoStatus().getDi( instance-8));
        }
        else
        {  
            return( super.getDi( instance));
        }     
    }    

    public int getAi(int instance)
    {
        if (instance > 8)
        {
            return( getSecIoStatus().getAi( instance-8));
        }
        else
        {  
            return( super.getAi( instance));
        }   
    }

    public long getTotalCounts(int instance)
    {    
        if (instance > 8)
        {
            return( getSecIoStatus().getTotalCounts( instance-8));
        }
        else
        {  
            return( super.getTotalCounts( instance));
        }     
    }
    
    public long getDiCounts(int instance)
    {    
        if (instance > 8)
        {
            return( getSecIoStatus().getDiCounts( instance-8));
        }
        else
        {  
            return( super.getDiCounts( instance));
        }     
    }
    
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNrio34PriStatus.class);

}
