/*
 * Moves whole files to and from an ACE device over the network's NComm in a session-based
 * exchange. A transfer-init request opens a session with a fresh session id and agrees the packet
 * size, then numbered write or read requests carry the data. Each request is sent with sendRequest
 * and waits for its reply, and an error reply stops the transfer by throwing. Writes split the
 * byte range into chunks no larger than the device's packet size. Reads collect chunks into a
 * buffer until the device marks the last one, then check the total against the announced length.
 */
package com.tridium.ace.program;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.enums.BAceFileTransferDirectionEnum;
import com.tridium.ace.message.AceError;
import com.tridium.ace.message.AceFileRead;
import com.tridium.ace.message.AceFileReadResp;
import com.tridium.ace.message.AceFileTransferInit;
import com.tridium.ace.message.AceFileTransferInitResp;
import com.tridium.ace.message.AceFileWrite;
import com.tridium.ace.message.AceFileWriteResp;
import com.tridium.ace.message.AceMessage;
import com.tridium.ace.message.ErrUtil;
import com.tridium.ndriver.comm.NComm;

import java.io.ByteArrayOutputStream;

/**
 * Utility to read and write file on an ACE device
 */
public class AceFileUtil
{

  /**
   * Packet size proposed in the init request; the device's reply replaces it before any data is
   * sent.
   */
  private static final int MAX_PACKET_SIZE = 1024;

  public static void writeFile(BAceDevice dev, String fileName, byte[] file) throws Exception
  {
    // Sends the whole array, so an empty array is rejected by the zero-length check in the
    // overload.
    writeFile(dev, fileName, file, 0, file.length);
  }

  /**
   * Sends lenToSend bytes of file, starting at offset, under fileName; a zero length is refused
   * before any message goes out.
   */
  public static void writeFile(BAceDevice dev, String fileName, byte[] file, int offset, int lenToSend)
    throws Exception
  {
    if (lenToSend == 0) throw new Exception("Zero length file");

    // A new session id per transfer ties the init, every write and their replies to one session.
    int   sessionId    = dev.getNextSessionId();
    int   maxPacketSize  = MAX_PACKET_SIZE;
    NComm comm      = dev.getAceNetwork().ncomm();
    
    
    AceMessage rsp;
        // The downLoad direction announces the total length so the device can refuse a file it
        // cannot hold.
        AceFileTransferInit initMsg = AceFileTransferInit.make(fileName, BAceFileTransferDirectionEnum.downLoad, sessionId, lenToSend, maxPacketSize);
        initMsg.setAddress(dev.getAddress());
        rsp = (AceMessage)comm.sendRequest(initMsg);

        if (rsp.isError())
      throw new Exception("Unable to read file " + ErrUtil.errToString(((AceError)rsp).err));

        AceFileTransferInitResp initRsp = (AceFileTransferInitResp)rsp;
        // The reply's len is the most the device accepts, e.g. a 5000-byte file against a reply of
        // 4096 stops here with nothing written.
        if (initRsp.len < lenToSend)
      throw new Exception("Device limit file length to " + initRsp.len);

        // Every chunk after this uses the device's packet size, not MAX_PACKET_SIZE.
        maxPacketSize = initRsp.maxPacketSize;
    int sentLen = 0;
    // Sequence numbers start at 1 and rise by one per chunk; each reply must echo the number that
    // was sent.
    int packetSequence = 1;
    while (sentLen < lenToSend)
    {
      // The last chunk takes the remainder: 2500 bytes with a packet size of 1024 go as 1024, 1024
      // and 452, with sequences 1, 2 and 3.
      int pktLen = lenToSend - sentLen;
      if (pktLen > maxPacketSize) pktLen = maxPacketSize;

      // Chunk data starts at offset plus the bytes already sent.
      AceFileWrite ftMsg = AceFileWrite.make(sessionId, packetSequence, pktLen, file, offset+sentLen);
      ftMsg.setAddress(dev.getAddress());
      rsp = (AceMessage)comm.sendRequest(ftMsg);
      if (rsp.isError()) throw new Exception("Received failed response");

      AceFileWriteResp ftRsp = (AceFileWriteResp)rsp;
      if (ftRsp.sequence != packetSequence) throw new Exception("Received invalid sequence");

      sentLen += pktLen;
      packetSequence++;
    }
  }


  /**
   * Read a file from an ACE device.
   */
  public static byte[] readFile(BAceDevice dev, String fileName)
    throws Exception
  {
    int   sessionId    = dev.getNextSessionId();
    int   maxMsgSize  = MAX_PACKET_SIZE;
    NComm comm      = dev.getAceNetwork().ncomm();
    
    AceMessage rsp;
        // The upLoad direction sends a length of 0; the reply supplies the file length.
        AceFileTransferInit initMsg = AceFileTransferInit.make(fileName, BAceFileTransferDirectionEnum.upLoad, sessionId, 0, maxMsgSize);
        initMsg.setAddress(dev.getAddress());
        rsp = (AceMessage)comm.sendRequest(initMsg);

        if (rsp.isError())
      throw new Exception("Unable to read file " + ErrUtil.errToString(((AceError)rsp).err));

        AceFileTransferInitResp initRsp = (AceFileTransferInitResp)rsp;
        maxMsgSize = initRsp.maxPacketSize;
    // fileLen bounds everything received; a negative value stops before any read request.
    int fileLen = initRsp.len;
    if (fileLen < 0)
      throw new Exception("Invalid file length " + fileLen);
    
    // read file
    int sequence = 1;
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    int bytesRcvd = 0;
    for (boolean done=false; !done;)
    {
      // Each read carries the next sequence number, starting at 1; the device decides how many
      // bytes each reply holds.
      AceFileRead rdMsg = AceFileRead.make(sessionId, sequence++);
      rdMsg.setAddress(dev.getAddress());
      rsp = (AceMessage)comm.sendRequest(rdMsg);
      if(rsp.isError())
      throw new Exception("Unable to read file " + ErrUtil.errToString(((AceError)rsp).err));

        AceFileReadResp rdRsp = (AceFileReadResp)rsp;
      if (rdRsp.len < 0)
        throw new Exception("Invalid packet length " + rdRsp.len);
      // Rejects a chunk that would pass fileLen, e.g. 1000 of 1500 bytes received and a 600-byte
      // chunk arriving.
      if (rdRsp.len > fileLen - bytesRcvd)
        throw new Exception("To many bytes received.");

      file.write(rdRsp.data, 0, rdRsp.len);
      bytesRcvd += rdRsp.len;

      // The loop ends only on the device's done flag, not on reaching fileLen, so a chunk without
      // done leads to another request.
      done = rdRsp.done;
    }

    // A done flag that arrives before fileLen bytes is reported as a short read.
    if (bytesRcvd != fileLen)
      throw new Exception("To few bytes received.");

    return file.toByteArray();
  }


}
