// Stand-in for the hardware scan platform service (com.tridium.platHwScan, the module part not in this
// tree): a poll reads the controller's base board code and the function codes of its option cards
// from the board, finds the board model of that code among the registered BBaseBoard types and has
// it configure itself; the board is the service's "baseBoardType" slot. The stand-in host has no
// board to read: a poll reports that none was found (status empty). In simulation the codes are the
// service's simulatedBoardCode and simulatedOptionCardCodes, and the board is configured as
// simulated.
package com.tridium.platHwScan;

import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import com.tridium.platform.BPlatformService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.util.CompUtil;

public class BHardwareScanService
  extends BPlatformService
{
  public static final Property status = newProperty(1, BHwScanStatusEnum.none, null);
  public static final Property simulation = newProperty(0, false, null);
  public static final Property simulatedBoardCode = newProperty(0, "", null);
  public static final Property simulatedOptionCardCodes = newProperty(0, "FF FF", null);

  public BHwScanStatusEnum getStatus() { return (BHwScanStatusEnum)get(status); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHardwareScanService.class);

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** The board found by the last poll, or null when none was. */
  public BBaseBoard getBaseBoardType() { return (BBaseBoard)get("baseBoardType"); }

  /** The board's port whose name is the description of its reference row, or null. */
  public BPort getPort(String description)
  {
    BBaseBoard board = getBaseBoardType();
    return board == null ? null : findPort(board, description);
  }

  private static BPort findPort(BComponent c, String name)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BPort && (kid.getName().equals(name) || c.getDisplayName(kid.getPropertyInParent(), null).equals(name))) return (BPort)kid;
      BPort p = findPort(kid, name);
      if (p != null) return p;
    }
    return null;
  }

  /** Scans the board. */
  @Override
  public void doPoll(Context cx)
  {
    boolean sim = getBoolean(simulation);
    String boardCode = sim ? getString(simulatedBoardCode) : null;   // no board to read on this host
    if (boardCode == null || boardCode.isEmpty())
    {
      log.warning("No base board found" + (sim ? " (no simulated board code)" : ""));
      set(status, BHwScanStatusEnum.empty, null);
      return;
    }
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BBaseBoard.TYPE.getTypeInfo()))
    {
      BBaseBoard board = (BBaseBoard)t.getInstance();
      if (!board.getBoardCode().equalsIgnoreCase(boardCode)) continue;
      Array<String> codes = new Array<>(String.class);
      for (String code : getString(simulatedOptionCardCodes).trim().split("\\s+")) codes.add(code);
      board.autoConfig(codes, sim);
      CompUtil.setOrAdd(this, "baseBoardType", board, 1, null, null);
      set(status, BHwScanStatusEnum.available, null);
      return;
    }
    log.warning("Unknown base board code " + boardCode);
    set(status, BHwScanStatusEnum.empty, null);
  }

  public static final Lexicon lex = Lexicon.make("platHwScan");
  public static final Logger log = Logger.getLogger("platHwScan");
}
