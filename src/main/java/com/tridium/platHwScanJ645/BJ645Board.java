package com.tridium.platHwScanJ645;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BEthernetPort;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;
import com.tridium.sys.Nre;

import java.util.Vector;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

public class BJ645Board extends BBaseBoard
{

////////////////////////////////////////////////////////////////
// LAN ports
////////////////////////////////////////////////////////////////

/*
 The JACE 6000 Baseboard has two LAN ports, "en0" and "en1".
 Provide display names of "LAN1" and "LAN2", as they are shown silkscreened
 on the board.
 */

  /**
   * Slot: LAN1
   */
  public static final Property LAN1 = newProperty(Flags.READONLY, new BEthernetPort("en0"), null);
  public BEthernetPort getLAN1() { return (BEthernetPort)get(LAN1); }
  public void setLAN1(BEthernetPort v) { set(LAN1, v, null);}

  /**
   * Slot: LAN2
   */
  public static final Property LAN2 = newProperty(Flags.READONLY, new BEthernetPort("en1"), null);
  public BEthernetPort getLAN2() { return (BEthernetPort)get(LAN2); }
  public void setLAN2(BEthernetPort v) { set(LAN2, v, null); }

////////////////////////////////////////////////////////////////
// Serial Ports
////////////////////////////////////////////////////////////////

/*
 The JACE 6000 Baseboard has 6 serial ports.
 Two RS232 and four RS485
 */

  /**
   * Slot: cOM1
   */
  public static final Property COM1 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs232, "tridium:serial","COM"), null);
  public BPort getCOM1() { return (BPort)get(COM1); }
  public void setCOM1(BPort v) { set(COM1, v, null);}

  /**
   * Slot: cOM2
   */
  public static final Property COM2 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs232, "tridium:serial","COM"), null);
  public BPort getCOM2() { return (BPort)get(COM2); }
  public void setCOM2(BPort v) { set(COM2, v, null);}

  /**
   * Slot: cOM3
   */
  public static final Property COM3 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs485, "tridium:serial","COM"), null);
  public BPort getCOM3() { return (BPort)get(COM3); }
  public void setCOM3(BPort v) { set(COM3, v, null);}

  /**
   * Slot: cOM4
   */
  public static final Property COM4 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs485, "tridium:serial","COM"), null);
  public BPort getCOM4() { return (BPort)get(COM4); }
  public void setCOM4(BPort v) { set(COM4, v, null);}

  /**
   * Slot: cOM5
   */
  public static final Property COM5 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs485, "tridium:serial","COM"), null);
  public BPort getCOM5() { return (BPort)get(COM5); }
  public void setCOM5(BPort v) { set(COM5, v, null);}

  /**
   * Slot: cOM6
   */
  public static final Property COM6 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs485, "tridium:serial","COM"), null);
  public BPort getCOM6() { return (BPort)get(COM6); }
  public void setCOM6(BPort v) { set(COM6, v, null);}

////////////////////////////////////////////////////////////////
// LON port
////////////////////////////////////////////////////////////////

  /**
   * Slot: LON1
   */
  public static final Property LON1 = newProperty(Flags.READONLY, new BPort(BPortTypeEnum.lon, "tridium:lonworks"), null);
  public BPort getLON1() { return (BPort)get(LON1); }
  public void setLON1(BPort v) { set(LON1, v, null);}

////////////////////////////////////////////////////////////////
// OptionSlots
////////////////////////////////////////////////////////////////

  public static final Property optionSlot1 = newProperty(Flags.READONLY, new BOptionSlot(1), null);
  public BOptionSlot getOptionSlot1() { return (BOptionSlot)get(optionSlot1); }
  public void setOptionSlot1(BOptionSlot v) { set(optionSlot1, v, null);}

////////////////////////////////////////////////////////////////
// BBaseBoard Overrides
////////////////////////////////////////////////////////////////

  /**
   * @return the type for the board, BJ645Board.TYPE
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJ645Board.class);

  /**
   * Auto-configure non-optional hardware component specific to the JACE 6000 including
   * communications ports and option slots
   */
  public void autoConfig(Array<String> optCardCodes, boolean simulation)
  {
    // Simulation must be set first, because initializeStandardPorts and configureOptionSlot both
    // skip live port initialization when it is true.
    setSimulation(simulation);
    // The product model is the host model upper-cased and then used as a lexicon key, so it
    // resolves to whatever text the lexicon holds for that key.
    setProductModel(lex.getText(Nre.getHostModel().toUpperCase()));

    initializeStandardPorts();

    // These counters are reset only after the standard ports are set up, so any port numbering
    // done while the option card is configured starts from fixed bases: serial at 7, LON at 2, LAN
    // at 3.
    nextSerialPort = BASE_SERIAL_PORT;
    nextLonPort = BASE_LON_PORT;
    nextLanPort = BASE_LAN_PORT;

    // Index 0 and 1 are read unchecked, so optCardCodes must hold at least two function codes or
    // get throws; they name the card in the one option slot.
    configureOptionSlot(getOptionSlot1(), optCardCodes.get(0), optCardCodes.get(1));
  }

  /**
   * @return the board family code specific to the JACE 6000
   */
  public String getBoardCode() { return BASE_BOARD_CODE; }

  /**
   * @return a Vector of the hardware components present on the JACE 6000 to be used in hardware check
   */
  public Vector<BHardwareRef> getHardwareRefs()
  {
    Vector<BHardwareRef> v=new Vector<>();
    // References 1 to 15 follow a fixed order, not the order the ports are declared in, and each
    // index is also passed as the reference number; raising HARDWARE_REF_COUNT with no matching
    // case adds nothing.
    for(int i=1; i<=HARDWARE_REF_COUNT; i++)
    {
      switch(i)
      {
        case 1 : { v.addElement(makeBaseboardCommRef(i, getLON1()));      break; }
        case 2 : { v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.npm6eBoard"))); break; }
        case 3 : { v.addElement(makeBaseboardCommRef(i, getLAN2()));      break; }
        case 4 : { v.addElement(makeBaseboardCommRef(i, getLAN1()));      break; }
        case 5 : { v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.biasJumpers")));     break; }
        case 6 : { v.addElement(makeBaseboardCommRef(i, getCOM3()));      break; }
        case 7 : { v.addElement(makeBaseboardCommRef(i, getCOM4()));      break; }
        case 8 : { v.addElement(makeBaseboardCommRef(i, getCOM1()));      break; }
        case 9 : { v.addElement(makeBaseboardCommRef(i, getCOM2()));      break; }
        case 10: { v.addElement(makeBaseboardCommRef(i, getCOM5()));      break; }
        case 11: { v.addElement(makeBaseboardCommRef(i, getCOM6()));      break; }
        case 12: { v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.powerConnector")));  break; }
        case 13: { v.addElement(makeJumperRef(i)); break; }
        case 14: { v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.leds")));            break; }
        case 15:
        {
          // collect communications ports from any installed option cards and add them to the list
          BOptionSlot slot = getOptionSlot1();
          v.addElement(makeSlotRef(i, slot));
          if(!slot.isEmpty())
          {
            // A non-empty slot is assumed to hold a BOptionCard, as configureOptionSlot only ever
            // adds cards to it.
            BOptionCard optionCard = (BOptionCard)slot.getContents();
            // The card is leased before its children are read so that its ports are loaded when
            // getChildren runs.
            optionCard.lease(1);
            BPort[] cardPorts = (BPort[]) optionCard.getChildren(BPort.class);
            for(int j=0; j < cardPorts.length; j++)
            {
              // Card ports are numbered from 1 under reference 15; a card with three ports gives
              // sub-refs 15.1, 15.2 and 15.3.
              v.addElement(makePortRef(i, j+1, cardPorts[j]));
            }
          }
          break;
        }
      }
    }
    return v;
  }

  /**
   * @return the directory in which images specific to the JACE 6000 are located
   * @see lex
   * @see BBaseBoard
   */
  public String getImagesDirectory() { return lex.getText(IMAGES_DIR); }

  /**
   * @return the view for the JACE 6000
   * @see lex
   * @see BBaseBoard
   */
  public String getView(BObject v) { return lex.getText(VIEW); }

  /********************************************************************************
   * ConfigureOptionSlot()
   * Add option cards to the JACE 6000 option slot and configure their ports
   ********************************************************************************/
  public void configureOptionSlot(BOptionSlot slot, String functionCode1, String functionCode2)
  {
    BOptionCard optionCard;
    BPort[] ports;
    // Existing contents are cleared first, so calling this again replaces the card rather than
    // adding a second one.
    slot.removeAll();

    // if there is an option card, find it in the object tree and add it to the slot
    if(!functionCode1.equalsIgnoreCase("FF") || !functionCode2.equalsIgnoreCase("FF"))
    {
      BOptionCard cardTemplate = BOptionCard.lookup(functionCode1 + " " + functionCode2);
      if(cardTemplate == null)
      {
        // unrecognized card
        slot.addCard(
          new BOptionCard(
            BHardwareScanService.lex.getText("unknownOptionCard", new Object[]{functionCode1, functionCode2}),
            functionCode1  + " " + functionCode2));
      }
      else
      {
        // The card is a deep copy of the looked-up template, so renaming its ports or setting
        // their status leaves the shared template unchanged.
        optionCard=(BOptionCard)cardTemplate.newCopy(true);
        slot.addCard(optionCard);

        ports = optionCard.getPorts();
        for(int i=0; i<ports.length; i++)
        {
          // Null entries in the port array are skipped, so a card may leave gaps and its port
          // numbers still follow the array index.
          if(ports[i] != null)
          {
            BPort port = ports[i];

            if(optionCard.getUsesCom())
            {
              // name the card's com port after the slot number
              optionCard.rename(optionCard.getProperty(port.getName()), port.getPrefix() + slot.getSlotNumber(), null);

              // The option card port and base COM1 cannot both be active

              // If base COM1 runs the serial shell then turn off the option card port
              if(getCOM1().getStatus().equals(BHwScanStatusEnum.serialShell))
              {
                port.setStatus(BHwScanStatusEnum.unavailable);
              }
              // Otherwise turn off base COM1
              else
              {
                getCOM1().setStatus(BHwScanStatusEnum.unavailable);
                // The card port is initialized only when it wins COM1; in simulation its status is
                // left as the copy supplied it.
                if(!simulation) port.initOwnerAndStatus();
              }
            }
            else
            {
              // Ports on other cards are named by their position in the array plus one, with the
              // port prefix.
              optionCard.rename(optionCard.getProperty(port.getName()), makePortName(i+1, port.getPrefix()), null);

              if(!simulation) port.initOwnerAndStatus();
            }
          }
        }
      }
    }

    // An empty slot gets a transient "Contents" marker, which is rebuilt on every configuration
    // and is not saved.
    if(slot.isEmpty())
    {
      slot.add("Contents", BHwScanStatusEnum.empty, Flags.READONLY | Flags.TRANSIENT);
    }
  }

  /**
   * Adjust the JACE 6000's communications ports display names
   * and set the status for each port if the class is operating
   * at runtime
   */
  private void initializeStandardPorts()
  {
    // Display names match the labels on the board; the slot names keep their own spelling.
    setDisplayName(COM1, BFormat.make("COM".toUpperCase() + "1"), null);
    setDisplayName(COM2, BFormat.make("COM".toUpperCase() + "2"), null);
    setDisplayName(COM3, BFormat.make("COM".toUpperCase() + "3"), null);
    setDisplayName(COM4, BFormat.make("COM".toUpperCase() + "4"), null);
    setDisplayName(COM5, BFormat.make("COM".toUpperCase() + "5"), null);
    setDisplayName(COM6, BFormat.make("COM".toUpperCase() + "6"), null);

    setDisplayName(LAN1, BFormat.make("LAN1"), null);
    setDisplayName(LAN2, BFormat.make("LAN2"), null);

    setDisplayName(LON1, BFormat.make("LON1"), null);

    // Live status is read only on real hardware; in simulation ports keep their default status.
    if(!simulation)
    {
      getCOM1().initOwnerAndStatus();
      getCOM2().initOwnerAndStatus();
      getCOM3().initOwnerAndStatus();
      getCOM4().initOwnerAndStatus();
      getCOM5().initOwnerAndStatus();
      getCOM6().initOwnerAndStatus();
      // LAN ports use initStatus, not initOwnerAndStatus, as only serial and LON ports are given
      // an owner here.
      getLAN1().initStatus();
      getLAN2().initStatus();
      getLON1().initOwnerAndStatus();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(BJ645Board.class);

  /**
   * The board family code returned by getBoardCode.
   */
  private static final String BASE_BOARD_CODE = "08";

  /**
   * These are lexicon keys, not literal values; getView and getImagesDirectory return the lexicon
   * text for them.
   */
  private static final String VIEW        = "pxView";
  private static final String IMAGES_DIR  = "imageDir";

  private static final int BASE_LAN_PORT    = 3;
  private static final int BASE_LON_PORT    = 2;
  private static final int BASE_SERIAL_PORT = 7;

  private static final int HARDWARE_REF_COUNT = 15;

}
