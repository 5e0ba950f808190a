/*
 * Loads an Intel hex firmware image into an Nrio device through the network's download messages,
 * logging to the job and the network log. upgradeFirmware parses the file into memory blocks and
 * sends a start message. It then writes the blocks whose base address lies in 0xC000–0xCFFF and
 * sends a stop, then writes the other blocks and sends a second stop. writeMemoryBlock sends each
 * block as data messages whose offset steps by 64 bytes. The device's installed version string
 * shows the outcome, and short sleeps space out the messages.
 */
package com.tridium.nrio.util;

import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.WriteDownLoadData;
import com.tridium.nrio.messages.WriteDownLoadStart;
import com.tridium.nrio.messages.WriteDownLoadStop;
import com.tridium.nrio.util.IntelHexFile.MemoryBlock;

import java.util.Vector;

import javax.baja.file.BIFile;
import javax.baja.job.BJob;
import javax.baja.sys.Clock;

/**
 * FirmwareUpgradeUtils contains methods to perform a firmware load on the specified device.
 */
public class
  FirmwareUpgradeUtils
    implements NrioMessageConst
{
  /**
   * Returns false for a null file, an unparseable file, a null block list, a failed start, a
   * failed 0xC block write or no 0xC block. Writes of the other blocks and both stop responses
   * leave the result unchanged.
   */
  public static boolean
    upgradeFirmware(BNrioNetwork accessNet, BNrioDevice device, BIFile downLoadFile, BJob job)
  {
    if(downLoadFile == null)
    {
        logMessage(accessNet, job, "downloadFile is null!!");
        return false;
    }
    logMessage(accessNet, job," upgrading device: " + device.getDisplayName(null) + " with file " + downLoadFile.getFileName());

    IntelHexFile hexFile = IntelHexFile.make(downLoadFile);

    if(hexFile == null)
    {
        logMessage(accessNet, job, "hexFile is null!!!!!!!!!!!!!!!!!");
        return false;
    }

    Vector<MemoryBlock> memoryBlocks = hexFile.readMemoryBlocks();

    if(memoryBlocks == null)
    {
        logMessage(accessNet, job, "vector is null!!!!!!!!!!!!!!!!!");
        return false;
    }

    long startTicks = Clock.ticks();

    // Every exit after this point overwrites the string with either "upgrade failed" or
    // "upgraded".
    device.setInstalledVersion("upgrading");


    try
    {
      Thread.sleep(100);
    }
    catch(Exception e){}


    WriteDownLoadStart message = new WriteDownLoadStart(device.getAddress());
    NrioMessage response = accessNet.sendDownLoadMessage(message, 0);

      try
      {
        Thread.sleep(100);
      }
      catch(Exception e){}


    // A missing response and a nonzero status are both treated as failure.
    if((response == null) || (response.getStatus() != 0))
    {
      logMessage(accessNet, job,"Aborting - start down load returned error!");
      device.setInstalledVersion("upgrade failed");
      return false;
    }

    boolean doesC000Exist = false;

    // load the data at 0xc000 first
    for(int i = 0; i < memoryBlocks.size(); i++)
    {
      MemoryBlock memBlock = memoryBlocks.elementAt(i);
      // Only base addresses 0xC000 through 0xCFFF give 0xC. For example, 0xC040 >> 12 is 0xC and
      // is written in this pass, while 0x8000 >> 12 is 0x8 and is left for the second pass.
      if((memBlock.baseAddress >> 12) != 0xc)
        continue;
      else
        doesC000Exist = true;

      if(!writeMemoryBlock(accessNet, device.getAddress(), memBlock))
      {
          logMessage(accessNet, job," WriteDownLoad message returned error!!!");
          device.setInstalledVersion("upgrade failed");
          return false;
      }

      try
      {
          Thread.sleep(100);
      }
      catch(Exception e){}
    }

    WriteDownLoadStop stopMsg = new WriteDownLoadStop(device.getAddress());
    response = accessNet.sendDownLoadMessage(stopMsg, 0);

    // This check comes after the stop, so the device receives the stop even when no 0xC block was
    // found.
    if(!doesC000Exist)
    {
        logMessage(accessNet, job, " Oxc000 block does not exist!!!");
        device.setInstalledVersion("upgrade failed");
        return false;
    }

    // load the data at non 0xc000 next
    for(int i = 0; i < memoryBlocks.size(); i++)
    {
      MemoryBlock memBlock = memoryBlocks.elementAt(i);
      if((memBlock.baseAddress >> 12) == 0xc)
        continue;

      try
      {
        Thread.sleep(100);
      }
      catch(Exception e){}

      // Unlike the first pass, a false return here does not stop the remaining blocks from being
      // sent.
      writeMemoryBlock(accessNet, device.getAddress(), memBlock);

      try
      {
        Thread.sleep(100);
      }
      catch(Exception e){}
    }

    stopMsg = new WriteDownLoadStop(device.getAddress());
    response = accessNet.sendDownLoadMessage(stopMsg, 0);


    // This is the difference of two Clock.ticks readings, which is reported as milliseconds.
    long loadTimeMillis = Clock.ticks() - startTicks;
    logMessage(accessNet, job, device.getDisplayName(null) + " - Download completed in " + loadTimeMillis + " milliseconds");
    device.setInstalledVersion("upgraded");

    try
    {
        Thread.sleep(1000);
    }
    catch(Exception e){}

    return true;
  }

  /**
   * Write the Memory Block to module, in 64 byte chunks.
   */
  private static boolean writeMemoryBlock(BNrioNetwork accessNet, int address, MemoryBlock memBlock)
  {
    byte[] bytes = memBlock.out.toByteArray();
    int pos = 0;

    // One message is built with the whole block and its base address, and each loop pass only
    // moves its offset.
    WriteDownLoadData message = new WriteDownLoadData(address, bytes, memBlock.baseAddress, pos);

    while(pos < bytes.length)
    {
      message.setOffset(pos);

      try
      {
        Thread.sleep(10);
      }
      catch(Exception e){}

      NrioMessage response = accessNet.sendDownLoadMessage(message, 2);
      if((response == null) || (response.getStatus() != 0))
        return false;

      // A 150-byte block is sent at offsets 0, 64 and 128, three sends in all. An empty block
      // sends nothing and returns true.
      pos += 64;
    }
      return true;
  }

  /**
   * Output job log message
   */
  private static void logMessage(BNrioNetwork accessNet, BJob job, String msg)
  {
    // Either target may be null; each log is written only when present.
    if(job != null)
      job.log().message(msg);
    if(accessNet != null)
    {
      int severity = accessNet.getLog().getSeverity();
      accessNet.getLog().setSeverity(1);
      accessNet.getLog().message("Upgrade Firmware Job:" + msg);
      // The earlier severity is put back, so the network log's setting is the same after the call.
      accessNet.getLog().setSeverity(severity);
    }
  }
}
