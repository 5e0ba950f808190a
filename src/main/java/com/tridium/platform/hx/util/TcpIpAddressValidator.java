/*
 * Checks that a field holds a valid IPv4 address, IPv4 subnet mask or IPv6 address, chosen by
 * three flags fixed at construction; a bad value throws a localized error that names both the
 * field and the rejected text. Callers pick one of the shared static instances, since all
 * constructors are private. Each instance either demands a non-blank value through
 * NotNullStringValidator or lets null and empty values pass unchecked.
 */
package com.tridium.platform.hx.util;

import com.tridium.nre.util.IPAddressUtil;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;

public class TcpIpAddressValidator implements SimpleValidator
{
   /**
    * private constructor to prevent instantiation
    */
   private TcpIpAddressValidator()
   {
      this(false, false);
   }

   /**
    * private constructor to prevent instantiation
    */
   private TcpIpAddressValidator(boolean isIpv6, boolean allowNull)
   {
      this(isIpv6, allowNull, false);
   }
   
   private TcpIpAddressValidator(boolean isIpv6, boolean allowNull, boolean isSubnet)
   {
      this.isIpv6 = isIpv6;
      this.allowNull = allowNull;
      this.isSubnet = isSubnet;
   }

   public void checkValid(String fieldName, BSimple value, Context cx) throws Exception
   {
      // When blanks are not allowed, the null check throws first, so value is known to be non-null
      // on the next lines.
      if (!allowNull)
      {
         NotNullStringValidator.INSTANCE.checkValid(fieldName, value, cx);
      }
      else if (value == null)
      {
         return;
      }

      String s = value.toString();

      // Only a string of exactly length zero is skipped here; with allowNull, a value like " "
      // still goes on to the address check and fails there.
      if (allowNull && 
          s.length() == 0)
      {
         return;
      }

      // The IPv6 branch never looks at isSubnet, so only IPv4 can be checked as a subnet mask.
      if (!isIpv6)
      {
         if (!isSubnet)
         {
            if (!IPAddressUtil.isIpv4Address(s))
            {
               throw new LocalizableRuntimeException("platform", "validator.error.badIpAddress", new String[]{fieldName, s});
            }
         }
         else
         {
            if (!IPAddressUtil.isIpv4SubnetMask(s))
            {
               throw new LocalizableRuntimeException("platform", "validator.error.badSubnetMask", new String[]{fieldName, s});
            }
         }
      }
      else
      {
         if (!IPAddressUtil.isIpv6Address(s))
         {
            throw new LocalizableRuntimeException("platform", "validator.error.badIpv6Address", new String[]{fieldName, s});
         }
      }
   }

   /**
    * The shared instances are address-only IPv4, IPv4 subnet mask, IPv6, and IPv4 or IPv6 that
    * accept null or empty input.
    */
   public static TcpIpAddressValidator INSTANCE = new TcpIpAddressValidator(false, false);
   public static TcpIpAddressValidator INSTANCE_SUBNET = new TcpIpAddressValidator(false, false, true);
   public static TcpIpAddressValidator INSTANCEv6 = new TcpIpAddressValidator(true, false);
   public static TcpIpAddressValidator INSTANCE_PERMIT_NULL = new TcpIpAddressValidator(false, true);
   public static TcpIpAddressValidator INSTANCEv6_PERMIT_NULL = new TcpIpAddressValidator(true, true);
   private boolean isIpv6 = false;
   private boolean allowNull = false;
   private boolean isSubnet = false;
}
