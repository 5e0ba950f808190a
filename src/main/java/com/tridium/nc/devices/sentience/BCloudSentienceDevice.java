package com.tridium.nc.devices.sentience;

import com.tridium.nc.BCloudDevice;
import com.tridium.nc.BCloudDeviceFolder;
import com.tridium.nc.BNiagaraCloudNetwork;
import com.tridium.nc.CloudConstantNames;
import com.tridium.nc.NumericConstant;
import com.tridium.nc.devices.CloudProtocolFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A cloud device that speaks the Sentience cloud protocol: its messages come from the Sentience
 * protocol factory, and each of the driver's constant names stands for the Sentience constant of
 * the same name.
 */
@NiagaraType
public class BCloudSentienceDevice
  extends BCloudDevice
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudSentienceDevice.class);

  public BCloudSentienceDevice()
  {
    factory.setDevice(this);
  }

  /**
   * Once the device has mapped its callbacks, the Sentience commands are mapped to them.
   */
  @Override
  public void started() throws Exception
  {
    super.started();
    resetFactory();
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BNiagaraCloudNetwork || parent instanceof BCloudDeviceFolder;
  }

  @Override
  public CloudProtocolFactory getFactory()
  {
    return factory;
  }

  @Override
  public String getConstant(String constantName)
  {
    return CONSTANTS.getProperty(constantName);
  }

  @Override
  public int getNumericConstant(String constantName)
  {
    return NUMERIC_CONSTANTS.get(constantName);
  }

  private final SentienceCloudProtocolFactory factory = new SentienceCloudProtocolFactory();

  private static final Properties CONSTANTS = new Properties();
  private static final Map<String, Integer> NUMERIC_CONSTANTS = new HashMap<>();

  // Each name of CloudConstantNames (its value) maps to the SentienceCloudConstants field of the
  // same field name; the names marked NumericConstant map to numbers.
  static
  {
    for (Field name : CloudConstantNames.class.getFields())
    {
      try
      {
        Field sentience = SentienceCloudConstants.class.getField(name.getName());
        if (name.isAnnotationPresent(NumericConstant.class))
        {
          NUMERIC_CONSTANTS.put((String) name.get(null), sentience.getInt(null));
        }
        else
        {
          CONSTANTS.setProperty((String) name.get(null), String.valueOf(sentience.get(null)));
        }
      }
      catch (NoSuchFieldException e)
      {
        // a name the protocol does not use
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }
}
