package javax.baja.hierarchy;

/**
 * A level definition whose elements are groups: their child predicate narrows the query of the
 * next level.
 */
public interface BIGroupingLevelDef
  extends javax.baja.sys.BIObject
{
}
