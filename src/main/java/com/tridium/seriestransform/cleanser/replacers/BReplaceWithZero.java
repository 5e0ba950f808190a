package com.tridium.seriestransform.cleanser.replacers;

import com.tridium.seriestransform.cleanser.interfaces.BIDetector;
import com.tridium.seriestransform.cleanser.interfaces.BIValueReplacer;

import javax.baja.collection.BITable;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A replacer that puts zero, of the bad value's number type, in place of a bad value.
 */
@NiagaraType
public class BReplaceWithZero
  extends BObject
  implements BIValueReplacer
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReplaceWithZero.class);

  @Override
  public BValue supplyReplacement(final BValue badValue)
  {
    if (badValue instanceof BFloat) return BFloat.make(0f);
    if (badValue instanceof BInteger) return BInteger.make(0);
    if (badValue instanceof BLong) return BLong.make(0L);
    return BDouble.make(0d);
  }

  @Override
  public void examineEntry(final BValue value)
  {
    // zero does not depend on the other samples
  }

  @Override
  public void initialize(final BITable<? extends BComplex> table, final BIDetector detector)
  {
    // nothing to prepare
  }
}
