package com.tridium.nd.virtual;

import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nv.BNiagaraVirtualGateway;

import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualDeviceExt is the Niagara Virtual gateway of a Niagara device
 * and notifies registered listeners of device status changes.
 */
public final class BNiagaraVirtualDeviceExt extends BNiagaraVirtualGateway
	implements BINiagaraDeviceExt
{
	/**
	 * Listener access is always synchronized on the listener array.
	 */
	public final static Type TYPE = Sys.loadType(BNiagaraVirtualDeviceExt.class);
	
	/** {@inheritDoc} */
	public Type getType() { return TYPE; }
	
	/////////////////////////////////////////////////////////////////
	// Status methods
	/////////////////////////////////////////////////////////////////
	
	public void stopped() throws Exception
	{
		synchronized (deviceStatusListeners)
		{
			// Stopping drops every listener, so listeners have to register again after a restart.
			deviceStatusListeners.clear();
		}
	}
	
	public void clientOpened() { }
	
	public void clientClosed()
	{
		// The gateway handles the close itself before any listener is told.
		BNiagaraVirtualDeviceExt.this.doClientClosed();
		
		//notify all listeners as well
		synchronized (deviceStatusListeners)
		{
			Iterator<IDeviceStatusListener> it = deviceStatusListeners.iterator();
			// Listeners are called while holding the lock, so a listener that adds or removes
			// listeners from another thread will block.
			while (it.hasNext())
				it.next().clientClosed();
		}
	}
	
	public void serverOpened() { }
	
	public void serverClosed() { }
	
	/**
	 * Handles a device status change and notifies all registered listeners.
	 */
	public void deviceStatusChanged()
	{
		// The gateway's own handling runs before listeners are notified.
		BNiagaraVirtualDeviceExt.this.doDeviceStatusChanged();
		
		//notify all listeners as well
		synchronized (deviceStatusListeners)
		{
			Iterator<IDeviceStatusListener> it = deviceStatusListeners.iterator();
			while (it.hasNext())
				it.next().deviceStatusChanged();
		}
	}
	
	/**
	 * An interface that classes may implement to listen for device status changes.
	 */
	public static interface IDeviceStatusListener
	{
		/**
		 * Indicate that the device status has been changed.
		 */
		public void deviceStatusChanged();
		
		/**
		 * Indicate that the client side has been closed.
		 */
		public void clientClosed();
	}
	
	/**
	 * Registers a listener for device status changes.
	 * 
	 * @param listener
	 *            the listener to be notified when the status of the device has changed
	 */
	public final void addDeviceStatusListener(IDeviceStatusListener listener)
	{
		synchronized (deviceStatusListeners)
		{
			// Nothing prevents the same listener from being added twice, which would then notify
			// it twice.
			deviceStatusListeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener for device status changes.
	 * 
	 * @param l
	 *            the listener that is no longer interested in changes to the status of this device
	 */
	public final void removeDeviceStatusListener(IDeviceStatusListener l)
	{
		synchronized (deviceStatusListeners)
		{
			deviceStatusListeners.remove(l);
		}
	}
	
	private Array<IDeviceStatusListener> deviceStatusListeners = new Array<IDeviceStatusListener>(
			IDeviceStatusListener.class);
}
