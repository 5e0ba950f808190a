// Stand-in for the migration tool's px element converter (javax.baja.migration): a converter the
// migration tool hands each px element of the types it names.
package javax.baja.migration;

import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

public interface BIPxElementConverter extends BInterface
{
  Logger log = Logger.getLogger("migration");

  /** The "module:Type" specs of the px elements this converter takes. */
  List<String> getConvertTypeSpecs();

  XElem convertXElem(XElem element, String typeSpec, Version sourceVersion) throws Exception;

  /** A value of the new type for an old module and type name; null when there is none. */
  default BValue newInstance(String moduleName, String typeName) { return null; }

  /** The new name of an old type name, when it was renamed. */
  default Optional<String> newTypeName(String typeName) { return Optional.empty(); }

  /** The new name of an old module, when it was renamed. */
  default Optional<String> newModule(String moduleName) { return Optional.empty(); }

  /** The new "module:Type" spec of an old type (name or spec), when it changed. */
  default Optional<String> newTypeSpec(String typeName) { return Optional.empty(); }

  Type TYPE = Sys.loadType(BIPxElementConverter.class);
}
