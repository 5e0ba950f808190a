/*
 * Pairs a property with a value of matching type, and converts property values to and from strings
 * for SQL storage. make keeps only values that differ from the property's default, while makeKeys
 * takes the values of the type's key properties. Simple values use their own string encoding.
 * Complex values are written with ValueDocEncoder, wrapped in a BBlob and stored as the blob's
 * string form; decoding reverses this by decoding the blob and reading it with ValueDocDecoder.
 * The Context overloads send context-encodable simples through the given context, except on legacy
 * connections.
 */
package com.tridium.orion.sql;

import com.tridium.nre.util.LegacyStorageUtil;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.io.BIContextEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * Pairs a property with its value, and encodes/decodes property values to and from strings.
 */
public class PropertyValue
{
  public static PropertyValue[] make(BComplex instance)
  {
    // Collects the entries first because their count is unknown until defaults are compared, then
    // trims to an exact-length array.
    Array<PropertyValue> arr = new Array<>(PropertyValue.class);

    Property[] props = instance.getPropertiesArray();

    for (int i = 0; i < props.length; i++)
    {
      BValue val = instance.get(props[i]);
      // Values equal to the property default are skipped, so an instance left at all defaults
      // yields an empty array.
      if (!val.equals(props[i].getDefaultValue()))
      {
        arr.add(new PropertyValue(props[i], val));
      }
    }
    return (PropertyValue[]) arr.trim();
  }

  public static PropertyValue[] makeKeys(BIOrionObject instance)
  {
    OrionType type = instance.getOrionType();

    Property[] keys = type.getKey();
    PropertyValue[] result = new PropertyValue[keys.length];

    // One entry per key property, in the order the OrionType declares them, with no default
    // filtering.
    for (int i = 0; i < result.length; i++)
      result[i] = new PropertyValue(keys[i], instance.get(keys[i]));

    return result;
  }

  public PropertyValue(Property property, BValue value)
  {
    this.property = property;
    this.value = value;

    // Both fields are assigned before the check, but the thrown OrionException means no mismatched
    // pair reaches a caller.
    if (!value.getType().is(property.getType()))
      throw new OrionException(value.getType() + " is not of type " + property.getType());
  }

  public Property getProperty()
  {
    return property;
  }

  public BValue getValue()
  {
    return value;
  }

  public static String encodeValueToString(BValue value) throws IOException
  {
    if (value.isSimple())
    {
      return ((BSimple) value).encodeToString();
    }
    else if (value.isComplex())
    {
      // A complex value has no single-string form, so it is written as a value document into
      // memory and then turned into a string through BBlob's encoding.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ValueDocEncoder enc = new ValueDocEncoder(bytes);
      enc.encode(value);
      // Flushing before toByteArray makes sure buffered encoder output is in the byte array.
      enc.flush();
      return BBlob.make(bytes.toByteArray()).encodeToString();
    }
    else
      throw new OrionException(value.getType() + " is not supported.");
  }

  public static String encodeValueToString(BValue value, Context passwordContext, boolean isLegacyConnection) throws IOException
  {
    if (value.isSimple())
    {
      BSimple val = (BSimple) value;

      // Context-encodable simples are encoded either with the legacy storage encoding or with the
      // caller's context; other simples fall through to plain encodeToString.
      if (val instanceof BIContextEncodable)
      {
        if (isLegacyConnection)
        {
          BPassword passValue = (BPassword) (BIContextEncodable) val;

          // On legacy connections the password's plain value is read inside a privileged block and
          // encoded with LegacyStorageUtil rather than with the context.
          return LegacyStorageUtil.encode(AccessController.doPrivileged((PrivilegedAction<String>) passValue::getValue), 0);
        }
        else
         return ((BIContextEncodable) val).encodeToString(passwordContext);
      }
      else
        return ((BSimple) value).encodeToString();
    }
    else if (value.isComplex())
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ValueDocEncoder enc = new ValueDocEncoder(bytes);
      enc.encode(value);
      enc.flush();
      return BBlob.make(bytes.toByteArray()).encodeToString();
    }
    else
     throw new OrionException(value.getType() + " is not supported.");
  }

  public static BValue decodeValueFromString(Type propertyType, String encoded) throws IOException, Exception
  {
    // The property type's prototype instance decides the branch and, for simples, does the
    // decoding of the text.
    BObject instance = propertyType.getInstance();

    if (instance.isSimple())
    {
      return (BValue) ((BSimple) instance).decodeFromString(encoded);
    }
    else if (instance.isComplex())
    {
      BBlob blob = (BBlob) BBlob.DEFAULT.decodeFromString(encoded);

      ByteArrayInputStream bytes = new ByteArrayInputStream(blob.copyBytes());
      ValueDocDecoder dec = new ValueDocDecoder(bytes);
      // The decoder is advanced to the first element before decode reads the value.
      dec.next();

      return dec.decode();
    }
    else
      throw new OrionException("Could not decode");
  }

  public static BValue decodeValueFromString(Type propertyType, String encoded, Context passwordContext, boolean isLegacyConnection) throws IOException, Exception
  {
    BObject instance = propertyType.getInstance();
    if (instance.isSimple())
    {
      BSimple value = (BSimple) instance;
      // The context-aware decode is used only for context-encodable simples on non-legacy
      // connections; all other simples use plain decodeFromString.
      if (value instanceof BIContextEncodable && !isLegacyConnection)
        return (BValue) ((BIContextEncodable) value).decodeFromString(encoded, passwordContext);
      else
        return (BValue) ((BSimple) instance).decodeFromString(encoded);
    }
    else if (instance.isComplex())
    {
      BBlob blob = (BBlob) BBlob.DEFAULT.decodeFromString(encoded);

      ByteArrayInputStream bytes = new ByteArrayInputStream(blob.copyBytes());
      ValueDocDecoder dec = new ValueDocDecoder(bytes);
      dec.next();

      return dec.decode();
    }
    else
     throw new OrionException("Could not decode");
  }

  public final Property property;
  public final BValue value;
}
