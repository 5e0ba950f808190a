package com.tridium.aapup.datatypes;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A plain holder for the parameters of one region upload. This class attaches no behaviour of its
 * own to these values.
 */
public class BUploadRegionParams
      extends BComponent {

   ////////////////////////////////////////////////////////////////
   // RegionNumber
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>RegionNumber</code> property.
    *
    * @see BUploadRegionParams#getRegionNumber
    * @see BUploadRegionParams#setRegionNumber
    */
   public static final Property regionNumber =
         newProperty(1, 0, null);

   /**
    * Get the <code>RegionNumber</code> property.
    *
    * @see BUploadRegionParams#regionNumber
    */
   public int getRegionNumber() {
      return getInt(regionNumber);
   }

   /**
    * Set the <code>RegionNumber</code> property.
    *
    * @see BUploadRegionParams#regionNumber
    */
   public void setRegionNumber(int v) {
      setInt(regionNumber, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // RegionName
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>RegionName</code> property.
    *
    * @see BUploadRegionParams#getRegionName
    * @see BUploadRegionParams#setRegionName
    */
   public static final Property regionName =
         newProperty(1, "", null);

   /**
    * Get the <code>RegionName</code> property.
    *
    * @see BUploadRegionParams#regionName
    */
   public String getRegionName() {
      return getString(regionName);
   }

   /**
    * Set the <code>RegionName</code> property.
    *
    * @see BUploadRegionParams#regionName
    */
   public void setRegionName(String v) {
      setString(regionName, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // RegionSize
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>RegionSize</code> property.
    *
    * @see BUploadRegionParams#getRegionSize
    * @see BUploadRegionParams#setRegionSize
    */
   public static final Property regionSize =
         newProperty(1, 0, null);

   /**
    * Get the <code>RegionSize</code> property.
    *
    * @see BUploadRegionParams#regionSize
    */
   public int getRegionSize() {
      return getInt(regionSize);
   }

   /**
    * Set the <code>RegionSize</code> property.
    *
    * @see BUploadRegionParams#regionSize
    */
   public void setRegionSize(int v) {
      setInt(regionSize, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // PostSessionId
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>PostSessionId</code> property.
    *
    * @see BUploadRegionParams#getPostSessionId
    * @see BUploadRegionParams#setPostSessionId
    */
   public static final Property postSessionId =
         newProperty(4, "", null);

   /**
    * Get the <code>PostSessionId</code> property.
    *
    * @see BUploadRegionParams#postSessionId
    */
   public String getPostSessionId() {
      return getString(postSessionId);
   }

   /**
    * Set the <code>PostSessionId</code> property.
    *
    * @see BUploadRegionParams#postSessionId
    */
   public void setPostSessionId(String v) {
      setString(postSessionId, v, null);
   }

   ////////////////////////////////////////////////////////////////
   // PostPath
   ////////////////////////////////////////////////////////////////

   /**
    * Slot for <code>PostPath</code> property.
    *
    * @see BUploadRegionParams#getPostPath
    * @see BUploadRegionParams#setPostPath
    */
   public static final Property postPath =
         newProperty(4, "", null);

   /**
    * Get the <code>PostPath</code> property.
    *
    * @see BUploadRegionParams#postPath
    */
   public String getPostPath() {
      return getString(postPath);
   }

   /**
    * Set the <code>PostPath</code> property.
    *
    * @see BUploadRegionParams#postPath
    */
   public void setPostPath(String v) {
      setString(postPath, v, null);
   }

   //////////////////////////////////////////////////////////////
   // Type
   //////////////////////////////////////////////////////////////

   @Override
   public Type getType() {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BUploadRegionParams.class);
}
