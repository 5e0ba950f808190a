package com.tridium.nrio.comm;

import com.tridium.nrio.messages.NrioReceivedMessage;

/**
 * MessageElement wraps an NrioReceivedMessage so that it can be held in a
 * linked list.
 */
public class MessageElement implements TLinkedListElement
{
  /**
   * Starts detached: no next element and no manager until a linked list manager adopts it.
   */
  public MessageElement(NrioReceivedMessage message)
  {
    this.message = message;
    manager = null;
  }

  /** Get the next element in the linked list */
  public TLinkedListElement getNext() { return next; }

  /** Set this element's next element in the linked list */
  public void setNext(TLinkedListElement element) { next = element; }

  /** Get the link list manager */
  public TLinkedListManager getLinkedListManager() { return manager; }

  /** Set the link list manager */
  public void setLinkedListManager(TLinkedListManager manager) { this.manager = manager; }

  public NrioReceivedMessage getMessage() { return message;  }

  public void setMessage(NrioReceivedMessage message) { this.message = message; }

  public String toString()
  {
    // Throws if the wrapped message was set to null.
    return message.toString();
  }
  
  private NrioReceivedMessage message;
  /**
   * Owning list manager, kept so the element can reach the list that holds it.
   */
  private TLinkedListManager manager;
  private TLinkedListElement next;
}
