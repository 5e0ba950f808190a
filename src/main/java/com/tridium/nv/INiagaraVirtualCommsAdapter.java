package com.tridium.nv;

import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.IProxyActionParent;

import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;

/**
 * Adapter that can be implemented by subclasses of {@link BNiagaraVirtualGateway}
 * to provide linkage with network (MiddleWare) or local (mail, schedule, analytic)
 * components for the core transport implementation.
 *
 * All methods are blocking in nature. Implementations should block until the
 * operation is completed. If an operation cannot be completed then an exception
 * should be raised.
 */
public interface INiagaraVirtualCommsAdapter {

  /**
   * Load all the remote slot data for the current node of the station.
   *
   * @param target the station {@code BOrd} that is being loaded
   * @param stationName the name of the station (can be computed from target but provided for convenience)
   * @return array containing loaded slot data
   */
  public BNiagaraVirtualGateway.FullSlotInfo[] loadSlots(BOrd target, String stationName) throws Exception;

  /**
   * Load partial information for the slots listed in "slotOrds" on the
   * current node.
   *
   * @param target the station {@code BOrd} that is being loaded
   * @param slotOrds the slots to load
   * @param stationName the name of the station (can be computed from target but provided for convenience)
   * @return array containing loaded slot data
   */
  public BNiagaraVirtualGateway.PartialSlotInfo[] loadPartial(BOrd target, BOrd[] slotOrds, String stationName) throws Exception;

  /**
   * Write the given slot.
   *
   * @param target the {@code BOrd} of the slot being written
   * @param slotName the name of the slot being written
   * @param value the value to be written
   * @param stationName the name of the station (can be computed from target but provided for convenience)
   */
  public void write(BOrd target, String slotName, BValue value, String stationName) throws Exception;

  /**
   * Get the default value for the given action. Returns null if no default is
   * available.
   *
   * @param parent the parent component of the action slot
   * @param va the action being retrieved
   * @param stationName the name of the station (can be computed from target but provided for convenience)
   * @return the default value
   */
  public BValue getActionDefault(IProxyActionParent parent, BVirtualAction va, String stationName) throws Exception;

  /**
   * Return an array of the actions that were added to the proxy (not
   * frozenActions or failures).
   *
   * @param parent the parent component of the action slot
   * @param stationName the name of the station (can be computed from target but provided for convenience)
   * @return the loaded actions
   */
  public BVirtualAction[] loadActions(IProxyActionParent parent, String stationName) throws Exception;

  /**
   * Invoke the given "action" with the given "argument" against the target.
   *
   * @param parent the parent component of the action slot that is being invoked
   * @param action the action being invoked
   * @param argument the argument value to the action
   * @param stationName the name of the station (can be computed from target but provided for convenience)
   * @return the result of the action
   */
  public BValue invokeAction(IProxyActionParent parent, BVirtualAction action, BValue argument, String stationName) throws Exception;

  /**
   * Callback to convert a list of handles to a map of slotPaths.
   *
   * @param handles the handles to convert
   * @param stationName the name of the station (to be combined with handle to
           create the original SlotPath)
   */
  public Map<String, SlotPath> handleToPath(List<String> handles, String stationName);

  /**
   * Callback to lookup an object using a BQL query.
   *
   * @param baseOrd the base {@code BOrd} on which the BQL query running
   * @param bqlQuery the query to run against the {@code BOrd}
   */
  public BObject resolveBqlQuery(BOrd baseOrd, String bqlQuery) throws Exception;

  ////////////////////////////////////////////////////////////////
  // Trace
  ////////////////////////////////////////////////////////////////

  /**
   * Return true to enable verbose trace logging.
   */
  public boolean isTraceOn();

  /**
   * Log a trace message.
   *
   * @param msg the message to be traced
   */
  public void trace(String msg);

  /**
   * Log information message.
   *
   * @param msg the message to be logged
   */
  public void message(String msg);

  /**
   * Log error message.
   *
   * @param msg the message associated with the exception
   * @param ex the exception to be logged
   */
  public void error(String msg, Exception ex);

}
