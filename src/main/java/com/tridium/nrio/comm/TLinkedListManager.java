package com.tridium.nrio.comm;

/**
 * TLinkedListManager keeps a first-in first-out linked list of TLinkedListElements.
 */
public class TLinkedListManager
{
  /** Append the element to the end of the list. */
  public synchronized void add(TLinkedListElement element)
  {
    element.setNext(null);
    element.setLinkedListManager(this);
    if (tail == null) head = element;
    else tail.setNext(element);
    tail = element;
    size++;
  }

  /** Remove and return the first element, or null when the list is empty. */
  public synchronized TLinkedListElement remove()
  {
    TLinkedListElement e = head;
    if (e == null) return null;
    head = e.getNext();
    if (head == null) tail = null;
    e.setNext(null);
    e.setLinkedListManager(null);
    size--;
    return e;
  }

  public synchronized TLinkedListElement getFirst() { return head; }

  public synchronized int size() { return size; }

  public synchronized boolean isEmpty() { return head == null; }

  private TLinkedListElement head;
  private TLinkedListElement tail;
  private int size;
}
