// Stand-in for the framework core's type schema (com.tridium.sys.schema): a frozen property that
// holds its default value in a field. The stand-in's properties are plain javax.baja.sys.Property
// objects, none of them an NProperty, so callers take Property.getDefaultValue().
package com.tridium.sys.schema;

import javax.baja.sys.BValue;

public interface NProperty
{
  BValue value = null;
}
