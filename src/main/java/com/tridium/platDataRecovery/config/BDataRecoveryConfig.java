package com.tridium.platDataRecovery.config;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BDataRecoveryConfig
 *
 */
public class BDataRecoveryConfig
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code dataRecoverySize} property.
   * dataRecoverySize
   *
   * @see #getDataRecoverySize
   * @see #setDataRecoverySize
   */
  public static final Property dataRecoverySize = newProperty(3, 200*1024, BFacets.make(new String[] {"units", "min", "max"}, new BIDataValue[] {BUnit.make("byte", "B", BDimension.NULL, 1.0), BInteger.make(0), BInteger.MAX}));

  /**
   * Get the {@code dataRecoverySize} property.
   * dataRecoverySize
   *
   * @see #dataRecoverySize
   */
  public int getDataRecoverySize() {
    return getInt(dataRecoverySize);
  }

  /**
   * Set the {@code dataRecoverySize} property.
   * dataRecoverySize
   *
   * @see #dataRecoverySize
   */
  public void setDataRecoverySize(int v) {
    setInt(dataRecoverySize, v, null);
  }

  /**
   * Slot for the {@code numberBlocks} property.
   * numberBlocks
   *
   * @see #getNumberBlocks
   * @see #setNumberBlocks
   */
  public static final Property numberBlocks = newProperty(3, 3, BFacets.make(new String[] {"min", "max"}, new BIDataValue[] {BInteger.make(2), BInteger.make(8)}));

  /**
   * Get the {@code numberBlocks} property.
   * numberBlocks
   *
   * @see #numberBlocks
   */
  public int getNumberBlocks() {
    return getInt(numberBlocks);
  }

  /**
   * Set the {@code numberBlocks} property.
   * numberBlocks
   *
   * @see #numberBlocks
   */
  public void setNumberBlocks(int v) {
    setInt(numberBlocks, v, null);
  }

  /**
   * Slot for the {@code ActiveDirectory} property.
   * This property defines a directory where recovery data is stored.
   *
   * @see #getActiveDirectory
   * @see #setActiveDirectory
   */
  public static final Property activeDirectory = newProperty(3, "", null);

  /**
   * Get the {@code ActiveDirectory} property.
   * This property defines a directory where recovery data is stored.
   *
   * @see #activeDirectory
   */
  public String getActiveDirectory() {
    return getString(activeDirectory);
  }

  /**
   * Set the {@code ActiveDirectory} property.
   * This property defines a directory where recovery data is stored.
   *
   * @see #activeDirectory
   */
  public void setActiveDirectory(String v) {
    setString(activeDirectory, v, null);
  }

  /**
   * Slot for the {@code PersistentDirectory} property.
   * This property defines the directory where recovery data is persisted.
   *
   * @see #getPersistentDirectory
   * @see #setPersistentDirectory
   */
  public static final Property persistentDirectory = newProperty(3, "", null);

  /**
   * Get the {@code PersistentDirectory} property.
   * This property defines the directory where recovery data is persisted.
   *
   * @see #persistentDirectory
   */
  public String getPersistentDirectory() {
    return getString(persistentDirectory);
  }

  /**
   * Set the {@code PersistentDirectory} property.
   * This property defines the directory where recovery data is persisted.
   *
   * @see #persistentDirectory
   */
  public void setPersistentDirectory(String v) {
    setString(persistentDirectory, v, null);
  }

  /**
   * Slot for the {@code activeFullPolicy} property.
   * activeFullPolicy
   *
   * @see #getActiveFullPolicy
   * @see #setActiveFullPolicy
   */
  public static final Property activeFullPolicy = newProperty(3, BDataRecoveryFullPolicy.flush, null);

  /**
   * Get the {@code activeFullPolicy} property.
   * activeFullPolicy
   *
   * @see #activeFullPolicy
   */
  public BDataRecoveryFullPolicy getActiveFullPolicy() {
    return (BDataRecoveryFullPolicy)get(activeFullPolicy);
  }
  
  /**
   * Set the {@code activeFullPolicy} property.
   * activeFullPolicy
   *
   * @see #activeFullPolicy
   */
  public void setActiveFullPolicy(BDataRecoveryFullPolicy v) {
    set(activeFullPolicy, v, null);
  }
  
  /**
   * Slot for the {@code persistentStorageCapacity} property.
   * persistentStorageCapacity
   *
   * @see #getPersistentStorageCapacity
   * @see #setPersistentStorageCapacity
   */
  public static final Property persistentStorageCapacity = newProperty(3, BDataRecoveryPersistenceCapacity.makeUnlimited(), null);

  /**
   * Get the {@code persistentStorageCapacity} property.
   * persistentStorageCapacity
   *
   * @see #persistentStorageCapacity
   */
  public BDataRecoveryPersistenceCapacity getPersistentStorageCapacity() {
    return (BDataRecoveryPersistenceCapacity)get(persistentStorageCapacity);
  }

  /**
   * Set the {@code persistentStorageCapacity} property.
   * persistentStorageCapacity
   *
   * @see #persistentStorageCapacity
   */
  public void setPersistentStorageCapacity(BDataRecoveryPersistenceCapacity v) {
    set(persistentStorageCapacity, v, null);
  }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code configurationChanged} topic.
   */
  public static final Topic configurationChanged = newTopic(0, null);

  /**
   * Fire an event for the {@code configurationChanged} topic.
   *
   * @see #configurationChanged
   */
  public void fireConfigurationChanged(BDataRecoveryConfig event) 
  {
      fire(configurationChanged, event, null);
  }

  /**
   * Slot for the {@code newValue} topic.
   */
  public static final Topic newValue = newTopic(0, null);

  /**
   * Fire an event for the {@code newValue} topic.
   *
   * @see #newValue
   */
  public void fireNewValue(BValue event) 
  {
      fire(newValue, event, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { 
      return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BDataRecoveryConfig.class);

  ////////////////////////////////////////////////////////////////
  //Useful Methods
  ////////////////////////////////////////////////////////////////
  public final int getCriticalDataBlockSize()
  {
		int blockSize = 0;

	  // Default total is 200*1024 = 204800 bytes, with a minimum of 0.
	  int totalSize = getDataRecoverySize();
	  // The facets hold this between 2 and 8, so the division below never divides by zero.
	  int numberOfBlocks = getNumberBlocks();

	  //split the total size evenly across the blocks, dropping any remainder
	  blockSize = (int)Math.floor((double)totalSize / (double)numberOfBlocks);

	  // Example: 204800 bytes over the default 3 blocks gives 68266 bytes per block; the remaining
	  // 2 bytes are unused.
	  return blockSize;
  }

  
  ////////////////////////////////////////////////////////////////
  // Callbacks
  ////////////////////////////////////////////////////////////////


  @Override
  public void changed(Property p, Context c)
  {
    // Manage changes as they happen, but ignore
    // stuff during decoding or
    // if we are not running

    super.changed(p, c);

    // Values loaded while the component is decoded are not reported as changes.
    if ((c == Context.decoding)) return;
    if (!isRunning()) return;
    
    // The whole component is passed as the event, so listeners read every current setting rather
    // than only the changed property.
    this.fireConfigurationChanged(this);

  }

}
