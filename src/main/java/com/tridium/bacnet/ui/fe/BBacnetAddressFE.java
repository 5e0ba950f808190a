/*
 * Workbench field editor for a BACnet address. It lays out a network number field, a MAC text
 * field and a drop-down that picks the MAC display style; the list index (0 Unknown, 1 Ethernet, 2
 * IP, 3 MSTP/Other) doubles as the address type. Loading renders the stored MAC bytes in the
 * chosen style, and saving parses the text back and writes the network number, type and MAC onto
 * the passed-in address. Changing the drop-down runs loadMac, which only reformats the text on
 * screen.
 */
package com.tridium.bacnet.ui.fe;

import java.util.StringTokenizer;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBacnetAddressFE
  extends BWbFieldEditor
{

  public BBacnetAddressFE()
  {
    setContent(editPane);
    editPane.add("netlabel", new BLabel(lexNetNum));
    editPane.add("networkNumber", networkNumber);
    editPane.add("maclabel", new BLabel(lexMacAddr));
    editPane.add("macAddress", macAddress);
    editPane.add("styleLabel", styleLabel);
    editPane.add("displayAs", macType);
    
    // Item order must stay fixed because the selected index is passed as the address type to
    // bytesToString, stringToBytes and the switch in convertMac.
    macType.getList().removeAllItems();
    macType.getList().addItem(lexMacTypeUnknown);
    macType.getList().addItem(lexMacTypeEthernet);
    macType.getList().addItem(lexMacTypeIP);
    macType.getList().addItem(lexMacTypeMSTP);
    linkTo("lk0", networkNumber, BTextField.textModified, setModified);
    linkTo("lk1", networkNumber, BTextField.actionPerformed, actionPerformed);
    linkTo("lk2", macType, BListDropDown.valueModified, setModified);
    linkTo("lk3", macType, BListDropDown.actionPerformed, actionPerformed);
    linkTo("lk4", macAddress, BTextField.textModified, setModified);
    linkTo("lk5", macAddress, BTextField.actionPerformed, actionPerformed);
    // Fires alongside lk2 on the same event, so picking a style both marks the editor modified and
    // reformats the MAC text.
    linkTo("ld", macType, BListDropDown.valueModified, loadMac);
  }

  public void loadMac()
  {
    // Invoking the action with no argument or context dispatches to doLoadMac.
    invoke(loadMac, null, null);
  }

  protected void doSetReadonly(boolean readonly)
  {
    networkNumber.setEditable(!readonly);
    // In read-only mode the style choice is hidden instead of disabled, while both text fields
    // stay visible but uneditable.
    macType.setVisible(!readonly);
    styleLabel.setVisible(!readonly);
    macAddress.setEditable(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    address = (BBacnetAddress)value;
    networkNumber.setText(Integer.toString(address.getNetworkNumber()));
    byte mac[] = address.getMacAddress().getBytes();
    // A missing or empty MAC selects Unknown, and a one-byte MAC selects MSTP/Other; otherwise the
    // stored address type is used directly as the list index.
    if(mac == null || mac.length == 0)
      macType.setSelectedIndex(0);
    else
    if(mac.length == 1)
      macType.setSelectedIndex(3);
    else
      macType.setSelectedIndex(address.getAddressType());
    // Rendering with the index just chosen keeps the text in the style the drop-down shows.
    macAddress.setText(BBacnetAddress.bytesToString(macType.getSelectedIndex(), address.getMacAddress().getBytes()));
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Mutates the given address in place and returns that same instance.
    address = (BBacnetAddress)value;
    byte mac[] = BBacnetAddress.stringToBytes(macType.getSelectedIndex(), 5, macAddress.getText());
    // Non-numeric network number text makes parseInt throw NumberFormatException, which leaves
    // doSaveValue uncaught.
    address.setInt(BBacnetAddress.networkNumber, Integer.parseInt(networkNumber.getText()), cx);
    address.setInt(BBacnetAddress.addressType, macType.getSelectedIndex(), cx);
    address.setMac(mac, cx);
    return address;
  }

  public void doLoadMac()
  {
    // Works from the field's current text rather than the loaded address, so unsaved edits carry
    // over into the new style.
    macAddress.setText(convertMac(macType.getSelectedIndex(), macAddress.getText()));
  }

  // Rewrites the MAC text into the display style of the given address type.
  private static String convertMac(int addrType, String mac)
  {
    if(mac == null || mac.length() == 0 || mac.equals("null"))
      return mac;
    StringBuffer sb = new StringBuffer();
    int port = 0;
    // An index outside 0 to 3 matches no case and returns an empty string.
    switch(addrType)
    {
    case 0:
    case 3:
      if(mac.indexOf('.') >= 0)
      {
        StringTokenizer st = new StringTokenizer(mac, ".:");
        // With fewer than five tokens the text is returned unchanged, and any tokens beyond the
        // fifth are ignored.
        if(st.countTokens() < 5)
          return mac;
        // Octets go through parseInt and so must be decimal, while the port uses decode and so
        // accepts a 0x prefix; a non-numeric token throws NumberFormatException.
        sb.append(TextUtil.byteToHexString(Integer.parseInt(st.nextToken())).toUpperCase()).append(' ');
        sb.append(TextUtil.byteToHexString(Integer.parseInt(st.nextToken())).toUpperCase()).append(' ');
        sb.append(TextUtil.byteToHexString(Integer.parseInt(st.nextToken())).toUpperCase()).append(' ');
        sb.append(TextUtil.byteToHexString(Integer.parseInt(st.nextToken())).toUpperCase()).append(' ');
        port = Integer.decode(st.nextToken()).intValue();
        sb.append(TextUtil.byteToHexString(port >> 8 & 0xff).toUpperCase()).append(' ');
        sb.append(TextUtil.byteToHexString(port & 0xff).toUpperCase());
      } else
      {
        // Non-dotted input is only re-separated and uppercased, for example "0a:1b" becomes "0A
        // 1B", and the tokens are not checked as hex.
        StringTokenizer st = new StringTokenizer(mac, ": ");
        for(; st.hasMoreTokens(); sb.append(' '))
          sb.append(st.nextToken().toUpperCase());

        // Removes the separator the loop adds after the last token; input holding only separators
        // leaves the buffer empty and nothing is removed.
        if(sb.length() > 0)
          sb.setLength(sb.length() - 1);
      }
      break;

    case 1:
      // Same conversion as the space style, but joined with colons, and the octets also go through
      // decode.
      if(mac.indexOf('.') >= 0)
      {
        StringTokenizer st = new StringTokenizer(mac, ".: ");
        if(st.countTokens() < 5)
          return mac;
        sb.append(TextUtil.byteToHexString(Integer.decode(st.nextToken()).intValue()).toUpperCase()).append(':');
        sb.append(TextUtil.byteToHexString(Integer.decode(st.nextToken()).intValue()).toUpperCase()).append(':');
        sb.append(TextUtil.byteToHexString(Integer.decode(st.nextToken()).intValue()).toUpperCase()).append(':');
        sb.append(TextUtil.byteToHexString(Integer.decode(st.nextToken()).intValue()).toUpperCase()).append(':');
        port = Integer.decode(st.nextToken()).intValue();
        sb.append(TextUtil.byteToHexString(port >> 8 & 0xff).toUpperCase()).append(':');
        sb.append(TextUtil.byteToHexString(port & 0xff).toUpperCase());
      } else
      {
        StringTokenizer st = new StringTokenizer(mac, ": ");
        for(; st.hasMoreTokens(); sb.append(':'))
          sb.append(st.nextToken().toUpperCase());

        if(sb.length() > 0)
          sb.setLength(sb.length() - 1);
      }
      break;

    case 2:
      if(mac.indexOf('.') < 0)
      {
        StringTokenizer st = new StringTokenizer(mac, ": ");
        if(st.countTokens() < 6)
          return mac;
        for(int i = 0; i < 4; i++)
          sb.append(Integer.parseInt(st.nextToken(), 16)).append('.');

        // Turns the dot after the fourth octet into the colon before the port.
        sb.setCharAt(sb.length() - 1, ':');
        // Each port token is masked to one byte before the two are joined high then low.
        port = Integer.parseInt(st.nextToken(), 16) & 0xff;
        port <<= 8;
        port |= Integer.parseInt(st.nextToken(), 16) & 0xff;
        sb.append("0x").append(Integer.toHexString(port).toUpperCase());
      } else
      {
        // Text that is already dotted is kept as it is.
        sb.append(mac);
      }
      break;
    }
    return sb.toString();
  }

  @Override
public Type getType()
  {
    return TYPE;
  }

  /**
   * Flags 0 with no default argument; invoking it runs doLoadMac.
   */
  public static final Action loadMac = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BBacnetAddressFE.class);
  private BBacnetAddress address;
  /**
   * Each lookup falls back to the English text when the lexicon has no entry.
   */
  static Lexicon lex = UiLexicon.makeUiLexicon(com.tridium.bacnet.ui.fe.BBacnetAddressFE.class);
  static String lexNetNum = lex.get("bacnetAddress.networkNumber", "Network Number");
  static String lexMacAddr = lex.get("bacnetAddress.macAddress", "MAC Address");
  static String lexMacStyle = lex.get("bacnetAddress.macStyle", "MAC Address Style");
  static String lexMacTypeUnknown = lex.get("bacnetAddress.macType.Unknown", "Unknown");
  static String lexMacTypeEthernet = lex.get("bacnetAddress.macType.Ethernet", "Ethernet");
  static String lexMacTypeIP = lex.get("bacnetAddress.macType.IP", "IP");
  static String lexMacTypeMSTP = lex.get("bacnetAddress.macType.MSTP", "MSTP/Other");
  /**
   * Two columns, so the add order in the constructor pairs each label with its control on one row.
   */
  private BGridPane editPane = new BGridPane(2);
  private BTextField networkNumber = new BTextField();
  private BTextField macAddress = new BTextField();
  private BListDropDown macType = new BListDropDown();
  private BLabel styleLabel = new BLabel(lexMacStyle);

}
