/*
 * Buffers written bytes and sends them over a Fox circuit as "chunk" messages. Writes fill the
 * buffer and flush sends it. Close sends any remainder and then a zero-length chunk, reads one
 * reply, closes the circuit, and rethrows the reply's "error" string as an IOException.
 */
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ChunkedOutputStream provides streaming output over Fox.  The
 * inverse of ChunkedOutputStream is ChunkedInputStream.
 *
 */
public class ChunkedOutputStream
  extends OutputStream 
{
  public ChunkedOutputStream(FoxCircuit circuit)
  {
    this.circuit = circuit;
  }
  
  public void write(int b)
    throws IOException
  {
    buf[n++] = (byte)(0xff&b);
    // Flushing as soon as the buffer fills keeps n inside the array and caps each chunk at
    // buf.length bytes.
    if (n >= buf.length) flush();
  }

  public void flush()
    throws IOException
  {
    if (n > 0)
    {
      FoxMessage msg = new FoxMessage();
      msg.add("type", "chunk");
      msg.add("chunk", buf, n);
      writeMessage(msg);
      n = 0;
    }
  }

  public void close()
    throws IOException
  {
    FoxMessage reply;
    try
    {
      // send last chunk
      flush();

      // send empty chunk
      FoxMessage msg = new FoxMessage();
      msg.add("type", "chunk");
      msg.add("chunk", buf, 0);
      writeMessage(msg);

      // read reply - check for error
      reply = readMessage();
    }
    finally
    {
      // close the circuit
      circuit.close();
    }
    
    // This runs only after a reply was read; a failed read still closes the circuit, and its
    // exception propagates.
    String err = reply.getString("error", null);
    if (err != null) throw new IOException(err);
    
  }

  private FoxMessage readMessage()
    throws IOException
  {
    try 
    {
      return circuit.readMessage();
    }
    catch(IOException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      // Wraps non-IO failures from the circuit so callers see only IOException.
      throw new IOException(e.toString());
    }
    
  }

  private void writeMessage(FoxMessage msg)
    throws IOException
  {
    try 
    {
      circuit.writeMessage(msg);
    }
    catch(IOException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new IOException(e.toString());
    }
  }

  /**
   * Holds 256 bytes fewer than Fox.circuitChunkSize and caps each chunk's payload.
   */
  private byte[] buf = new byte[Fox.circuitChunkSize-256];
  /**
   * Bytes buffered and not yet sent.
   */
  private int n;
  private FoxCircuit circuit;
}
