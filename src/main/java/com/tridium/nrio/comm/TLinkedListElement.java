package com.tridium.nrio.comm;

/**
 * Implement this interface in order to support being held in a linked list.
 */
public interface TLinkedListElement
{
  /** Get the next element in the linked list */
  public TLinkedListElement getNext();

  /** Set this element's next element in the linked list */
  public void setNext(TLinkedListElement next);

  /** Get the link list manager */
  public TLinkedListManager getLinkedListManager();

  /** Set the link list manager */
  public void setLinkedListManager(TLinkedListManager manager);
}
