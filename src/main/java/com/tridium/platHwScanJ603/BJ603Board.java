package com.tridium.platHwScanJ603;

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
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * Component class for J603 baseboard and option cards
 */
public class BJ603Board extends BBaseBoard
{
  //region Property "LAN1"
  /**
   * Slot for the {@code LAN1} property.
   * Ethernet port associated with the first Ethernet port on the main baseboard
   * @see #getLAN1
   * @see #setLAN1
   */
  public static final Property LAN1 = newProperty(1, new BEthernetPort("en0"), null);

  /**
   * Get the {@code LAN1} property.
   * Ethernet port associated with the first Ethernet port on the main baseboard
   * @see #LAN1
   */
  public BEthernetPort getLAN1() { return (BEthernetPort)get(LAN1); }

  /**
   * Set the {@code LAN1} property.
   * Ethernet port associated with the first Ethernet port on the main baseboard
   * @see #LAN1
   */
  public void setLAN1(BEthernetPort v) { set(LAN1, v, null); }
  //endregion Property "LAN1"

  //region Property "LAN2"
  /**
   * Slot for the {@code LAN2} property.
   * Ethernet port associated with the second Ethernet port on the main baseboard
   * @see #getLAN2
   * @see #setLAN2
   */
  public static final Property LAN2 = newProperty(1, new BEthernetPort("en1"), null);

  /**
   * Get the {@code LAN2} property.
   * Ethernet port associated with the second Ethernet port on the main baseboard
   * @see #LAN2
   */
  public BEthernetPort getLAN2() { return (BEthernetPort)get(LAN2); }

  /**
   * Set the {@code LAN2} property.
   * Ethernet port associated with the second Ethernet port on the main baseboard
   * @see #LAN2
   */
  public void setLAN2(BEthernetPort v) { set(LAN2, v, null); }
  //endregion Property "LAN2"

  //region Property "COM1"
  /**
   * Slot for the {@code COM1} property.
   * Serial Port associated with the the COM1 port on the main baseboard
   * @see #getCOM1
   * @see #setCOM1
   */
  public static final Property COM1 = newProperty(1, new BPort(BPortTypeEnum.rs232, "tridium:serial", "COM"), null);

  /**
   * Get the {@code COM1} property.
   * Serial Port associated with the the COM1 port on the main baseboard
   * @see #COM1
   */
  public BPort getCOM1() { return (BPort)get(COM1); }

  /**
   * Set the {@code COM1} property.
   * Serial Port associated with the the COM1 port on the main baseboard
   * @see #COM1
   */
  public void setCOM1(BPort v) { set(COM1, v, null); }
  //endregion Property "COM1"

  //region Property "COM2"
  /**
   * Slot for the {@code COM2} property.
   * Serial Port associated with the the COM2 port on the main baseboard
   * @see #getCOM2
   * @see #setCOM2
   */
  public static final Property COM2 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null);

  /**
   * Get the {@code COM2} property.
   * Serial Port associated with the the COM2 port on the main baseboard
   * @see #COM2
   */
  public BPort getCOM2() { return (BPort)get(COM2); }

  /**
   * Set the {@code COM2} property.
   * Serial Port associated with the the COM2 port on the main baseboard
   * @see #COM2
   */
  public void setCOM2(BPort v) { set(COM2, v, null); }
  //endregion Property "COM2"

  //region Property "LON1"
  /**
   * Slot for the {@code LON1} property.
   * LON Port on the main baseboard
   * @see #getLON1
   * @see #setLON1
   */
  public static final Property LON1 = newProperty(1, new BPort(BPortTypeEnum.lon, "tridium:lonworks"), null);

  /**
   * Get the {@code LON1} property.
   * LON Port on the main baseboard
   * @see #LON1
   */
  public BPort getLON1() { return (BPort)get(LON1); }

  /**
   * Set the {@code LON1} property.
   * LON Port on the main baseboard
   * @see #LON1
   */
  public void setLON1(BPort v) { set(LON1, v, null); }
  //endregion Property "LON1"

  //region Property "optionSlot1"
  /**
   * Slot for the {@code optionSlot1} property.
   * Models the single slot available for an optional expansion card
   * @see #getOptionSlot1
   * @see #setOptionSlot1
   */
  public static final Property optionSlot1 = newProperty(1, new BOptionSlot(1), null);

  /**
   * Get the {@code optionSlot1} property.
   * Models the single slot available for an optional expansion card
   * @see #optionSlot1
   */
  public BOptionSlot getOptionSlot1() { return (BOptionSlot)get(optionSlot1); }

  /**
   * Set the {@code optionSlot1} property.
   * Models the single slot available for an optional expansion card
   * @see #optionSlot1
   */
  public void setOptionSlot1(BOptionSlot v) { set(optionSlot1, v, null); }
  //endregion Property "optionSlot1"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJ603Board.class);

  //endregion Type

  // creates all ports and option cards for the baseboard
  @Override
  public void autoConfig(Array<String> optCardCodes, boolean sim)
  {
    // Simulation is set first because initializeStandardPorts and configureOptionSlot read it to
    // skip port owner and status scans.
    setSimulation(sim);
    // The host model is uppercased before the lexicon lookup, so lexicon keys for product models
    // must be uppercase.
    setProductModel(lex.getText(Nre.getHostModel().toUpperCase()));
    initializeStandardPorts();
    // These counters are set after the standard ports and before the option slot so card ports are
    // numbered after the fixed ones: COM1-2 and LAN1-2 come first so the next are 3, and LON1
    // makes the next LON 2.
    nextSerialPort = 3;
    nextLonPort = 2;
    nextLanPort = 3;
    // Precondition: optCardCodes holds at least two entries, the two function codes for option
    // slot 1; fewer throws when the codes are read.
    configureOptionSlot(getOptionSlot1(), optCardCodes.get(0), optCardCodes.get(1));
  }

  /**
   * Get the board code
   */
  @Override
  public String getBoardCode()
  {
    // Fixed code identifying this baseboard type.
    return BASE_BOARD_CODE;
  }


  @Override
  public Vector<BHardwareRef> getHardwareRefs()
  {
    Vector<BHardwareRef> v = new Vector<BHardwareRef>();

    // create hardware references
    for (int i = 1; i <= HARDWARE_REF_COUNT; ++i)
    {
      switch(i)
      {
        case 1:  // LON
        {
          v.addElement(makeBaseboardCommRef(i, getLON1()));
          break;
        }
        case 2: // BASEBOARD
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.npm6eBoard")));
          break;
        }
        case 3: // LAN 2
        {
          v.addElement(makeBaseboardCommRef(i, getLAN2()));
          break;
        }
        case 4:  // LAN 1
        {
          v.addElement(makeBaseboardCommRef(i, getLAN1()));
          break;
        }
        case 5:  // COM1
        {
          v.addElement(makeBaseboardCommRef(i, getCOM1()));
          break;
        }
        case 6:  // COM2
        {
          v.addElement(makeBaseboardCommRef(i, getCOM2()));
          break;
        }
        case 7: // BIAS JUMPER
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.biasJumper")));
          break;
        }
        case 8: // UNIVERSAL INPUTS
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.universalInputs")));
          break;
        }
        case 9: // RELAY OUTPUTS
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.relayOutputs")));
          break;
        }
        case 10: // RELAYS
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.relays")));
          break;
        }
        case 11: // POWER
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.powerConnector")));
          break;
        }
        case 12: // JUMPER
        {
          v.addElement(makeJumperRef(i));
          break;
        }
        case 13: // LEDS
        {
          v.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.leds")));
          break;
        }
        case 14:  // OPTION SLOT
        {
          BOptionSlot slot = getOptionSlot1();
          v.addElement(makeSlotRef(i, slot));
          // An empty slot contributes only its slot reference; a filled slot adds one reference
          // per card port, numbered from 1 under the same index 14.
          if (!slot.isEmpty())
          {
            BOptionCard optionCard = (BOptionCard)slot.getContents();
            // The card is leased so its child ports are loaded before they are listed.
            optionCard.lease(1);
            BPort[] cardPorts = optionCard.getChildren(BPort.class);
            for (int j = 0; j < cardPorts.length; ++j)
              v.addElement(makePortRef(i, j+1, cardPorts[j]));
          }

          break;
        }
      }
    }


    return v;
  }

  public String getImagesDirectory() { return lex.getText(IMAGES_DIR); }

  public String getView(BObject v) { return lex.getText(VIEW); }

  // Create, configure and associate an OptionCard with this board
  public void configureOptionSlot(BOptionSlot slot, String functionCode1, String functionCode2)
  {
    // clear the slot before adding a card
    slot.removeAll();

    // if the slot contains a legitimate card code
    // add a corresponding OptionCard
    if (!(functionCode1.equalsIgnoreCase("FF") && functionCode2.equalsIgnoreCase("FF")))
    {
      // The catalog key is the two function codes joined by one space, e.g. "12" and "A0" give "12
      // A0"; the unknown-card branch below stores the same key so both paths identify a card the
      // same way.
      BOptionCard cardTemplate = BOptionCard.lookup(functionCode1 + " " + functionCode2);
      // if the card code is unknown
      if (cardTemplate == null)
        // add an "unknown card" to the slot
        slot.addCard(new BOptionCard(BHardwareScanService.lex.getText("unknownOptionCard",
          new Object[] {functionCode1, functionCode2}),
          functionCode1 + " " + functionCode2));
      else
      {
        // the card code is known
        // add an instance of the card
        BOptionCard optionCard = (BOptionCard)cardTemplate.newCopy(true);
        slot.addCard(optionCard);

        // adjust display names and ports based on OptionCard specs
        BPort[] ports = optionCard.getPorts();
        for (int i = 0; i < ports.length; ++i)
        {
          // Null entries in the port array are skipped, but the index still advances, so later
          // ports keep their position-based names.
          if (ports[i] != null)
          {
            BPort port = ports[i];
            if (optionCard.getUsesCom())
            {
              // COM-type card ports are named by prefix plus slot number rather than by
              // makePortName, so with one slot the card port takes suffix 1 regardless of its
              // index.
              optionCard.rename(optionCard.getProperty(port.getName()), port.getPrefix() + slot.getSlotNumber(), null);
              // A card that uses COM shares the baseboard COM1 line, so only one of the two can be
              // in use: if COM1 is held by the serial shell the card port is marked unavailable,
              // otherwise COM1 is marked unavailable and the card port is scanned.
              if (getCOM1().getStatus().equals(BHwScanStatusEnum.serialShell))
                port.setStatus(BHwScanStatusEnum.unavailable);
              else
              {
                getCOM1().setStatus(BHwScanStatusEnum.unavailable);
                // In simulation no owner or status scan runs, so the port keeps its default
                // status.
                if (simulation == false)
                  port.initOwnerAndStatus();
              }
            }
            else
            {
              // Non-COM card ports get names from makePortName using their 1-based position on the
              // card; this relies on the next* counters set in autoConfig before the slot is
              // configured.
              optionCard.rename(optionCard.getProperty(port.getName()), makePortName(i + 1, port.getPrefix()), null);
              if (simulation == false)
                port.initOwnerAndStatus();
            }
          }
        }
      }
    }

    // if no card was added
    if (slot.isEmpty())
      slot.add("Contents", BHwScanStatusEnum.empty, 3);  // update status to 'empty'
  }

  // not the most efficient way to rename these slots
  private void initializeStandardPorts()
  {
    setDisplayName(COM1, BFormat.make("COM".toUpperCase()+"1"), null);
    setDisplayName(COM2, BFormat.make("COM".toUpperCase()+"2"), null);
    setDisplayName(LAN1, BFormat.make("LAN".toUpperCase()+"1"), null);
    setDisplayName(LAN2, BFormat.make("LAN".toUpperCase()+"2"), null);
    setDisplayName(LON1, BFormat.make("LON".toUpperCase()+"1"), null);

    // Standard ports are only scanned for owner and status on real hardware; LAN ports need status
    // alone.
    if (simulation == false)
    {
      // get ports and set owner/status as appropriate for comPort scan
      getCOM1().initOwnerAndStatus();
      getCOM2().initOwnerAndStatus();
      getLAN1().initStatus();
      getLAN2().initStatus();
      getLON1().initOwnerAndStatus();
    }
  }



  private static final Lexicon lex = Lexicon.make(BJ603Board.class);

  private static final String BASE_BOARD_CODE   = "07";
  private static final String VIEW              = "pxView";
  private static final String IMAGES_DIR        = "imageDir";

  private final static int BASE_LAN_PORT       = 3;
  private final static int BASE_LON_PORT       = 2;
  private final static int BASE_SERIAL_PORT    = 3;
  private static final int HARDWARE_REF_COUNT  = 14;
}
