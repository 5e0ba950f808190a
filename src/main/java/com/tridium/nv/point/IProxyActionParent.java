package com.tridium.nv.point;

import javax.baja.sys.BString;
import javax.baja.sys.BValue;

/**
 * Proxy objects that contain actions require
 * a common interface so utility classes can be built.
 */
public interface IProxyActionParent
{
  String getPointId();

  /**
   * The action passed is the one being invoked; exceptions propagate to BVirtualAction.invoke
   * callers.
   */
  BValue invokeAction(BVirtualAction action, BValue arg) throws Exception;

  BValue getProxyActionDefault(BString actionName);
}
