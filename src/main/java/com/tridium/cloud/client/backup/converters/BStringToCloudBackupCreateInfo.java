/*
 * Registered as an agent on conversion links, this converter turns a string value into a backup
 * create info. The string's text becomes the first constructor argument and the second is always
 * empty.
 */
package com.tridium.cloud.client.backup.converters;

import com.tridium.cloud.client.backup.BCloudBackupCreateInfo;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.Adapter;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

/**
 * BStringToCloudBackupCreateInfo converter
 */
@NiagaraType(
  agent = @AgentOn( types = "baja:ConversionLink" ),
  adapter = @Adapter( from = "baja:String", to = "cloudBackup:CloudBackupCreateInfo" )
)
@SuppressWarnings( "unused" )
public class BStringToCloudBackupCreateInfo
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
  public static final Type TYPE = Sys.loadType( BStringToCloudBackupCreateInfo.class );

  /*- Converter -------------------------------------------------------------- -*/

  /**
   * Converts from a String to BCloudBackupCreateInfo objects
   */
  @Override
  public BObject convert( BObject from, BObject to, Context cx )
  {
    // The cast requires the source to be a BString, otherwise a ClassCastException is thrown. The
    // target object and context are not used.
    final BString fromString = (BString) from;
    // A new instance is built on every call, so callers never share a result.
    return new BCloudBackupCreateInfo( fromString.toString(), "" );
  }
}
