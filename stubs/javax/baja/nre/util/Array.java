// Stand-in for the framework's runtime utilities (javax.baja.nre.util): a growable array of a
// given element class that gives back a typed Java array.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Array<T>
  implements Iterable<T>
{
  @SuppressWarnings("unchecked")
  public Array(T[] items)
  {
    this.cls = (Class<T>)items.getClass().getComponentType();
    this.items.addAll(Arrays.asList(items));
  }

  public Array(Class<T> cls, int capacity) { this(cls); }

  public Array(Class<T> cls)
  {
    this.cls = cls;
  }

  public Array<T> add(T item) { items.add(item); return this; }

  public Array<T> add(int index, T item) { items.add(index, item); return this; }
  public T remove(int index) { return items.remove(index); }
  public boolean remove(Object item) { return items.remove(item); }
  /** Removes each of the items. */
  public Array<T> removeAll(T[] remove) { items.removeAll(java.util.Arrays.asList(remove)); return this; }
  public Array<T> addAll(Array<? extends T> a) { for (T t : a) items.add(t); return this; }
  public Array<T> addAll(T[] a) { items.addAll(Arrays.asList(a)); return this; }
  /** The items the test keeps, in a new array. */
  /** The items the filter accepts, in a new array. */
  public Array<T> filter(IFilter filter) { Array<T> a = new Array<>(cls); for (T t : items) if (filter.accept(t)) a.items.add(t); return a; }
  public Array<T> copy() { Array<T> a = new Array<>(cls); a.items.addAll(items); return a; }
  /** A copy of the items from the index on. */
  public Array<T> copy(int from) { return slice(from, items.size()); }
  /** A copy of the items from one index up to (not including) another. */
  public Array<T> slice(int from, int to) { Array<T> a = new Array<>(cls); a.items.addAll(items.subList(from, to)); return a; }
  public Array<T> sort(java.util.Comparator<? super T> c) { items.sort(c); return this; }
  /** A new array of the given item class holding the function's result of each item, in order. */
  @SuppressWarnings("unchecked")
  public <R> Array<R> apply(Class<R> cls, ILambda f) { Array<R> a = new Array<>(cls); for (T t : items) a.items.add((R)f.eval(t)); return a; }
  /** Sorted in natural order (by text for items that are not Comparable). */
  @SuppressWarnings("unchecked")
  public Array<T> sort() { items.sort((a, b) -> a instanceof Comparable ? ((Comparable<Object>)a).compareTo(b) : String.valueOf(a).compareTo(String.valueOf(b))); return this; }

  public void clear() { items.clear(); }
  public Array<T> push(T item) { items.add(item); return this; }
  public T pop() { return items.isEmpty() ? null : items.remove(items.size() - 1); }
  public T peek() { return last(); }
  public Array<T> reverse() { Array<T> r = copy(); java.util.Collections.reverse(r.items); return r; }
  public int indexOf(Object item) { return items.indexOf(item); }
  public void swap(int a, int b) { java.util.Collections.swap(items, a, b); }

  public T last() { return items.isEmpty() ? null : items.get(items.size() - 1); }

  public boolean contains(Object item) { return items.contains(item); }

  public boolean isEmpty() { return items.isEmpty(); }

  public int size() { return items.size(); }

  public T get(int i) { return items.get(i); }
  /** The first item, null when empty. */
  public T first() { return items.isEmpty() ? null : items.get(0); }

  /** Put the item at the index; an index past the end first grows the array with nulls. */
  public Array<T> set(int index, T item) { while (items.size() <= index) items.add(null); items.set(index, item); return this; }

  /** The items as a list. */
  public java.util.List<T> list() { return new java.util.ArrayList<>(items); }

  /** The items as an array of the element class. */
  @SuppressWarnings("unchecked")
  public T[] trim()
  {
    return items.toArray((T[])java.lang.reflect.Array.newInstance(cls, items.size()));
  }

  /** The items as an array of the element class (as trim()). */
  public T[] array() { return trim(); }

  @Override
  public java.util.ListIterator<T> iterator() { return items.listIterator(); }

  private final Class<T> cls;
  private final List<T> items = new ArrayList<>();
}
