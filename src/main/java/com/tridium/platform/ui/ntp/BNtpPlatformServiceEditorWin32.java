package com.tridium.platform.ui.ntp;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.ui.util.BLimitedFrozenEnumFE;
import com.tridium.platform.win32.BNtpPlatformServiceWin32;
import com.tridium.platform.win32.BNtpSyncPolicyWin32;
import com.tridium.ui.util.LabelUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BNtpPlatformServiceEditorWin32 is the Views UI to edit the Win32
 * subclass of NtpPlatformService.
 */
public class BNtpPlatformServiceEditorWin32 extends BNtpPlatformServiceEditor
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  /**
   * Constructor
   */
  public BNtpPlatformServiceEditorWin32()
  {
    // The editor does not register for component events automatically; doLoadValue refreshes the
    // service itself with an explicit lease and poll instead.
    autoRegisterForComponentEvents = false;

    LabelUtil.addLabelWidgetPair(
      ledgerPane, 
      LexiconText.make(TYPE, "NtpPlatformServiceWin32.syncPolicy.label"), 
      syncPolicyFe = new BLimitedFrozenEnumFE());
    // Linking each sub-editor's pluginModified to setModified makes an edit in any one field mark
    // the whole view as modified. The same wiring is repeated for every field below.
    linkTo(null, syncPolicyFe, BWbFieldEditor.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane, 
      LexiconText.make(TYPE, "NtpPlatformServiceWin32.maxPosPhaseCorrection.label"), 
      maxPosPhaseFe = BWbFieldEditor.makeFor(BInteger.DEFAULT, BNtpPlatformServiceWin32.maxPosPhaseCorrection.getFacets()));
    linkTo(null, maxPosPhaseFe, BWbFieldEditor.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane, 
      LexiconText.make(TYPE, "NtpPlatformServiceWin32.maxNegPhaseCorrection.label"), 
      maxNegPhaseFe = BWbFieldEditor.makeFor(BInteger.DEFAULT, BNtpPlatformServiceWin32.maxNegPhaseCorrection.getFacets()));
    linkTo(null, maxNegPhaseFe, BWbFieldEditor.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane, 
      LexiconText.make(TYPE, "NtpPlatformServiceWin32.minPollInterval.label"), 
      minPollFe = BWbFieldEditor.makeFor(BInteger.DEFAULT, BNtpPlatformServiceWin32.minPollInterval.getFacets()));
    linkTo(null, minPollFe, BWbFieldEditor.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane, 
      LexiconText.make(TYPE, "NtpPlatformServiceWin32.maxPollInterval.label"), 
      maxPollFe = BWbFieldEditor.makeFor(BInteger.DEFAULT, BNtpPlatformServiceWin32.maxPollInterval.getFacets()));
    linkTo(null, maxPollFe, BWbFieldEditor.pluginModified, setModified);

    LabelUtil.addLabelWidgetPair(
      ledgerPane, 
      LexiconText.make(TYPE, "NtpPlatformServiceWin32.specialPollInterval.label"), 
      specialPollFe = BWbFieldEditor.makeFor(BInteger.DEFAULT, BNtpPlatformServiceWin32.specialPollInterval.getFacets()));
    linkTo(null, specialPollFe, BWbFieldEditor.pluginModified, setModified);
  }

  /**
   * @inheritDoc
   */
  protected void doLoadValue(BObject value, Context contextIn) throws Exception
  {
    // A null context is replaced so that the BasicContext(cx, facets) instances built below always
    // have a parent context.
    Context cx = (contextIn == null) ? new BasicContext() : contextIn;
    
    super.doLoadValue(value, cx);

    BNtpPlatformServiceWin32 ntpService = (BNtpPlatformServiceWin32)value;

    // do a lease/poll so that our values are fresh
    ntpService.lease(Integer.MAX_VALUE);
    ntpService.poll();

    // This must be set before loadSyncPolicyFe runs, because that method reads domainMember to
    // choose the allowed sync policy range.
    domainMember = ntpService.getDomainMember();

    loadSyncPolicyFe(ntpService.getEnabled(), ntpService.getSyncPolicy(), cx);
    
    // Each integer editor gets a fresh context carrying its own property's facets, so the limits
    // and units shown match that property and not a neighbouring one.
    BasicContext feContext = new BasicContext(cx, BNtpPlatformServiceWin32.maxPosPhaseCorrection.getFacets());
    maxPosPhaseFe.loadValue(BInteger.make(ntpService.getMaxPosPhaseCorrection()), feContext);
    feContext = new BasicContext(cx, BNtpPlatformServiceWin32.maxNegPhaseCorrection.getFacets());
    maxNegPhaseFe.loadValue(BInteger.make(ntpService.getMaxNegPhaseCorrection()), feContext);

    feContext = new BasicContext(cx, BNtpPlatformServiceWin32.minPollInterval.getFacets());
    minPollFe.loadValue(BInteger.make(ntpService.getMinPollInterval()), feContext);
    feContext = new BasicContext(cx, BNtpPlatformServiceWin32.maxPollInterval.getFacets());
    maxPollFe.loadValue(BInteger.make(ntpService.getMaxPollInterval()), feContext);
    feContext = new BasicContext(cx, BNtpPlatformServiceWin32.specialPollInterval.getFacets());
    specialPollFe.loadValue(BInteger.make(ntpService.getSpecialPollInterval()), feContext);
    
    // resolve and lease the SystemPlatformService to find out whether the service is readonly
    BSystemPlatformService sys = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(ntpService);
    sys.lease();

    // This runs last so that the readonly state is applied to sub-editors that are already loaded.
    // doSetReadonly passes the flag down to every field editor.
    setReadonly(sys.getIsServiceReadonly());
  }

  /**
   * @inheritDoc
   */
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    // Validation runs before any setter. If it throws, none of this class's properties have been
    // changed on the service.
    BNtpPlatformServiceWin32 ntpService = (BNtpPlatformServiceWin32)value;

    // do any validation
    doValidate(ntpService, cx);

    // set the values of the props from our editors
    ntpService.setSyncPolicy((BNtpSyncPolicyWin32)syncPolicyFe.saveValue());
    // These casts depend on each editor having been made for BInteger.DEFAULT in the constructor.
    ntpService.setMaxPosPhaseCorrection( ((BInteger)maxPosPhaseFe.saveValue()).getInt() );
    ntpService.setMaxNegPhaseCorrection( ((BInteger)maxNegPhaseFe.saveValue()).getInt() );
    ntpService.setMinPollInterval( ((BInteger)minPollFe.saveValue()).getInt() );
    ntpService.setMaxPollInterval( ((BInteger)maxPollFe.saveValue()).getInt() );
    ntpService.setSpecialPollInterval( ((BInteger)specialPollFe.saveValue()).getInt() );
    
    // The subclass properties are written first, then the base editor saves its own fields on the
    // same service instance.
    return super.doSaveValue(value, cx);
  }

  /**
   * @inheritDoc
   */  
  protected void doSetReadonly(boolean readonly)
  {
    super.doSetReadonly(readonly);
    
    syncPolicyFe.setReadonly(readonly);
    maxPosPhaseFe.setReadonly(readonly);
    maxNegPhaseFe.setReadonly(readonly);
    minPollFe.setReadonly(readonly);
    maxPollFe.setReadonly(readonly);
    specialPollFe.setReadonly(readonly);
  }

  /**
   * {@inheritDoc}
   */
  public BNtpPlatformServiceWin32 service()
  {
    // This throws ClassCastException if the loaded value is not the Win32 service.
    return (BNtpPlatformServiceWin32)getCurrentValue();
  }

  /**
   * Configures our SyncPolicy BLimitedFrozenEnumFE based on whether the current service is
   * enabled or not, by limiting the range facet of the enum. If the service is enabled, the
   * range is domain, ntp and both for a domain member, or just ntp otherwise. If the service
   * is disabled, the range is limited to just none.
   *  
   * @param enabled - indicates whether the current service is enabled
   */
  protected void loadSyncPolicyFe(boolean enabled, BNtpSyncPolicyWin32 value, Context contextIn)
  {
    Context cx = (contextIn == null) ? new BasicContext() : contextIn;
    BEnumRange range;
    if (enabled)
    {
      if (domainMember)
      {
        // Each ordinal is paired with the tag at the same index. Domain is listed first and is
        // also the default chosen below when no usable value is given.
        range = BEnumRange.make(null,
          new int[]{ 2, 1, 3 },
          new String[]{ BNtpSyncPolicyWin32.domain.getTag(), BNtpSyncPolicyWin32.ntp.getTag(), BNtpSyncPolicyWin32.both.getTag() });
        
        // set value to domain if our value is null or none
        if (value == null || value == BNtpSyncPolicyWin32.none)
          value = BNtpSyncPolicyWin32.domain;
      }
      else
      {
        // not a domain member, range should be solely ntp
        range = BEnumRange.make(null, 
          new int[]{ 1 }, 
          new String[]{ BNtpSyncPolicyWin32.ntp.getTag() });

        // set value to ntp
        value = BNtpSyncPolicyWin32.ntp;
      }
    }
    else // disabled
    {
      // set range to none
      range = BEnumRange.make(null,
        new int[]{ 0 },
        new String[]{ BNtpSyncPolicyWin32.none.getTag() });

      // set value to none
      value = BNtpSyncPolicyWin32.none;
    }

    // The range facet restricts which choices the frozen-enum editor offers, and the value is
    // loaded with that restriction.
    BFacets facets = BFacets.make("range", range);
    syncPolicyFe.loadValue(value, new BasicContext(cx, facets));
  }

  /**
   * Configures the SyncPolicy UI when our Enabled field editor changes values.
   *
   * @inheritDoc
   */
  public void doOnEnabledChanged(Context cx) throws Exception
  {
    // A readonly view is treated like a disabled service, so the choice collapses to none.
    boolean enabled = ((BBoolean)enabledFe.saveValue()).getBoolean() && !isReadonly();
    // Passing null makes a domain member default to domain rather than keep its previous policy.
    loadSyncPolicyFe(enabled, null, cx);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceEditorWin32.class);

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected BLimitedFrozenEnumFE syncPolicyFe;
  protected BWbFieldEditor maxPosPhaseFe;
  protected BWbFieldEditor maxNegPhaseFe;
  protected BWbFieldEditor minPollFe;
  protected BWbFieldEditor maxPollFe;
  protected BWbFieldEditor specialPollFe;
  protected boolean domainMember;
}
