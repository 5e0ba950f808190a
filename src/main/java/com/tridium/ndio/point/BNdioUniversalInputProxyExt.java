/*
 * Base for universal-input proxies that keeps the board's UI type for the address matched to the
 * point type. On start it writes the expected UI type once. The stricter pointSynchronized then
 * verifies the type on the board, rewriting it when it differs, before marking the point synced.
 */
package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioIoTypeEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioUniversalInputProxyExt is the base class for proxy extensions
 * on Ndio universal inputs.  It keeps the ui type configured on the
 * board in step with the point type.
 *
 */
public abstract class BNdioUniversalInputProxyExt extends BNdioProxyExt
{


// Register the Type
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioUniversalInputProxyExt.class);

///////////////////////////////////////////////////////////////////////////
// lifecycle
///////////////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    try
    {
      // A failure here is only traced, so start continues, and pointSynchronized retries the write
      // later.
      getBoard().writeUIType(getAddress(), getUiType());
    }
    catch (Exception e)
    {
      log.trace("Unable to initialize ui type", e);
    }
  }

  public BNdioIoTypeEnum getIoType()
  {
    return BNdioIoTypeEnum.universalInput;
  }

  // maps the point type ordinal to the board's ui type code
  private int getUiType()
  {
    // Ordinals 0, 1, 2 and 3 map to codes 1, 2, 3 and 5; for example, ordinal 3 returns 5. Any
    // other ordinal logs an error and returns -1.
    switch (getPointType().getOrdinal())
    {
      case 0:
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 5;
      default:
        log.error("BNdioProxyExt: getIOType returned invalid ui type");
        return -1;
    }
  }

  protected boolean pointSynchronized()
  {
    if (!getNdioNetwork().isKeepAliveStarted())
    {
      return false;
    }
    if (getBoard().isDown())
    {
      return false;
    }
    if (getBoard().isFault())
    {
      return false;
    }
    if (isFatalFault())
    {
      return false;
    }
    if (isConfigFault())
    {
      return false;
    }
    if (getSynced())
    {
      return true;
    }

    // Reached only when synced is false. The board's type is read and, on a mismatch, written and
    // read back. A second mismatch or any exception calls readFail and leaves synced false, so the
    // next call retries.
    try
    {
      log.trace("checkSynchronization: checking synchronization for " + getPointType() + " @ " + getAddress());

      // do actual sync check
      getBoard();
      int uiNewType = getUiType();
      int uiOldType = getBoard().readUIType(getAddress());
      if (uiOldType != uiNewType)
      {
        getBoard().writeUIType(getAddress(), uiNewType);
        uiOldType = getBoard().readUIType(getAddress());
        if (uiOldType != uiNewType)
        {
          readFail("synchronization failed trying to update " + getPointType() + " @ " + getAddress());
          return false;
        }
      }
    }
    catch (Exception e)
    {
      readFail("unable to synchronize ui type: " + e.getMessage());
      return false;
    }
    // Once set, later calls return at the getSynced check without touching the board.
    setSynced(true);
    return true;
  }
}
