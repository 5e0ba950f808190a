// Stand-in for the migration tool's ord converter (javax.baja.migration): rewrites the ords of
// migrated files against the migrated station.
package javax.baja.migration;

import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.util.Version;

public interface IOrdConverter
{
  /** The migrated station's root. */
  BComponent getBase();

  /** The ord of the property, rewritten for the new version: the same instance when unchanged, the null ord when it cannot be resolved. */
  BOrd convertOrd(BOrd ord, BComplex relBase, Property prop, Version sourceVersion, Logger log);
}
