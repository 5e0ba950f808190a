/*
 * Plugs the ace pieces into the generic comm framework. Link messages are AceLinkMessage instances
 * of 4096 bytes, and application messages come from AceMessageFactory. The link layer is an
 * AceIpcLinkLayer bound to this config, which reads its link message factory and resource prefix
 * back from here.
 */
package com.tridium.ace.comm;

import com.tridium.ace.message.AceMessageFactory;
import com.tridium.ndriver.comm.ILinkLayer;
import com.tridium.ndriver.comm.IMessageFactory;
import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NLinkMessageFactory;
import com.tridium.ndriver.datatypes.BCommConfig;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAceIpcCommConfig supplies the ace link message factory, message
 * factory and IPC link layer for ace communication.
 */
@NiagaraType
public class BAceIpcCommConfig
  extends BCommConfig
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceIpcCommConfig.class);

////////////////////////////////////////////////////////////////
// Ace
////////////////////////////////////////////////////////////////

  protected NLinkMessageFactory makeLinkMessageFactory()
  {
    // The 4096 given to the factory matches each AceLinkMessage's capacity and the size of the
    // link layer's IPC read buffer.
    return new NLinkMessageFactory(4096)
    {
      protected LinkMessage createLinkMessage()
      {
        return new AceLinkMessage( 4096 );
      }
    };
  }

  protected IMessageFactory makeMessageFactory()
  {
    return new AceMessageFactory();
  }

  public ILinkLayer makeLinkLayer(NComm comm)
  {
    // Each call builds a new link layer, and every one of them shares this config.
    return new AceIpcLinkLayer(comm, this);
  }

}
