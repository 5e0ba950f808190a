package com.tridium.ace.component;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BConversionLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNullConverter;

@NiagaraType
/*
 This is a niagara Link which will ignore the value being propagated
 from the source to the target.
*/
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

public class BAceLink
  extends BConversionLink
{

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAceLink.class);


    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

 public BAceLink() {}

 public BAceLink(final BComponent source, final Slot sourceSlot, final Slot targetSlot) {
   super(source, sourceSlot, targetSlot, new BNullConverter());
 }

 /**
  * The boolean passed to the base constructor is always true for links built from an ord.
  */
 public BAceLink(final BOrd sourceOrd, final String sourceSlot, final String targetSlot) {
   super(sourceOrd, sourceSlot, targetSlot, true, new BNullConverter());
 }

 /**
  * Do nothing. This link type does not propagate the value but merely sets up the binding between
  * source and target.
  *
  * @param arg the source value, which is ignored.
  */
 public final void propagate(BValue arg) {

 }

 /**
  * Throws ClassCastException if the source is not a BAceComponent.
  */
 public BAceComponent getSourceAceComponent() {
   return ((BAceComponent) getSourceComponent());
 }

 public BAceComponent getTargetAceComponent() {
   return ((BAceComponent) getTargetComponent());
 }
}
