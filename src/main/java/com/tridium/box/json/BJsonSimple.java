/*
 * Base for Niagara simple values that carry one JSON object. It gives them binary and string
 * encoding, decoding through the subclass's make, and equality by JSON content.
 */
package com.tridium.box.json;

import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BJsonSimple extends BSimple
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJsonSimple.class);

  protected BJsonSimple(JSONObject data)
  {
    this.data = data;
  }

  /**
   * Subclasses build an instance from parsed data here. Both decode paths call it on the receiving
   * instance, so that instance's type decides the result.
   */
  public abstract BJsonSimple make(JSONObject d);

  @Override
  public boolean equals(Object obj)
  {
    if(obj == null)
    {
      return false;
    }
    // This needs an exact class match: two different subclasses holding equal JSON are never
    // equal.
    if(!obj.getClass().equals(getClass()))
    {
      return false;
    }

    BJsonSimple jsonSimple = (BJsonSimple)obj;
    return jsonSimple.data.equals(data);
  }

  public void encode(DataOutput encoder) throws IOException
  {
    // DataOutput.writeUTF throws once the JSON text exceeds 65535 encoded bytes.
    encoder.writeUTF(data.toString());
  }

  public BObject decode(DataInput decoder) throws IOException
  {
    try
    {
      JSONTokener tok = new JSONTokener(decoder.readUTF());
      return make(new JSONObject(tok));
    }
    catch (JSONException e)
    {
      // Parse errors surface as IOException carrying only the parser's message.
      throw new IOException("json decode failed: "+e.getMessage());
    }
  }

  /**
   * This method should return a parsable string representation on
   * this value suitable for serialization in a text format.
   */
  @Override
  public String encodeToString()
    throws IOException
  {
    return data.toString();
  }

  /**
   * This method decodes from the given string representation.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      JSONTokener tok = new JSONTokener(s);
      return make(new JSONObject(tok));
    }
    catch (JSONException e)
    {
      throw new IOException("json decode failed: " + e.getMessage());
    }
  }

  @Override
  public String toString(Context context)
  {
    // Text display is always empty, whatever the JSON holds.
    return "";
  }

  /**
   * Shared with subclasses; equality and both encodings read it directly.
   */
  protected JSONObject data;
}
