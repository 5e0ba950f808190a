// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

/** A list object: its children are the items, "of" is their contract. */
public class List
  extends Obj
{
  public List() { element = "list"; }
  public List(String name) { this(); setName(name); }
  public List(String name, Contract of) { this(name); this.of = of; }

  public Contract getOf() { return of; }
  public void setOf(Contract c) { of = c; }

  Contract of;
}
