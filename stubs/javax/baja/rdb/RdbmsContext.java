// Stand-in for the framework's relational database API (javax.baja.rdb): the database-specific
// context a DDL command is rendered in (the drivers hand in their dialect).
package javax.baja.rdb;

public interface RdbmsContext
{
}
