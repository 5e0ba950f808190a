/*
 * InputStream fed by a Fox circuit as a run of messages, each carrying a "chunk" blob. Bytes are
 * served from the current chunk, and available fetches the next message only once that chunk is
 * used up, offering it first to the message clients. A zero-length chunk makes available return 0
 * and the reads return -1. close writes an empty message back.
 */
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BajaRuntimeException;

/**
 * ChunkedInputStream provides streaming input over Fox.  The
 * inverse of ChunkedInputStream is ChunkedOutputStream.
 *
 */
public class ChunkedInputStream
  extends InputStream
{     
  public ChunkedInputStream(FoxCircuit circuit)
  {
    this(circuit, new MessageClient[0]);
  }
  
  public ChunkedInputStream(FoxCircuit circuit, MessageClient[] messageClients)
  {
    this.circuit = circuit;
    this.messageClients = messageClients;
  }
  
  public int read()
    throws IOException
  {
    int avail = available();
    if (avail <= 0) return -1;
    int result = chunk[nextRead] & 0xff;
    nextRead++;
    return result;
  }

  public int read(byte[] b)
    throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int avail = available();
    if (avail <= 0) return -1;
    // Copies at most what is left of the current chunk and never reads across chunks. For example,
    // with 10 bytes left and len 16, it copies 10 and the next call fetches a new message.
    int toCopy = len > avail ? avail : len;
    System.arraycopy(chunk, nextRead, b, off, toCopy);
    nextRead += toCopy;
    return toCopy;
  }
   
  public int available()
    throws IOException
  {
    try
    {
      // chunk starts as null, so the first call always reads a message.
      if (chunk == null || nextRead >= chunk.length)
      {
        boolean keepReading = true;
        FoxMessage msg = null;

        // skip messages consumed by the message clients
        while (keepReading)
        {
          keepReading = false;
          
          msg = circuit.readMessage();

          for (int i = 0; i < messageClients.length; i++)
          {
            // A message that some client's handleMessage claims with true is skipped, and another
            // one is read. The first message no client claims supplies the next chunk.
            if (messageClients[i].handleMessage(msg))
            {
              keepReading = true;
              break;
            }
          }
        }
                  
        chunk = msg.getBlob("chunk");
        nextRead = 0;
      }
      return chunk.length - nextRead;
    }
    catch(IOException ioe)
    {
      throw ioe;
    }
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Exception e)
    {
      // IOException and runtime exceptions pass through unchanged, and any other checked exception
      // is wrapped in BajaRuntimeException.
      throw new BajaRuntimeException(e);
    }
  }

  public void close()
    throws IOException
  {
    try
    {
      FoxMessage msg = new FoxMessage();
      circuit.writeMessage(msg);
    }
    catch(IOException ioe)
    {
      throw ioe;
    }
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  private byte[] chunk = null;
  private int nextRead = -1;
    
  private FoxCircuit circuit;
  private MessageClient[] messageClients;
}
