package com.tridium.videoMigrator;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.ndriver.datatypes.BHttpCommConfig;

import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * Converter for the Axis video network during migration:
 * 
 * 1. Forces the useTls setting of the network's HttpConfig off,
 * both in its flags and in its value.
 * 
 * 2. Sets the web port of every Axis camera under the network to 80.
 * 
 * Each step is logged so the user is aware of the change.
 */


@NiagaraType

public class BAxisVideoNetworkConverter
  extends BComponent
  implements BIBogElementConverter
{

 public Type getType() { return TYPE; }

 public static final Type TYPE = Sys.loadType(BAxisVideoNetworkConverter.class);

  private static final List<String> convertTypes = new ArrayList<>();
  private static Lexicon lex = Lexicon.make("videoMigrator");
  static { convertTypes.add("naxisVideo:AxisVideoNetwork"); }

  @Override
  public List<String> getConvertTypes() {
    return convertTypes;
  }
  
  @Override
  public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
    throws Exception
  {
    // Only Axis video networks are changed; any other complex passes through untouched.
    if (!(toConvert instanceof BAxisVideoNetwork))
    {
      return;
    }
    
    /* Force Tls to false. This is done by changing the flags for
     * the useTls slot of the HttpConfig and then setting its value.
     * 
     * But first, a log message warning the user that TLS is
     * turned off.
     */
    log.info(lex.getText("axisNetworkUseTLSMsg"));
    
    BAxisVideoNetwork axisNetwork = (BAxisVideoNetwork)toConvert;
    
    // If the highest-order bit is not yet set, clear bits 0 and 2
    // and set the highest-order bit.
    
    final int tlsFlagMasked = axisNetwork.getHttpConfig().getFlags(BHttpCommConfig.useTls);
    // Bit 31 marks the flags as already rewritten, so a later pass leaves them alone; for example,
    // flags 0x5 become 0x80000000 on the first pass.
    if ((tlsFlagMasked & (1<<31)) == 0)
    {
      int useTlsTemp = tlsFlagMasked;
      useTlsTemp &= ~(1<<0);
      useTlsTemp &= ~(1<<2);
      useTlsTemp |= (1<<31);
      axisNetwork.getHttpConfig().setFlags(BHttpCommConfig.useTls, useTlsTemp);
    }
    
    // The value is set even when the flags were already marked, so useTls always ends up false.
    axisNetwork.getHttpConfig().setUseTls(false);
    
    // Enumerate the cameras and set the web port of each to 80.
    
    for (BAxisVideoCamera axisCamera : (BAxisVideoCamera[])axisNetwork.getChildren(BAxisVideoCamera.class))
    {
      // One log line is written per camera, so the log shows how many web ports were reset.
      log.info(lex.getText("axisCameraDefaultPort"));
      ((BAxisVideoCameraDeviceId)axisCamera.getVideoDeviceId()).setWebPort(80);
    }
    
  }  
}
