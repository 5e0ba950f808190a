/*
 * Edits one QNX NTP server entry as a single row of six widgets: address, peer mode, burst,
 * preferred, and minimum and maximum poll interval. doLoadValue copies the server's values into
 * the child editors, and doSaveValue writes them back into the same object. additionalArgs has no
 * widget, so it is kept from the load and written back unchanged. Each child's edits are relinked
 * to setModified, and its focus, key and mouse events are passed on, so an enclosing editor sees
 * this row as one editor. doValidate checks the poll bounds, and getServerPropertyName gives the
 * name a containing editor can use to detect duplicate rows.
 */
package com.tridium.platform.ui.ntp;

import com.tridium.platform.posix.BNtpModePosix;
import com.tridium.platform.qnx.BNtpServerQnx;
import com.tridium.platform.ui.util.BCoordinatedGridPane;
import com.tridium.platform.ui.util.BLimitedFrozenEnumFE;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.util.LexiconText;

public class BNtpServerQnxFE
  extends BNtpServerFE
{                   
                     
////////////////////////////////////////////////////////////////
// Type

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNtpServerQnxFE.class);                               

////////////////////////////////////////////////////////////////
// Construction

  public BNtpServerQnxFE()
  {              
    // The row grid and the grid from makeHeader use the same column count and alignment, so each
    // label sits over its editor only while both add their widgets in the same order.
    grid = new BCoordinatedGridPane(8);
    grid.setHalign(BHalign.left);
    grid.setColumnAlign(BHalign.center);
    grid.add(null, addressFe = new BTextField("", 32));
    // Address edits mark this editor modified, and pressing Enter fires actionPerformed; the
    // focus, key and mouse events go out through the propagate handlers.
    linkTo(addressFe, BTextField.textModified, setModified);
    linkTo(addressFe, BTextField.actionPerformed, actionPerformed);
    linkTo(addressFe, BTextField.focusEvent, propagateFocusEvent);
    linkTo(addressFe, BTextField.keyEvent, propagateKeyEvent);
    linkTo(addressFe, BTextField.mouseEvent, propagateMouseEvent);                 
    // The peer mode editor forwards modification, focus and mouse events but no key or action
    // events.
    grid.add(null, peerModeFe = new BLimitedFrozenEnumFE());
    linkTo(peerModeFe, BLimitedFrozenEnumFE.pluginModified, setModified);
    linkTo(peerModeFe, BLimitedFrozenEnumFE.focusEvent, propagateFocusEvent);
    linkTo(peerModeFe, BLimitedFrozenEnumFE.mouseEvent, propagateMouseEvent);      
    // The boolean editors forward action events as well, but not key events.
    grid.add(null, burstFe = new BBooleanFE());
    linkTo(burstFe, BBooleanFE.pluginModified, setModified);
    linkTo(burstFe, BBooleanFE.focusEvent, propagateFocusEvent);
    linkTo(burstFe, BBooleanFE.mouseEvent, propagateMouseEvent);
    linkTo(burstFe, BBooleanFE.actionPerformed, actionPerformed);          
    grid.add(null, preferredFe = new BBooleanFE());
    linkTo(preferredFe, BBooleanFE.pluginModified, setModified);
    linkTo(preferredFe, BBooleanFE.focusEvent, propagateFocusEvent);
    linkTo(preferredFe, BBooleanFE.mouseEvent, propagateMouseEvent);
    linkTo(preferredFe, BBooleanFE.actionPerformed, actionPerformed);
    grid.add(null, minPollIntervalFe = new BIntegerFE());
    linkTo(minPollIntervalFe, BIntegerFE.pluginModified, setModified);
    linkTo(minPollIntervalFe, BIntegerFE.actionPerformed, actionPerformed);
    linkTo(minPollIntervalFe, BIntegerFE.focusEvent, propagateFocusEvent);
    linkTo(minPollIntervalFe, BIntegerFE.keyEvent, propagateKeyEvent);
    linkTo(minPollIntervalFe, BIntegerFE.mouseEvent, propagateMouseEvent);       
    grid.add(null, maxPollIntervalFe = new BIntegerFE());
    linkTo(maxPollIntervalFe, BIntegerFE.pluginModified, setModified);
    linkTo(maxPollIntervalFe, BIntegerFE.actionPerformed, actionPerformed);
    linkTo(maxPollIntervalFe, BIntegerFE.focusEvent, propagateFocusEvent);
    linkTo(maxPollIntervalFe, BIntegerFE.keyEvent, propagateKeyEvent);
    linkTo(maxPollIntervalFe, BIntegerFE.mouseEvent, propagateMouseEvent);
    setContent(grid);      
  }

////////////////////////////////////////////////////////////////
// BNtpServerFE
  
  @Override
  public BWidget makeHeader()
  {           
    BCoordinatedGridPane header = new BCoordinatedGridPane(8);
    header.setHalign(BHalign.left);
    header.setColumnAlign(BHalign.center);
    // The labels follow the same order as the widgets added in the constructor; reordering one
    // list without the other mislabels the columns.
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformService.address.label"), true));        
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.peerMode.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.burst.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.prefer.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.minPollInterval.label"), true));
    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformServicePosix.maxPollInterval.label"), true));             
    return header;        
  }  
  
  @Override
  public String getServerPropertyName(Context cx) throws Exception 
  {           
    // Uses the loaded server only as a factory to build a server string from the widgets' current,
    // unsaved values, and then maps that string to a property name. Two rows whose widgets would
    // save the same settings therefore give the same name. The address is trimmed first, so
    // leading or trailing spaces do not change the name.
    BNtpServerQnx factory = (BNtpServerQnx)getCurrentValue();
    return factory.getPropertyName(
        factory.getServerString((BNtpModePosix)peerModeFe.saveValue(cx),
                      addressFe.getText().trim(), 
                      ((BBoolean)burstFe.saveValue(cx)).getBoolean(), 
                      ((BBoolean)preferredFe.saveValue(cx)).getBoolean(), 
                      ((BInteger)minPollIntervalFe.saveValue(cx)).getInt(), 
                      ((BInteger)maxPollIntervalFe.saveValue(cx)).getInt(),
                      additionalArgs));
  }

  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // Read-only state is taken from the parent only until it has been initialized; a server with
    // no parent leaves it unchanged.
    BNtpServerQnx server = (BNtpServerQnx)value;
    if (!readonlyInitialized) 
    {
      BComplex parent = server.getParent();
      if (parent != null) 
      {
        // The row becomes read-only when the slot holding this server in its parent carries the
        // READONLY flag.
        setReadonly(((parent.loadSlots().getFlags(server.getPropertyInParent()) & Flags.READONLY) > 0));    
      }
    }           
    // PEER_MODE_FACETS limits the enum editor to the server and peer choices.
    peerModeFe.loadValue(server.getPeerMode(), PEER_MODE_FACETS);
    addressFe.setText(server.getAddress());       
    burstFe.loadValue(BBoolean.make(server.getUseBurst()));
    preferredFe.loadValue(BBoolean.make(server.getServerPreferred()));
    // The integer editors get the facets declared on the minPollInterval and maxPollInterval
    // properties, layered over the caller's context.
    BasicContext feContext = new BasicContext(cx, BNtpServerQnx.minPollInterval.getFacets());
    minPollIntervalFe.loadValue(BInteger.make(server.getMinPollInterval()), feContext);
    feContext = new BasicContext(cx, BNtpServerQnx.maxPollInterval.getFacets());
    maxPollIntervalFe.loadValue(BInteger.make(server.getMaxPollInterval()), feContext);        
    // Kept so that doSaveValue and getServerPropertyName can pass the extra arguments through
    // unchanged.
    additionalArgs = server.getAdditionalArgs();
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    // The passed value is changed in place and returned; the address is stored as typed, without
    // the trim used in getServerPropertyName.
    BNtpServerQnx server = (BNtpServerQnx)value;
    server.setPeerMode((BNtpModePosix)peerModeFe.saveValue(cx));
    server.setAddress(addressFe.getText());
    server.setUseBurst(((BBoolean)burstFe.saveValue(cx)).getBoolean());
    server.setServerPreferred(((BBoolean)preferredFe.saveValue(cx)).getBoolean());
    server.setMinPollInterval(((BInteger)minPollIntervalFe.saveValue(cx)).getInt());
    server.setMaxPollInterval(((BInteger)maxPollIntervalFe.saveValue(cx)).getInt());
    server.setAdditionalArgs(additionalArgs);        
    return server;
  }  
  @Override
  public void setEnabled(boolean isEnabled) 
  {
    // Besides the superclass handling, enabled state is pushed to each child editor except the
    // address field, which is not touched here.
    super.setEnabled(isEnabled);
    burstFe.setEnabled(isEnabled);
    peerModeFe.setEnabled(isEnabled);
    preferredFe.setEnabled(isEnabled);
    minPollIntervalFe.setEnabled(isEnabled);
    maxPollIntervalFe.setEnabled(isEnabled);
  }

  @Override
  protected void doSetReadonly(boolean readonly) 
  {
    // Read-only state is pushed to the same five child editors that setEnabled handles.
    super.doSetReadonly(readonly);
    burstFe.setReadonly(readonly);
    peerModeFe.setReadonly(readonly);
    preferredFe.setReadonly(readonly);
    minPollIntervalFe.setReadonly(readonly);
    maxPollIntervalFe.setReadonly(readonly);
  }
  
  @Override
  public void doValidate(Context cx) throws Exception
  {
    // The superclass checks run first. Then the minimum poll must be 4 to 16, the maximum 5 to 17,
    // and the maximum must not be below the minimum. For example, min 10 and max 8 pass both range
    // checks but fail the third. Min 6 and max 4 fail at the maximum-range check, before the order
    // check is reached. Each message includes the address text so the failing row can be found.
    super.doValidate(cx);   
    int minPoll = ((BInteger)minPollIntervalFe.saveValue(cx)).getInt();
    int maxPoll = ((BInteger)maxPollIntervalFe.saveValue(cx)).getInt();
    
    if((minPoll < 4) || (minPoll > 16))
    {
      throw new Exception("Invalid minPoll value for " + addressFe.getText() + ". Use (4-16)");  
    } 
    if((maxPoll < 5) || (maxPoll > 17))
    {
      throw new Exception("Invalid maxPoll value for " + addressFe.getText() + ". Use (5-17)");  
    } 
    if(maxPoll < minPoll)
    {
      throw new Exception("Invalid configuration for " + addressFe.getText() + ": maxPoll < minPoll");  
    } 
  }

////////////////////////////////////////////////////////////////
// Attributes
  
  // peer mode choices offered by the editor: server (2) and peer (1)
  protected final BFacets PEER_MODE_FACETS = BFacets.make("range", 
      BEnumRange.make(null, new int[] {2, 1}, new String[]{BNtpModePosix.server.getTag(), BNtpModePosix.peer.getTag()}));  
  
  protected BBooleanFE preferredFe;
  protected BBooleanFE burstFe;
  protected BLimitedFrozenEnumFE peerModeFe;
  protected BIntegerFE minPollIntervalFe;
  protected BIntegerFE maxPollIntervalFe;
  /**
   * Extra server arguments that have no editor widget; null until the first doLoadValue.
   */
  protected String additionalArgs;



  }
