package javax.baja.hierarchy;

/**
 * A level definition whose elements are entities found by a query or a relation.
 */
public interface BIEntityLevelDef
  extends javax.baja.sys.BIObject
{
}
