package com.tridium.bacnet.ui.history;

import javax.baja.collection.Column;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * Column over BMultiRecord rows that reads a property from one source record chosen by histNdx, or
 * the base record when histNdx is negative.
 */
public class MultiColumn implements Column
{
   public MultiColumn(Property prop, String displayName, BFacets facets, int histNdx)
   {
      this.prop = prop;
      this.facets = facets;
      this.histNdx = histNdx;
      this.displayName = displayName;
   }

   /**
    * Get name of this column.  This name must
    * be unique across all columns in this column list.
    */
   @Override
   public String getName()
   {
     return getDisplayName(null);
   }

   /**
    * Get the display name for the column
    */
   public final String getDisplayName(Context cx)
   {
     if (displayName != null) return displayName;
     return getDefaultDisplayName(cx);
   }

   public Property getProperty(){ return prop; }

   /**
    * parent is never assigned in this class, so this falls back to the property's own display
    * name.
    */
   public String getDefaultDisplayName(Context cx)
   {
     if (parent == null) return prop.getDefaultDisplayName(cx);
     
     return parent.getDisplayName(prop, cx);
   }

   /**
    * Get the type of the column.  Typically
    * this returns the runtime type of the cells
    * in the column.  If the column values are
    * heterogeneously typed, then return the
    * base class of those values.
    */
   public Type getType()
   {
     return prop.getType();
   }

   /**
    * Get the default flags associated with this entity.
    */
   public int getFlags()
   {
     return prop.getDefaultFlags();
   }

   public BFacets getFacets()
   {  
     if (facets != null) return facets;
 
     return prop.getFacets();
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as a {@link BObject}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public BObject get(BObject target)
   {
     BComplex c = getTarget(target);
     if (c == null) return BString.DEFAULT;

     return c.get(prop);
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as a {@code String}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public String getString(BObject target)
   {  
     BComplex c = getTarget(target);
     if (c == null) return "";

     return c.getString(prop);
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as a {@code double}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public double getDouble(BObject target)
   {
     BComplex c = getTarget(target);
     if (c == null) return Double.NaN;

     return c.getDouble(prop);
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as a {@code float}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public float getFloat(BObject target)
   {   
     BComplex c = getTarget(target);
     if (c == null) return Float.NaN;

     return c.getFloat(prop);
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as a {@code boolean}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public boolean getBoolean(BObject target)
   {  
     BComplex c = getTarget(target);
     if (c == null) return false;

     return c.getBoolean(prop);
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as an {@code int}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public int getInt(BObject target)
   {
   
     BComplex c = getTarget(target);
     if (c == null) return 0;

     return c.getInt(prop);
   }

   /**
    * Get the value the object's slot represented by this
    * object returns as a {@code long}.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public long getLong(BObject target)
   {  
     BComplex c = getTarget(target);
     if (c == null) return 0;

     return c.getLong(prop);
   }

   /**
    * Get the flags for the object's slot represented by this
    * object.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public int getFlags(BObject target)
   {
   
     BComplex c = getTarget(target);
     if (c == null) return 0;

     return c.getFlags(prop);
   }

   /**
    * Get the facets for the slot.
    *
    * @param target The BMultiRecord from which to get the property.
    */
   public BFacets getFacets(BObject target)
   {
     BComplex c = getTarget(target);
     if (c == null) return null;

     return c.getSlotFacets(prop);
   }  
 
   /**
    * The row object must be a BMultiRecord; any other type throws ClassCastException.
    */
   private BComplex getTarget(BObject target)
   { 
     return ( ((BMultiRecord)target).getRecord(histNdx) );
   }
  
   private BComplex parent;
   private Property prop;
   private BFacets facets;
   private String displayName;
  
   int histNdx = -1;
}
