// Stand-in for the migration tool's bog element converter (javax.baja.migration): a converter the
// migration tool hands each bog element of the types it names, to rewrite it for the new version.
package javax.baja.migration;

import java.util.List;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

public interface BIBogElementConverter extends BInterface
{
  /** The log of the migration's converters. */
  Logger log = Logger.getLogger("migration");

  /** The version a source is taken to be when its distribution names none. */
  Version VERSION_3_8 = new Version("3.8");

  /** The "module:Type" specs of the elements this converter takes. */
  List<String> getConvertTypes();

  /** The element rewritten (or the same element) for an element of one of the types; the same by default. */
  default XElem convertXElem(XElem element, String typeSpec, Version sourceVersion) throws Exception { return element; }

  /**
   * The element rewritten, seeing the whole (unchanged) document from its root; by default as
   * convertXElem without the root. An element named "typeRemoved" (or "moduleRemoved") drops it.
   */
  default XElem convertXElem(XElem element, String typeSpec, Version sourceVersion, XElem bogRoot) throws Exception
  {
    return convertXElem(element, typeSpec, sourceVersion);
  }

  /**
   * Rewrites the decoded value of one of the types (toConvert) in the decoded station (root), after
   * the whole bog is decoded; nothing by default.
   */
  default void convertComplex(javax.baja.sys.BComponent root, javax.baja.io.ValueDocDecoder.ITypeResolver resolver,
                              BComplex toConvert, Version sourceVersion) throws Exception {}

  /** A value of the new type that stands for the old type of a module that is gone; null when there is none. */
  default BValue newInstance(String moduleName, String typeName) { return null; }

  /** The spec the old "module:Type" spec has now; the same when it is unchanged. */
  default String newTypeSpec(String typeSpecName) { return typeSpecName; }

  /** Whether the ords of the property may be resolved (and rewritten) against the migrated station. */
  default boolean resolvableOrd(BComplex obj, Property prop) { return true; }

  /** The absolute ord that the relative ords of the property start from; the null ord for the object itself. */
  default BOrd getOrdBase(BComplex obj, Property prop) { return BOrd.NULL; }

  /** The ord with the slot names this converter changed changed too; the same when none. */
  default BOrd fixOrd(BOrd ord) { return ord; }

  /** The element that tells the migration to drop an element of the type. */
  static XElem typeRemoved(String typeSpec)
  {
    XElem x = new XElem("typeRemoved");
    x.setAttr("t", typeSpec);
    return x;
  }

  Type TYPE = Sys.loadType(BIBogElementConverter.class);
}
