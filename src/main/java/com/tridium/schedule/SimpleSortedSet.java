/*
 * Keeps distinct objects in ascending order in a singly linked list whose nodes are two-slot
 * Object arrays, with NEXT at index 0 and DATA at index 1. Every lookup starts at predecessor,
 * which walks from first to the last node that compares below the key. Ordering and equality both
 * come from compare, which by default compares String.valueOf forms, so two objects with the same
 * text count as duplicates. Subclasses can override compare.
 */
package com.tridium.schedule;

import java.io.Serializable;

public class SimpleSortedSet
  implements Serializable
{

  /**
   * In {"a","c"}, adding "b" finds pred = node a and next = node c, so the new node is linked
   * between them and the size becomes 3. Adding "c" returns false before anything is linked.
   */
  public boolean add(Object o)
  {

    // sanity check
    if (o==null)
      throw new NullPointerException();

    // find place to insert node to maintain the total order
    Object[] pred = predecessor(o);
    Object[] next = first;
    Object[] e = newEntry(o);
    if (pred != null) next = next(pred);

    // insert the node
    e[NEXT] = next;
    // last moves only when the new node has no successor, which also covers the first insert into
    // an empty set.
    if (next==null)
      last = e;
    else if (compare(next[DATA], o)==0)
      return false;
    if (pred==null)
      first = e;
    else
      pred[NEXT] = e;
    size++;
    return true;

  }

  /**
   * Returns the smallest element strictly greater than o, or null. In {"a","c"}, after("a") lands
   * on a, sees equality and steps to c; after("b") lands directly on c.
   */
  public Object after(Object o)
  {

    if (size==0) return null;

    Object[] pred = predecessor(o);
    if (pred == null) pred = first;
    else pred = next(pred);
    if (pred == null) return null;
    switch (compare(pred[DATA], o))
    {
      case 0:
        pred = next(pred);
        if (pred == null) return null;
        else return pred[DATA];
      default:
        return pred[DATA];
    }
  }

  /**
   * The predecessor node holds the largest element strictly less than o.
   */
  public Object before(Object o)
  {

    // find node before object
    Object[] pred = predecessor(o);

    // if no previous   return obj
    if (pred == null)
      return null;
    else
      // otherwise return previous   return obj
      return pred[DATA];

  }

  public void clear()
  {

    // free all references
    size = 0;
    first = null;
    last = null;

  }

  public boolean contains(Object o)
  {

    // find place to insert node to maintain the total order
    Object[] pred = predecessor(o);
    if (pred == null)
      pred = first;
    else
      pred = next(pred);

    // determine if match
    if (pred == null)
      return false;
    else
      return compare(pred[DATA], o) == 0;

  }

  public Object first()
  {

    // return first   return obj or null
    if (first==null)
      return null;
    else
      return first[DATA];

  }

  /**
   * Follows i links from first, so i must be in 0..size-1; the cost is linear in i.
   */
  public Object get(int i)
  {

    Object[] o = first;
    while(--i >= 0) o = next(o);
    return o[DATA];

  }

  public SimpleSortedSet.Iterator iterator()
  {

    // return iterator
    return new Iterator();

  }

  public Object last()
  {

    // return last   return obj or null
    if (last==null)
      return null;
    else
      return last[DATA];

  }

  /**
   * Unlinks the first node that compares equal to d. When it is the only node, pred is null and
   * next(target) is null, so first and last both become null.
   */
  public boolean remove(Object d)
  {

    // find previous
    Object[] pred = predecessor(d);
    Object[] target = null;

    // find target
    if (pred==null)
      target = first;
    else
      target = next(pred);

    // determine if match & remove
    if (target==null)
      return false;
    else if (compare(target[DATA], d)==0)
    {
      size--;
      // replace target in linked list
      if (target==last)
        last = pred;
      if (target==first)
        first = next(target);
      else if (pred!=null)
        pred[NEXT] = next(target);
      // The detached node's fields are cleared so it holds no references.
      target[NEXT] = null;
      target[DATA] = null;
      return true;
    }
    else
      return false;

  }

  public final int size()
  {

    return size;

  }

  /**
   * Copies at most array.length elements in order. A shorter array receives only the smallest
   * elements, and no new array is allocated.
   */
  public Object[] toArray(Object[] array)
  {

    int len = Math.min(array.length, size);
    Object[] o = first;
    for (int i=0; i<len; i++)
    {
      array[i] = o[DATA];
      o = next(o);
    }
    return array;

  }

  public Object[] toArray()
  {

    return toArray(new Object[size]);

  }

  /**
   * Equality here is the string compareTo result, so distinct objects with the same toString are
   * treated as one element.
   */
  protected int compare(Object o1, Object o2)
  {

    return String.valueOf(o1).compareTo(String.valueOf(o2));

  }

  private static final Object[] newEntry(Object data)
  {

    Object[] o = new Object[2];
    o[DATA] = data;
    return o;

  }

  private static final Object[] next(Object[] node)
  {

    return (Object[]) node[NEXT];

  }

  /**
   * Returns null when o is not above first, so callers treat null as "insert or look at the head".
   */
  private final Object[] predecessor(Object o)
  {

    Object[] pred = null, current = first;
    while(current != null)
      if (compare(current[DATA], o)>=0)
        break;
      else
      {
        pred = current;
        current = next(current);
      }
    return pred;

  }

  protected static final int NEXT = 0;
  protected static final int DATA = 1;
  private Object[] first, last;
  private int size = 0;

  /**
   * Snapshot-free walker that reads first when it is built and then follows NEXT links. next()
   * requires hasNext() to be true, because it dereferences the pending node.
   */
  public class Iterator
  {
    public Iterator()
    {
      next = first;
    }

    public boolean hasNext()
    {
      return next != null;
    }

    public Object next()
    {
      cur = next;
      next = (Object[]) cur[NEXT];
      return cur[DATA];
    }
    Object[] cur, next;
  }

}
