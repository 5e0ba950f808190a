/*
 * Provides a Workbench editor for a flex address value, shown as a drop-down of address formats
 * next to a text field for the address. doLoadValue fills the drop-down from the format enum's
 * range, selects the current format and records the value's parent slot. doSaveValue reads both
 * controls back. If a parent slot was recorded, it writes a new address into that slot; otherwise
 * it changes the loaded object in place.
 */
package com.tridium.modbusCore.ui;

import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.enums.BAddressFormatEnum;

import javax.baja.sys.BComplex;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The Workbench FieldEditor for BFlexAddress Objects.
 * 
 */
public class BFlexAddressFE extends BWbFieldEditor
{
    public BFlexAddressFE()
    {
                   
        setContent(editPane);   
                   
        editPane.add("addressType", addressType);
        editPane.add("address", address);
                   
        // Edits in either control go to setModified, and their action events go to
        // actionPerformed, so the host hears about changes from both.
        linkTo("lk0", addressType, BTextDropDown.valueModified, setModified);
        linkTo("lk1", addressType, BTextDropDown.actionPerformed, actionPerformed);
        linkTo("lk2", address, BTextField.textModified, setModified);
        linkTo("lk3", address, BTextField.actionPerformed, actionPerformed);
    }
    
    protected void doSetReadonly(boolean readonly)
    {
        // One readonly flag locks format selection and address text together.
        addressType.setDropDownEnabled(!readonly);
        address.setEditable(!readonly);
    }
    
    protected void doLoadValue(BObject value, Context cx) throws Exception
    {
        //we usually get here by parsing out of the slot, but if this is a panel, we have to just
        // use the flexAddress passed in. We need to save this
        propInParent = value.asStruct().getPropertyInParent();
        // Parent and property stay null when the value is not held in a slot, which sends
        // doSaveValue down its in-place branch.
        parent = value.asStruct().getParent();
        
        flexAddress = (BFlexAddress)value;          
        BAddressFormatEnum addressFormat = flexAddress.getAddressFormat();
        
        range = BEnumRange.make(BAddressFormatEnum.TYPE);
        BList list = addressType.getList();
        list.removeAllItems();
        
        // If the current format's ordinal is not in the range, sel remains -1.
        int sel = -1;
        int[] ordinals = range.getOrdinals();
        // List position i follows the range's ordinal order, e.g. with ordinals 0, 1, 2 a format
        // of ordinal 2 selects index 2.
        for (int i=0; i<ordinals.length; ++i)
        {
            int ordinal = ordinals[i];
            String displayTag = range.getDisplayTag(ordinal, null);
            addressType.getList().addItem(displayTag);
            if (ordinal == addressFormat.getOrdinal()) sel = i;
        }
        addressType.setSelectedIndex(sel);
        
        address.setText(flexAddress.getAddress());
    }
    
    protected BObject doSaveValue(BObject value, Context cx) throws Exception
    {   
        // The selected list position is passed to make as the ordinal, so it relies on the list
        // order built in doLoadValue.
        BAddressFormatEnum formatEnum = BAddressFormatEnum.make(addressType.getSelectedIndex());
        
        String address = this.address.getText();
        
        BFlexAddress testFA = new BFlexAddress(formatEnum,address);
        
        //we use these checks to determine whether we are a panel or a nav prop,
        // if its a nav prop, pass it up to the parent, otherwise just set in the BFlexAddress
        if (parent!= null && propInParent != null)
        {
            // Replaces the whole slot value with a freshly built address instead of mutating the
            // loaded one.
            parent.asComponent().set( propInParent,testFA,cx);
        }
        else
        {
            flexAddress.setAddressFormat(formatEnum);
            flexAddress.setAddress(address);
        }
        
        // Both branches return the object captured in doLoadValue.
        return flexAddress;
    }
    
    /**
     * Two columns, so the drop-down and the text field sit side by side.
     */
    private BGridPane editPane = new BGridPane(2);
    private BListDropDown addressType = new BListDropDown();
    private BTextField address = new BTextField();
    private BFlexAddress flexAddress;
    private BEnumRange range;
    private Property propInParent;
    private BComplex parent;
    
    static UiLexicon lex = UiLexicon.makeUiLexicon(BFlexAddress.class);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlexAddressFE.class);

}
