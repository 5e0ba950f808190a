package com.tridium.edgeIo.discover;

import com.tridium.edgeIo.enums.BEdgeIoTypeEnum;

/**
 * A group of IO points read from the point description file.
 */
public class JPoints
{
 /**
  * Return the type.
  */
 public BEdgeIoTypeEnum getIoType()
 {
   // Matching ignores case; "ui" and "UI" map the same way.
   switch ( type.toUpperCase() )
   {
     case "UN": return BEdgeIoTypeEnum.universal;
     case "UO": return BEdgeIoTypeEnum.universalOut;
     case "UI": return BEdgeIoTypeEnum.universalInput;
     case "AO": return BEdgeIoTypeEnum.analogOut;
     case "AI": return BEdgeIoTypeEnum.analogInput;
     case "DO": return BEdgeIoTypeEnum.digitalOut;
     case "DI": return BEdgeIoTypeEnum.digitalInput;
   }
   // Unknown or unmatched type codes fall back to universal rather than failing.
   return BEdgeIoTypeEnum.universal;
 }

 String type;
 public int[] idx;
 public int[] ids;
 String modes;
}
