package com.tridium.gx.micro;

import com.tridium.gx.DefaultGeomPeer;
import com.tridium.gx.FontPeer;
import com.tridium.gx.GeomPeer;
import com.tridium.gx.GxEnv;
import com.tridium.gx.ImagePeer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.IGeom;

/**
 * Graphics environment whose fonts are backed by MicroFont files.
 *
 */
public class MicroEnv
  extends GxEnv
{

  public MicroEnv() {}

  @Override
  public boolean isRotationSupported() { return true; }

  @Override
  public FontPeer makeFontPeer(BFont font) { return peer(font); }

  @Override
  public GeomPeer makeGeomPeer(IGeom geom) { return DefaultGeomPeer.make(geom); }

  @Override
  public ImagePeer makeImagePeer(BImage image) { return peer(image); }

  @Override
  public BImage makeImage(byte[] imageData)
  {
    throw new UnsupportedOperationException("Memory images not supported.");
  }

  @Override
  public BImage makeImage(double w, double h)
  {
    throw new UnsupportedOperationException("Memory images not supported.");
  }

  /**
   * Resolves a font to a peer, falling back to a substitute when no MicroFont file exists for it.
   * A substitution found once is reused for the rest of the runtime, so the search and its log
   * messages happen once per font.
   */
  public static MicroFontPeer peer(BFont font)
  {
    MicroFont microFont = MicroFontReader.read(font);
    if (microFont == null)
    {
      // Only consulted after a failed read, so a font that does have a file never gets an entry
      // here.
      BFont substitute = fontSubstitutions.get(font); //check to see if font has already been substituted for this instance of runtime
      if (substitute == null) //if font hasnt been substituted for, we need to substitute it now
      {
        substitute = MicroFontReader.getSubstitute(font); //substitute for the best substitute
        fontSubstitutions.put(font, substitute); //save our substitution for this font for later

        //log messages
        if (!font.getName().equals("monospaced") && !font.getName().equals("sansserif")
        && !font.getName().equals("serif"))
        {
          // The flag is a plain static boolean checked then set without locking, so two threads
          // racing here may each log the warning.
          if (!warned) //warn once regarding substitution, details are logged at FINE
          {
            logger.log(Level.WARNING, "Substituting a missing MicroFont with another MicroFont. "
                                    +"Set this log's level to FINE for more details.");
            warned = true;
          }
          // only prints on fine setting
          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, "Substituting in " + substitute + " for " + font
                             + ". To remove this warning, use the Embedded Device Font Tool "
                             + "to generate the missing " + font + " MicroFont (.font file).");
          }
        }
        else if (logger.isLoggable(Level.FINER)) // generic font names are substituted without a warning
        {
          logger.log(Level.FINER, "Substituting in " + substitute + " for " + font + ".");
        }
      }
      // Reads the substitute, which can itself come back null if its file is absent.
      microFont = MicroFontReader.read(substitute);
    }
    // The peer keeps the requested size, not the substitute's, so metrics are scaled to the size
    // asked for.
    return new MicroFontPeer(microFont, font.getSize());
  }

  public static MicroImagePeer peer(BImage image) { return new MicroImagePeer(image); }

  /**
   * Concurrent map because peers may be requested from several threads; keyed by the requested
   * font.
   */
  private static ConcurrentHashMap<BFont, BFont> fontSubstitutions = new ConcurrentHashMap<>();
  private static boolean warned; //only warn once

  static Logger logger = Logger.getLogger("com.tridium.gx.micro");

}
