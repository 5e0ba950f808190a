/*
 * Constants shared by the remote I/O message classes: module address limits, module type codes,
 * message type codes, status codes, named boolean flags and two fixed byte arrays.
 * NrioMessage.getByteArray builds a frame in the order address, length, type, status, data. Its
 * fourth byte (index 3) is therefore the status byte that STATUS_OFFSET names. The message type
 * and status codes below are the values carried in the third and fourth bytes.
 */
package com.tridium.nrio.messages;

/**
 *  NrioMessageConst
 *   provides the constants used for messages sent to
 *   the remote I/O modules.
 *
 */
public interface NrioMessageConst
{
  public static final int MAX_REMOTE_SECURITY_MODULES   = 0x0f;
  public static final int MAX_MODULE_ADDRESS   = 0x10;

  /**
   * NrioMessage.getByteArray writes 2 + data length as the length byte, which counts the type and
   * status bytes as well as the data.
   */
  public final static int HEADER_SIZE = 2;

  public final static int SOH         = 2;
  public final static int BASE_READER = 6;
  public final static int REMOTE_READER = 7;
  public final static int REMOTE_IO   = 8;

  /**
   * UnconfiguredModuleReply.isReader compares the module type it reads against REMOTE_IO only, so
   * all of these other codes count as readers there.
   */
  public final static int REMOTE_GP_IO        = 9;
  public final static int REMOTE_IO_V1        = 10;
  public final static int REMOTE_IO_34_PRI    = 11;
  public final static int REMOTE_IO_34_SEC    = 12;

  public final static int BROADCAST_ADDR = 0xBC;
  public final static int MAX_MEMORY_DOWN_LOAD_SIZE     = 64;
  /**
   * Twice the maximum download size, that is 128.
   */
  public final static int DOWN_LOAD_MESSAGE_SIZE        = MAX_MEMORY_DOWN_LOAD_SIZE * 2;

    /**
     * Message Types
     */

    public final static int MSG_QUERY_UNCONFIG         = 1;
    /**
     * These values go into the type byte of a frame. A received type byte is masked to the range
     * 0–255.
     */
    public final static int MSG_SET_LOGICAL_ADDRESS    = 2;
    public final static int MSG_PING                   = 3;
    public final static int MSG_RESET_CR               = 4;
    public final static int MSG_RD_BUILD_INFO          = 5;
    public final static int MSG_WR_CR_CONFIG           = 6;
    public final static int MSG_RD_CR_CONFIG           = 7;
    public final static int MSG_IO_STATUS              = 8;
    public final static int MSG_WR_DO_DATA             = 9;
    public final static int MSG_WR_CODE_DNLD_START     = 10;
    public final static int MSG_WR_CODE_DNLD_STOP      = 11;
    public final static int MSG_WR_CODE_DNLD_DATA      = 12;
    public final static int MSG_RD_INFO_MEMORY         = 14;
    public final static int MSG_CLEAR_INFO_MEMORY      = 15;
    public final static int MSG_RD_SCALE_OFFSET        = 18;
    public final static int MSG_WR_IO_DEFAULT_START    = 20;
    public final static int MSG_WR_IO_DEFAULT_MAP      = 21;
    public final static int MSG_RD_IO_DEFAULT_MAP      = 22;

    // message status offset
    public final static int STATUS_OFFSET = 3;

    // message status
    public final static int MESSAGE_STATUS_OK    = 0;
    public final static int MESSAGE_STATUS_ERR0R = 1;
    /**
     * 0xff is the largest value the status byte can hold once it is masked with & 0xff during
     * decoding.
     */
    public final static int DOWNLOAD_IN_PROGRESS = 0xff;

    /**
     * Named true and false values for boolean arguments; IS_REVERSE and IS_NORMAL are the two
     * settings of the same flag.
     */
    public final static boolean IS_REVERSE = true;
    public final static boolean IS_NORMAL  = false;
    public final static boolean ADD_ALARM = true;
    public final static boolean ALARM_ON_INACTIVE = false;
    public final static boolean ALARM_ON_ACTIVE   = true;

    public final static boolean IS_STRIKE  = true;
    public final static boolean IS_ENABLED = true;

    public final static boolean IS_SDI     = true;

  /**
   * An empty array, so sharing this single instance exposes no contents.
   */
  public static final byte[] NULL_BA = new byte[0];

  /**
   * Seven zero bytes.
   */
  public static final byte[] pad = {0,0,0,0,0,0,0};
}
