package com.tridium.ace.kit;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;

/**
 * Kit registry loaded from a local file.
 */
public class LocalKitRegistry
  extends KitRegistry
{
  /**
   * Construct and load the kit registry from a local file.
   */
  public LocalKitRegistry( BIFile file )
  {
    // A failed read is only logged, so the registry may be left empty or partly filled.
    try( InputStream is = file.getInputStream() )
    {
      load( is );
    }
    catch( IOException ioe )
    {
      LOG.log( Level.SEVERE, "Failed to load Local Kit Registry", ioe );
    }
  }

  /**
   *  Load kit registry from local file.
   */
  public void load( BIFile catalogFile )
  {
    // Each call adds to the kits already loaded; same-named kits are replaced.
    try( InputStream is = catalogFile.getInputStream() )
    {
      load( is );
    }
    catch( IOException ioe )
    {
      LOG.log( Level.SEVERE, "Failed to load Local Kit Registry", ioe );
    }
  }
  private static final Logger             LOG = Logger.getLogger( "LocalKitRegistry" );
}
