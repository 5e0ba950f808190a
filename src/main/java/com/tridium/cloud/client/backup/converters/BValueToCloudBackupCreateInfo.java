package com.tridium.cloud.client.backup.converters;

import com.tridium.cloud.client.backup.BCloudBackupCreateInfo;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.Adapter;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

/**
 * BValueToCloudBackupCreateInfo converter
 */
@NiagaraType(
  agent = @AgentOn( types = "baja:ConversionLink" ),
  adapter = @Adapter( from = "baja:Value", to = "cloudBackup:CloudBackupCreateInfo" )
)
public final class BValueToCloudBackupCreateInfo
  extends BConverter
  implements BIAgent
{
  /*- Niagara Type ---------------------------------------------------------- -*/

  /**
   * @return Niagara Type
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Niagara Type
   */
  public static final Type TYPE = Sys.loadType( BValueToCloudBackupCreateInfo.class );

  /*- Converter -------------------------------------------------------------- -*/

  /**
   * Converts Values to BCloudBackupCreateInfo objects
   */
  @Override
  public BObject convert( BObject from, BObject to, Context cx )
  {
    // The adapter accepts any baja:Value, so the value's text form is used for strings and
    // non-string values alike.
    final String fromString = from.toString();
    // Conversion is the same as the String converter: the text becomes the first argument and the
    // second is always an empty string.
    return new BCloudBackupCreateInfo( fromString, "" );
  }
}
