package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioIoTypeEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioAnalogOutputProxyExt is the abstract base for ND I/O analog output
 * point proxy extensions.
 */
public abstract class BNdioAnalogOutputProxyExt
  extends BNdioOutputProxyExt
{

/**
 * Every analog output subclass reports this I/O type. The device extension uses it to pick the
 * valid address range and to group points when checking for duplicate addresses.
 */
public BNdioIoTypeEnum getIoType() { return BNdioIoTypeEnum.analogOutput; }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioAnalogOutputProxyExt.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
