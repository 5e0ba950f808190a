/*
 * A mutable pair of ints p and q; toString gives "p,q".
 */
package com.tridium.wiresheet;

public final class
Woint
{
  public Woint(int p, int q) { this.p = p; this.q = q; }
  public Woint() {}
  public String toString() { return ""+p+","+q; }
  public int p;
  public int q;
}
