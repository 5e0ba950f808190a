package com.tridium.provisioningNiagara.component;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIDeferOwnership;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeConfig;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

/// The Set Property Job Step
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "target",
    type = "BOrd",
    defaultValue = "BOrd.make(\"station:|slot:/\")"
  ),
  @NiagaraProperty(
    name = "propertyName",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "propertyType",
    type = "BTypeSpec",
    defaultValue = "BTypeSpec.make(BString.TYPE)"
  ),
  @NiagaraProperty(
    name = "value",
    type = "BValue",
    defaultValue = "BString.DEFAULT",
    flags = 32
  ),
  @NiagaraProperty(
    name = "addIfMissing",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "multiTarget",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "targetValueList",
    type = "BVector",
    defaultValue = "new BVector()"
  )
})
public class BSetPropertyJobStep
  extends BDeviceJobStep
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /// Slot: target
  public BOrd getTarget() { return (BOrd)get(target); }

  /// Slot: target
  public void setTarget(BOrd v) { set(target, v, null); }

  /// Slot: target
  public static final Property target = newProperty(0, BOrd.make("station:|slot:/"), null);

  /// Slot: propertyName
  public String getPropertyName() { return getString(propertyName); }

  /// Slot: propertyName
  public void setPropertyName(String v) { setString(propertyName, v, null); }

  /// Slot: propertyName
  public static final Property propertyName = newProperty(0, "", null);

  /// Slot: propertyType
  public BTypeSpec getPropertyType() { return (BTypeSpec)get(propertyType); }

  /// Slot: propertyType
  public void setPropertyType(BTypeSpec v) { set(propertyType, v, null); }

  /// Slot: propertyType
  public static final Property propertyType = newProperty(0, BTypeSpec.make(BString.TYPE), null);

  /// Slot: value
  public BValue getValue() { return get(value); }

  /// Slot: value
  public void setValue(BValue v) { set(value, v, null); }

  /// Slot: value
  public static final Property value = newProperty(32, BString.DEFAULT, null);

  /// Slot: addIfMissing
  public boolean getAddIfMissing() { return getBoolean(addIfMissing); }

  /// Slot: addIfMissing
  public void setAddIfMissing(boolean v) { setBoolean(addIfMissing, v, null); }

  /// Slot: addIfMissing
  public static final Property addIfMissing = newProperty(0, false, null);

  /// Slot: multiTarget
  public boolean getMultiTarget() { return getBoolean(multiTarget); }

  /// Slot: multiTarget
  public void setMultiTarget(boolean v) { setBoolean(multiTarget, v, null); }

  /// Slot: multiTarget
  public static final Property multiTarget = newProperty(0, false, null);

  /// Slot: targetValueList
  public BVector getTargetValueList() { return (BVector)get(targetValueList); }

  /// Slot: targetValueList
  public void setTargetValueList(BVector v) { set(targetValueList, v, null); }

  /// Slot: targetValueList
  public static final Property targetValueList = newProperty(0, new BVector(), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPropertyJobStep.class);

  ////////////////////////////////////////////////////////////////
  // Execute
  ////////////////////////////////////////////////////////////////

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    try (ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details))
    {
      final BFoxSession foxSession = util.getEngagedFoxSession();
      try
      {
        final BObject target = getTarget().get(foxSession);
        if (!target.isComplex())
        {
          details.vaFailed("SetPropertyJobStep.failed.notComplex", new String[]{ getPropertyName() });
          details.complete(BJobState.failed);
          return;
        }

        final BValue value;
        if (getMultiTarget())
        {
          value = getByStationValue(device.getName());
          if (value == null)
          {
            details.vaFailed("SetPropertyJobStep.failed.emptyMultiTargetValues", new String[] { getPropertyName() });
            details.complete(BJobState.failed);
            return;
          }
        }
        else
        {
          value = getInitializedValue();
          if (value == null)
          {
            details.failed("provisioningNiagara", "SetPropertyJobStep.failed.emptyValue", getPropertyName());
            details.complete(BJobState.failed);
            return;
          }
        }

        if (checkSingleValue(value, target, details)) setValueOnTarget(value, target, details);
      }
      catch (Exception e)
      {
        details.failed("provisioningNiagara", "SetPropertyJobStep.failed.couldNotResolve", e);
        details.complete(BJobState.failed);
      }
    }
    catch (Exception e)
    {
      details.failed("provisioningNiagara", "SetPropertyJobStep.failed", getPropertyName(), e);
      details.complete(BJobState.failed);
    }
  }

  private boolean checkSingleValue(BValue value, BObject target, BDeviceStepDetails details)
  {
    if (target instanceof BUser
      && getPropertyName().equals(BUser.authenticator.getName()))
    {
      details.failed("provisioningNiagara", "SetPropertyJobStep.failed.userAuthenticator");
      details.complete(BJobState.failed);
      return false;
    }

    if (target instanceof BPasswordAuthenticator
      && getPropertyName().equals(BPasswordCache.password.getName()))
    {
      details.failed("provisioningNiagara", "SetPropertyJobStep.failed.userPassword");
      details.complete(BJobState.failed);
      return false;
    }

    if (value instanceof BUser)
    {
      details.failed("provisioningNiagara", "SetPropertyJobStep.failed.user");
      details.complete(BJobState.failed);
      return false;
    }

    return true;
  }

  private void setValueOnTarget(BValue value, BObject target, BDeviceStepDetails details)
  {
    if (value instanceof BPassword
      && ((BPassword) value).getPasswordEncoder().isReversible())
    {
      value = BPassword.make(AccessController.doPrivileged(
        (PrivilegedAction<String>) ((BPassword) value)::getValue));
    }
    else if (value instanceof BIDeferOwnership && value instanceof BComplex)
    {
      makePasswordsSharable((BComplex) value);
    }

    if (target instanceof BComponent) ((BComponent)target).lease();

    String escapedName = SlotPath.escape(getPropertyName());

    Property property = target.asComplex().getProperty(escapedName);

    if (property != null)
    {
      if (property.isFrozen()
        && !value.getType().is(property.getType()))
      {
        details.vaFailed("SetPropertyJobStep.failed.wrongType",
          new String[]{ getPropertyName(), property.getDeclaringType().toString(), value.getType().toString() });
        details.complete(BJobState.failed);
      }
      else
      {
        target.asComplex().set(property, value);
        details.vaMessage("SetPropertyJobStep.set",
          new String[]{ getPropertyName(), getTarget().toString(), value.toString() });
        details.success();
      }
    }
    else if (getAddIfMissing())
    {
      if (target.isComponent())
      {
        target.asComponent().add(escapedName, value);

        details.vaMessage("SetPropertyJobStep.added", new String[]{ getPropertyName(), getTarget().toString(), value.toString() });
        details.success();
      }
      else
      {
        details.vaFailed("SetPropertyJobStep.failed.notComponent", new String[]{ getPropertyName() });
        details.complete(BJobState.failed);
      }
    }
    else
    {
      details.vaFailed("SetPropertyJobStep.failed.missingProperty", new String[]{ getPropertyName() });
      details.complete(BJobState.failed);
    }
  }

  @SuppressWarnings("Duplicates")
  private static void makePasswordsSharable(BComplex value)
  {
    Property[] properties = value.getPropertiesArray();
    for (Property property : properties)
    {
      BValue propValue = value.get(property);

      if (propValue instanceof BPassword)
      {
        propValue = BPassword.make(AccessController.doPrivileged(
          (PrivilegedAction<String>) ((BPassword) propValue)::getValue));
        value.set(property, propValue);
      }
      else if (propValue instanceof BIDeferOwnership
        && propValue instanceof BComplex)
      {
        makePasswordsSharable((BComplex) propValue);
      }
    }
  }

  public void initValue(BValue value)
  {
    BTypeSpec typeSpec = BTypeSpec.make(value.getType());
    setPropertyType(typeSpec);
    if (value instanceof BComplex)
    {
      BUnrestrictedFolder folder = new BUnrestrictedFolder();
      Property[] properties = ((BComplex) value).getPropertiesArray();
      for (Property property : properties)
      {
        folder.add(property.getName(),
                   ((BComplex) value).get(property).newCopy(true));
      }
      setValue(folder);
    }
    else
    {
      setValue(value);
    }
  }

  public BValue getInitializedValue()
  {

    BTypeSpec propertyType = getPropertyType();

    if (propertyType.getResolvedType().is(BComplex.TYPE))
    {
      BComplex value = (BComplex)propertyType.getResolvedType().getInstance();

      BComplex storedValue = (BComplex)getValue();

      Property[] properties = storedValue.getPropertiesArray();

      for (Property property : properties)
      {
        try
        {
          value.set(property.getName(),
                    storedValue.get(property).newCopy(true));
        }
        catch (NoSuchSlotException e)
        {
          // This 'try-catch" is to handle the case where you're dealing with
          // BTypeConfig
          if (value.getType().is(BTypeConfig.TYPE))
          {
            BTypeConfig typeConfigValue = (BTypeConfig) value;
            BObject typeSpecObject = typeConfigValue.getTypeSpec().getInstance();
            if (typeSpecObject instanceof BTypeConfig.IConfigurable)
            {
              for (String key : ((BTypeConfig.IConfigurable)typeSpecObject).listConfig())
              {
                if (SlotPath.escape(key).equals(property.getName()))
                {

                  typeConfigValue.add(
                    SlotPath.escape(key),
                    storedValue.get(property).newCopy(true),
                    1,
                    ((BTypeConfig.IConfigurable)typeSpecObject).getConfigFacets(key),
                    null
                  );
                }
              }
            }
            else
            {
              throw e;
            }
          }
          else
          {
            throw e;
          }
        }
      }
      return value;
    }
    else
    {
      return getValue();
    }
  }

  ////////////////////////////////////////////////////////////////
  // ByStation / Multi-Device Attribute Population
  ////////////////////////////////////////////////////////////////

  public void addByStationValue(String deviceName, BValue byStationValue)
  {
    BTypeSpec typeSpec = BTypeSpec.make(byStationValue.getType());
    setPropertyType(typeSpec);
    if (byStationValue instanceof BComplex)
    {
      BUnrestrictedFolder folder = new BUnrestrictedFolder();
      Property[] properties = ((BComplex) byStationValue).getPropertiesArray();
      for (Property property : properties)
      {
        folder.add(property.getName(),
                   ((BComplex)byStationValue).get(property).newCopy(true));
      }
      getTargetValueList().add(deviceName, folder);
    }
    else
    {
      getTargetValueList().add(deviceName, byStationValue);
    }
  }

  public BValue getByStationValue(String deviceName)
  {

    BTypeSpec propertyType = getPropertyType();

    Property[] byStationProperties = getTargetValueList().getPropertiesArray();

    if (byStationProperties == null || byStationProperties.length == 0) return null;

    for (Property p : byStationProperties)
    {
      if (p.getName().contentEquals(deviceName))
      {
        if (propertyType.getResolvedType().is(BComplex.TYPE))
        {
          BComplex value = (BComplex)propertyType.getResolvedType().getInstance();

          BComplex storedValue = (BComplex)getTargetValueList().get(p);

          Property[] properties = storedValue.getPropertiesArray();

          for (Property property : properties)
          {
            value.set(property.getName(),
                      storedValue.get(property).newCopy(true));
          }
          return value;
        }
        else
        {
          BValue value = getTargetValueList().get(p);
          return value.newCopy(true);
        }
      }
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////
  // Parallel limits
  ////////////////////////////////////////////////////////////////

  @Override
  public Set<BDevice> getParallelExecutionConflicts(
    BBatchJobService svc, BDevice device, Set<BDevice> allDevices,
    DeviceNetworkJobOp op)
  {
    return Collections.singleton(device);
  }
}
