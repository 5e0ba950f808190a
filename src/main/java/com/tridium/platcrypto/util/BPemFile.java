package com.tridium.platcrypto.util;

import javax.baja.file.BDataFile;
import javax.baja.nre.annotations.FileExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BPemFile is an empty dummy class that allows importing of .pem, .p12,
 * .crt, .cer, .csr, .cert and .key files into the station directory
 */
@NiagaraType(ext={@FileExt(name="pem"), @FileExt(name="p12"), @FileExt(name="crt"), @FileExt(name="cer"), @FileExt(name="csr"), @FileExt(name="cert"), @FileExt(name="key")})
public class BPemFile
  extends BDataFile 
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  // The type is registered once per class load, and the file extensions in the annotation bind to
  // it.
  public static final Type TYPE = Sys.loadType(BPemFile.class);

  public BIcon getIcon() { return icon; }
  // This lexicon is never read inside this class.
  private static final Lexicon lex = Lexicon.make("platCrypto");  
  private static final BIcon icon = BIcon.std("files/certificate.png");  

}
