/*
 * Browser field editor for a boolean filter. write wraps the filter's value in a BBoolean ord
 * target and renders the standard boolean editor under the "value" scope, read-only when the op
 * cannot write. save leaves read-only filters untouched. Otherwise it reads the posted value
 * through the same scope and sets it on the filter.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BBooleanFilter;
import com.tridium.hx.fieldeditors.BHxBooleanFE;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxBooleanFilterFE
   extends BHxFilterFE
{
   public static final BHxBooleanFilterFE INSTANCE = new BHxBooleanFilterFE();
   
   public Type getType() { return TYPE; }

   public static final Type TYPE = Sys.loadType(BHxBooleanFilterFE.class);
   
   protected BHxBooleanFilterFE()
   {
      
   }

   @Override
   public void write(HxOp op)
      throws Exception
   {
      BBooleanFilter filter = (BBooleanFilter) op.get();

      BValue value = BBoolean.make(filter.getValue());
      OrdTarget target = new OrdTarget(op, value);
      HxOp fieldOp = op.make("value", target);

      if (!op.canWrite())
      {
         fieldOp.setReadonly(true);
      }
      
      BHxBooleanFE.INSTANCE.write(fieldOp);
   }

   @Override
   public BObject save(HxOp op)
      throws Exception
   {
      if (!op.canWrite())
      {
         return op.get();
      }
      
      BBooleanFilter filter = (BBooleanFilter) op.get();
      BValue value = BBoolean.make(filter.getValue());
      OrdTarget target = new OrdTarget(op, value);
      BBoolean newValue = (BBoolean) BHxBooleanFE.INSTANCE.save(op.make("value", target));
      
      // The filter is set only when the posted boolean differs from its current value.
      if (!value.equals(newValue))
      {
         filter.setValue(newValue.getBoolean());
      }
      
      return filter;
   }
}
