package com.tridium.ccn.util;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.enums.BCcnAlarmStatusEnum;
import com.tridium.ccn.enums.BCcnForceStatusEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;

/**
 * CcnRspPicUtil is a utility class for extracting the 
 * CCN specific response data from the PIC Table responses
 *
 */
public final class CcnRspPicUtil extends CcnRspPicPocUtil implements CcnErrorCodes
{

  /**
   * PIC accessors accept any of these table types. Values come from block 5, status bytes from
   * block 6, and variable numbers from block 9.
   */
  public static int[] EXPECTED_PIC_TBL_TYPES = new int[]
  {
    16,
    17,
    18,
    19,
    23
  };

  /**
   * method setProxyReadStatus
   * set the field status string
   * @param   status     byte, the raw status byte of the field
   * @param   proxy      BCcnProxyExt
   */
  public static void setProxyReadStatus(byte status, BCcnProxyExt proxy)
  {
    // The low 3 bits are the alarm status and the high nibble is the force level.
    int _status = status & 7;

    if (proxy instanceof BCcnInputProxy)
    {
      BCcnInputProxy inputProxy = (BCcnInputProxy)proxy;

      // A discrete point with status 3 is moved to 5, and anything above 5 falls back to 0, so
      // make always receives 0..5.
      if (inputProxy.isDiscrete() && _status == 3)
        _status += 2;
      if (_status > 5)
        _status = 0;
      BCcnAlarmStatusEnum alarmStatusEnum =
        BCcnAlarmStatusEnum.make(_status);

      // Masked after the shift, so a sign-extended byte still yields 0..15.
      int _force = (status >> 4) & 0x0000000f;
      BCcnForceStatusEnum forceLevelEnum =
        BCcnForceStatusEnum.make(_force);

      inputProxy.setForceLevel(CcnEnumsUtil.setProperForceLevel(forceLevelEnum.getTag()));
      // Only force level 4 marks the proxy overridden; every other level clears the flag.
      if (_force == 4)
        inputProxy.setOverridden(true);
      else inputProxy.setOverridden(false);

      String alarmStatus;
      // Normal shows as an empty string, and hardware communication errors show as "COMM...". Any
      // other status shows its enum tag.
      if (alarmStatusEnum.getTag().equalsIgnoreCase("normal"))
      {
              alarmStatus = "";
      }
      else if (alarmStatusEnum.getTag().equalsIgnoreCase("HardwareCommError"))
      {
              alarmStatus = "COMM...";
      }
      else
      {
              alarmStatus = alarmStatusEnum.getTag();
      }

      inputProxy.setFieldStatus(alarmStatus);
    }//end instance of
  } //end setProxyReadStatus

  /**
   * method setProxyReadValue
   * extract the data from the byte string of the table for this point.
   * It will only set the value if the point is an input proxy.
   * @param    rsp             CcnResponseMessage
   * @param    index           int, which point to look for in the array.
   * @param    proxy           BCcnProxyExt
   */
  public static void setProxyReadValue(CcnResponseMessage rsp,
          int index,
          BCcnProxyExt proxy)
  {
    // Unlike getValue, a wrong table type or a wrong block is ignored silently, not thrown.
    if (!isTableType(rsp.getTableType(), EXPECTED_PIC_TBL_TYPES))
      return;

    if (proxy instanceof BCcnInputProxy)
    {
      int blockNo = parseBlockNo(rsp);

      if (5 == blockNo)
      {
        byte[] buf = rsp.getResponseBuffer().getResponseData();

        String strValue = getNextValue(buf, index, proxy);

        ((BCcnInputProxy)proxy).setValue(strValue);
      }
    }
  } //end setProxyReadValue

  /**
   * get the value from the PIC table
   * this method would be used to get the points associated with
   * a group from a PIC table response.
   *
   * @param    rsp             CcnResponseMessage
   * @param    index           int, the point index in the array
   * @return   String the 'value' of the field
   */
  public static String getValue(CcnResponseMessage rsp,
          int index,
          BCcnProxyExt entry)
          throws CcnException
  {
    // check the table type
    checkTableType(rsp.getTableType(), EXPECTED_PIC_TBL_TYPES);

    int blockNo = parseBlockNo(rsp);

    if (5 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return getNextValue(buf, index, entry);
    }
    else
      throw new CcnException(6488167, "PicTable - Need block 5"
        + " to getValue");

  } //end getValue

  /**
   * get the value from the PIC table
   * this method would be used to get the points associated with
   * a specific group of fields from a PIC table response.
   *
   * @param    rsp             CcnResponseMessage
   * @param    index           int, the point index in the array
   * @return   String the 'value' of the field
   */
  public static String getValue(CcnResponseMessage rsp,
          int index,
          BCcnPointEntry entry)
          throws CcnException
  {
    // check the table type
    checkTableType(rsp.getTableType(), EXPECTED_PIC_TBL_TYPES);

    int blockNo = parseBlockNo(rsp);

    if (5 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return getNextValue(buf, index, entry);
    }
    else
      throw new CcnException(6488167, "PicTable - Need block 5"
        + " to getValue");
  } //end getValue - PicPointEntry

  /**
   * set the status for this proxy
   * @param   rsp             CcnResponseMessage the response for 1 field
   * @param   proxy           BCcnProxyExt
   */
  public static void setStatus(CcnResponseMessage rsp, BCcnProxyExt proxy)
          throws CcnException
  {
    // A missing response or missing data leaves the proxy unchanged, so no exception reaches the
    // poller.
    if ((rsp == null) ||
            (rsp.getResponseBuffer() == null) ||
            (rsp.getResponseBuffer().getResponseData() == null))
    {
      return;
    }

    // check the table type
    checkTableType(rsp.getTableType(), EXPECTED_PIC_TBL_TYPES);

    int blockNo = parseBlockNo(rsp);

    // Any block other than 6 returns without an error, whereas getStatus throws in that case.
    if (6 == blockNo)
    {
      byte[] buf = (byte[])rsp.getResponseBuffer().getResponseData();

      // Status bytes are one per field, starting at offset 3, so field index 0 is at buf[3].
      setProxyReadStatus(buf[3+proxy.getFieldIndex()], proxy);
    }
  } //end setStatus

  /**
   * get the status for PointEntry
   */
  public static byte getStatus(CcnResponseMessage rsp,
          int index)
          throws CcnException
  {
    // check the table type
    checkTableType(rsp.getTableType(), EXPECTED_PIC_TBL_TYPES);

    int blockNo = parseBlockNo(rsp);

    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      return buf[3+index];
    }
    else
      throw new CcnException(6488167, "PicTable - Need block 6"
        + " to getStatus");
  } //end getStatus

  /**
   * method getVariableNum
   * get the variable number for a field.
   */
  public static int getVariableNum(CcnResponseMessage rsp,
          int index)
          throws CcnException
  {
    // check the table type
    checkTableType(rsp.getTableType(), EXPECTED_PIC_TBL_TYPES);

    int blockNo = parseBlockNo(rsp);

    if (9 == blockNo)
    {
      byte[] buf = (byte[])rsp.getResponseBuffer().getResponseData();
      // Two bytes per field from offset 3, big-endian unsigned. Index 2 reads buf[7] and buf[8].
      return ((((buf[3+(index*2)] & 0xff
      ) << 8) | (buf[3+(index*2)+1] & 0xff))
              & 0xffff);
    }
    else
      throw new CcnException(6488167, "PicTable - Need block 9"
        + " to getVariableNum");
  } //end getVariableNum

} //end class CcnRspPicUtil
