/*
 * Edits one Win32 NTP server entry as a single row of four widgets: an address text field, two
 * boolean editors for special polling and fallback-only, and a peer mode enum editor. makeHeader
 * builds a matching label row with the same column layout, so each label sits over its field.
 * doLoadValue copies the server's properties into the widgets, and doSaveValue writes them back
 * onto the same server object. getServerPropertyName asks the current server for a slot name built
 * from the widgets' unsaved contents. setEnabled and doSetReadonly extend the superclass behaviour
 * to the three extra editors.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.ntp.BNtpMode;
import com.tridium.platform.ui.util.BCoordinatedGridPane;
import com.tridium.platform.ui.util.BLimitedFrozenEnumFE;
import com.tridium.platform.win32.BNtpServerWin32;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.util.LexiconText;

/**
 * Field editor widget for a BNtpServerWin32.
 *
 */

public class BNtpServerWin32FE
  extends BNtpServerFE
{

  public Type getType() { return TYPE; }

  public final static Type TYPE = Sys.loadType(BNtpServerWin32FE.class);

  public BNtpServerWin32FE() 
  {

    super();
    
    // Four columns, one for each editor added below in this order; makeHeader uses the same count
    // and order, so any new field needs a matching label there.
    grid = new BCoordinatedGridPane(4);
    grid.setHalign(BHalign.left);
    grid.setColumnAlign(BHalign.center);

    // address field
    grid.add(null, addressFe = new BTextField("", 32));
    // Text edits mark the editor modified, while Enter, focus, key and mouse events are passed on
    // so the enclosing editor receives them as its own.
    linkTo(addressFe, BTextField.textModified, setModified);
    linkTo(addressFe, BTextField.actionPerformed, actionPerformed);
    linkTo(addressFe, BTextField.focusEvent, propagateFocusEvent);
    linkTo(addressFe, BTextField.keyEvent, propagateKeyEvent);
    linkTo(addressFe, BTextField.mouseEvent, propagateMouseEvent);

    // special polling interval field

    grid.add(null, specialPollFe = new BBooleanFE());
    // The boolean editors forward modification, focus and mouse events only; no key or action
    // links are made for them.
    linkTo(specialPollFe, BBooleanFE.pluginModified, setModified);
    linkTo(specialPollFe, BBooleanFE.focusEvent, propagateFocusEvent);
    linkTo(specialPollFe, BBooleanFE.mouseEvent, propagateMouseEvent);

    // fallback field
    grid.add(null, fallbackFe = new BBooleanFE());
    linkTo(fallbackFe, BBooleanFE.pluginModified, setModified);
    linkTo(fallbackFe, BBooleanFE.focusEvent, propagateFocusEvent);
    linkTo(fallbackFe, BBooleanFE.mouseEvent, propagateMouseEvent);

    // peer mode field
    grid.add(null, peerModeFe = new BLimitedFrozenEnumFE());
    // Loading unspecified with the restricted facets before any real value arrives gives the enum
    // editor its three-choice range from the start.
    peerModeFe.loadValue(BNtpMode.unspecified, PEER_MODE_FACETS);
    linkTo(peerModeFe, BLimitedFrozenEnumFE.pluginModified, setModified);
    linkTo(peerModeFe, BLimitedFrozenEnumFE.focusEvent, propagateFocusEvent);
    linkTo(peerModeFe, BLimitedFrozenEnumFE.mouseEvent, propagateMouseEvent);

    setContent(grid);

  }

  /**
   *  Make header and labels.
   */
  public BWidget makeHeader() 
  { 
      
    // Same column count and alignment as the field grid, so the labels line up with the fields.
    BCoordinatedGridPane header = new BCoordinatedGridPane(4);
    header.setHalign(BHalign.left);
    header.setColumnAlign(BHalign.center);
     
     // server label
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformService.address.label"), true));

     // specialPollInterval label
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServiceWin32.useSpecialPollInterval.label"), true));

     // fallback label
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServiceWin32.fallback.label"), true));

     // peer mode label
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServiceWin32.peerMode.label"), true));

    return header;

  }

  /**
   * Compute slot name from fieldeditor by calling getServerString()
   * over to platform.
   */
  
  public String getServerPropertyName(Context cx)
    throws Exception
  { 
    // Reads the widgets' current contents, not the stored properties, so the name reflects what
    // the user has entered but not yet saved; the current value must be a BNtpServerWin32 or the
    // cast throws.
    BNtpServerWin32 server = (BNtpServerWin32)getCurrentValue(); 
    return server.getPropertyName(
	server.getServerString(
	  addressFe.getText(),
	  ((BBoolean)specialPollFe.saveValue(cx)).getBoolean(),
	  ((BBoolean)fallbackFe.saveValue(cx)).getBoolean(),
	  (BNtpMode)peerModeFe.saveValue(cx)));
  }
 
  /**
   * The given value is a BNtpServerWin32.
   * Put values in the fields.
   */
  
  protected void doLoadValue(BObject value, Context cx) 
    throws Exception
  {
    BNtpServerWin32 server = (BNtpServerWin32)value;

    // if there's no parent, then there's no property in parent
    if (!readonlyInitialized)
    {
      BComplex parent = (BComplex)server.getParent();
      // A server with no parent has no slot to inspect, so the existing read-only state is kept.
      if (parent != null)
      {
        // set readonly
        setReadonly(((parent.loadSlots().getFlags(
  	        server.getPropertyInParent())) & Flags.READONLY) > 0); 
      }
    }
	
    addressFe.setText(server.getAddress());
    specialPollFe.loadValue(BBoolean.make(server.getUseSpecialPollInterval()));
    fallbackFe.loadValue(BBoolean.make(server.getFallbackOnly()));
    // The facets are passed again on every load so the editor keeps the restricted range whatever
    // mode is loaded.
    peerModeFe.loadValue(server.getPeerMode(), PEER_MODE_FACETS);

  }

  
  /**
   * Save the field values into the ntp server.
    */
  
  protected BObject doSaveValue(BObject value, Context cx) 
    throws Exception
  {

    BNtpServerWin32 server = (BNtpServerWin32)value;

    // Modifies and returns the passed-in server instance itself, in the same field order used by
    // getServerPropertyName.
    server.setAddress(addressFe.getText());
    server.setUseSpecialPollInterval(((BBoolean)specialPollFe.saveValue(cx)).getBoolean());
    server.setFallbackOnly(((BBoolean)fallbackFe.saveValue(cx)).getBoolean());
    server.setPeerMode((BNtpMode)peerModeFe.saveValue(cx));

    return server;

  }

  /////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////
  
  /**
   * Enable or disable the additional fields in
   * addition to the superclass fields within grid.
   */
  
  public void setEnabled(boolean isEnabled)
  { 
    super.setEnabled(isEnabled);
    // The extra editors follow the same enabled state passed to the superclass.
    specialPollFe.setEnabled(isEnabled);
    fallbackFe.setEnabled(isEnabled);
    peerModeFe.setEnabled(isEnabled);
  }

  
  /**
   * Implement making grid read-only also.
   */
  
  protected void doSetReadonly(boolean readonly)
  { 
    super.doSetReadonly(readonly);
    // Read-only is propagated to each extra editor so that none of them stays editable in a
    // read-only row.
    specialPollFe.setReadonly(readonly);
    fallbackFe.setReadonly(readonly);
    peerModeFe.setReadonly(readonly);
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected BBooleanFE specialPollFe;
  protected BBooleanFE fallbackFe;
  /**
   * Restricted by PEER_MODE_FACETS to ordinals 0, 1 and 3 with their BNtpMode tags, so ordinal 2
   * cannot be chosen.
   */
  protected BLimitedFrozenEnumFE peerModeFe;
  
   /** Peer mode range:
      unspecified = 0, symmetricActive = 1, client = 3 */
  protected final static BFacets PEER_MODE_FACETS =
    BFacets.make("range", BEnumRange.make(null, 
					  new int[] 
					  { 0, 
					    1, 
					    3 }, 
					  new String[] 
					  { BNtpMode.unspecified.getTag(), 
					    BNtpMode.symmetricActive.getTag(), 
					    BNtpMode.client.getTag() }));
	    
}
