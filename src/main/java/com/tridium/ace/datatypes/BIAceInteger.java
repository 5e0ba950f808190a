package com.tridium.ace.datatypes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface to indicate that a type stores
 * an integer value which is supported by ACE.
 */
@NiagaraType
public interface BIAceInteger
  extends BInterface
{ 
  /**
   * Builds a new instance of the implementing type from a raw ACE int.
   */
  public BIAceInteger make(int value);
  /**
   * Gives the raw int as sent to or received from ACE.
   */
  public int getValue();
  public BValue asValue();
  
  public static final Type TYPE = Sys.loadType(BIAceInteger.class);
}
