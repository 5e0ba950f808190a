package com.tridium.platform.hx.util;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

/**
 * SimpleValidator checks the value entered in a field of an hx form and throws, with a
 * localizable message naming the field, when it is not valid.
 */
public interface SimpleValidator
{
  void checkValid(String fieldName, BSimple value, Context cx)
    throws Exception;
}
