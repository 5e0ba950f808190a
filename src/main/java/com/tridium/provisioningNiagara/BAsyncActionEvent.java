package com.tridium.provisioningNiagara;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BAsyncActionEvent is a concrete immutable simple which carries
 * the result of an asynchronous action invocation: an invoke id
 * plus either a return value or an exception message.
 * <p>
 * Encoded form is "invokeId", "invokeId|exception|message" or
 * "invokeId|typeSpec|encodedValue".
 */
public final class BAsyncActionEvent
  extends BSimple
{
  /**
   * Built by the protected constructor: empty invoke id, no return value and no exception message,
   * so it encodes to an empty string.
   */
  public static final BAsyncActionEvent DEFAULT = new BAsyncActionEvent();
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAsyncActionEvent.class);
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BAsyncActionEvent()
  {
    this.invokeId = BString.DEFAULT;
    this.returnValue = null;
    this.exceptionMessage = null;
  }

  /**
   * Constructs new instance with return value
   * of null and no exception message to indicate
   * a null return value.
   */
  public BAsyncActionEvent(BString invokeId)
  {
    // The cast selects the BValue overload; a bare null would be ambiguous between the BValue,
    // Exception and String constructors.
    this(invokeId, (BValue) null);
  }

  /**
   * Constructs new instance with a return value
   * and no exception message to indicate the value
   * is valid.
   */
  public BAsyncActionEvent(BString invokeId, BValue returnValue)
  {
    this.invokeId = invokeId;
    this.returnValue = returnValue;
    this.exceptionMessage = null;
  }

  /**
   * Constructs new instance with an exception
   * and null return value.
   */
  public BAsyncActionEvent(BString invokeId, Exception e)
  {
    // Only the exception's toString text is kept, and a null exception throws NullPointerException
    // here.
    this(invokeId, e.toString());
  }

  /**
   * Constructs new instance with an exception
   * and null return value.
   */
  public BAsyncActionEvent(BString invokeId, String exceptionMessage)
  {
    this.invokeId = invokeId;
    this.returnValue = null;
    this.exceptionMessage = exceptionMessage;
  }

////////////////////////////////////////////////////////////////
// Naive Value Access
////////////////////////////////////////////////////////////////

  public BString getInvokeId()
  {
    return invokeId;
  }
  
  /**
   * Get return value encapsulated by this type.
   * This method throws an unchecked ActionInvokeException
   * if this event represents an exceptional result.
   */
  public BValue getReturnValue()
  {
    // An exception message takes precedence over any return value, and a null return value with no
    // message is returned as null.
    if (exceptionMessage == null)
      return returnValue;

    throw new ActionInvokeException(exceptionMessage, null);
  }
  
////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public boolean equals(Object obj)
  {
    // Equality and hashCode use only the invoke id, so two events with the same id but different
    // results are equal.
    if (obj instanceof BAsyncActionEvent)
    {
      BAsyncActionEvent e = (BAsyncActionEvent)obj;
      return e.invokeId.equals(invokeId);
    }
    return false;
  }
  
  public int hashCode()
  {
    return invokeId.hashCode();
  }
  
////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput encoder) throws IOException
  {
    encoder.writeUTF(encodeToString());
  }

  public BObject decode(DataInput decoder) throws IOException
  {
    return decodeFromString(decoder.readUTF());
  }

  public String encodeToString() throws IOException
  {
    // The encoding is cached, which relies on the fields never changing after construction.
    if (string == null)
    {
      StringBuilder s = new StringBuilder();
      s.append(invokeId.toString());

      if (exceptionMessage != null)
      {
        s.append('|');
        s.append("exception");
        s.append('|');
        s.append(exceptionMessage);
      }
      if (returnValue != null)
      {
        s.append('|');
        s.append(returnValue.getType().getTypeSpec().encodeToString());
        s.append('|');
        // The return value must implement BIEncodable or this cast throws ClassCastException.
        s.append(((BIEncodable) returnValue).encodeToString());
      }

      string = s.toString();
    }
    return string;
  }

  public BObject decodeFromString(String s) throws IOException
  {
    String remaining = s;
    // The invoke id ends at the first '|', so an id containing '|' does not decode back to the
    // same id.
    int delim = remaining.indexOf('|');
    if (delim < 0)
      return new BAsyncActionEvent(BString.make(s));

    BString aId = BString.make(remaining.substring(0, delim));
    remaining = remaining.substring(delim+1);

    delim = remaining.indexOf('|');
    // Text like "7|x" with no second '|' decodes as id "7" with a null return value.
    if (delim < 0)
      return new BAsyncActionEvent(aId);

    String exceptionOrType = remaining.substring(0, delim);
    // The message is everything after the second '|', so "7|exception|a|b" gives id "7" and
    // message "a|b".
    if (exceptionOrType.equals("exception"))
      return new BAsyncActionEvent(aId, remaining.substring(delim + 1));
    else
    {
      BTypeSpec rValType = (BTypeSpec) BTypeSpec.DEFAULT.decodeFromString(exceptionOrType);
      // The value is decoded through a new instance of the named type, which must implement
      // BIEncodable.
      BValue rVal = (BValue) ((BIEncodable) rValType.getInstance()).decodeFromString(remaining.substring(delim+1));
      return new BAsyncActionEvent(aId, rVal);
    }
  }

  public BSimple intern()
  {
    return this;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BString invokeId;
  private BValue returnValue; 
  private String string;
  private String exceptionMessage;
}
