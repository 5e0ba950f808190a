package com.tridium.platDataRecovery.collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.dataRecovery.IDataRecoveryRecord;

/**
 * Collection of data recovery records backed by a java.util.LinkedList.
 */
public final class DataRecoveryLinkedList
{
	////////////////////////////////////////////////////////////////
	//Construction
	////////////////////////////////////////////////////////////////
	/**
	 * Constructor that instantiates a LinkedList object for internal use.
	 */
	public DataRecoveryLinkedList()
	{
		// The list is created here and never reassigned, so the null checks in the other methods
		// always see a list; they return -1, null, 0 or do nothing only if that changes.
		internalList = new LinkedList<IDataRecoveryRecord>();
	}

	/**
	 * Clears the linked list
	 */
	public final void clear()
	{
		if(internalList != null) internalList.clear();
	}

	/**
	 * Inserts the specified element at the end of this list.
	 *
	 * @param recordToAdd the record to be inserted,
	 *                    at the end of this list.
	 */
	public final void addLast(IDataRecoveryRecord recordToAdd)
	{
		if(internalList != null) internalList.addLast(recordToAdd);
	}

	/**
	 * Appends all of the elements in the specified collection to this list.
	 *
	 * @param dataRecoveryCollection the collection that is to have all its elements
	 *                               appended to the end of this internal collection
	 */
	public final void addAll(DataRecoveryLinkedList dataRecoveryCollection)
	{
		// The argument must not be null, since its list is read directly. Passing this same object
		// appends a copy of the current contents, doubling the list.
		if(internalList != null) internalList.addAll(dataRecoveryCollection.internalList);
	}

	/**
	 * Returns true if this list contains no elements.
	 *
	 * @return true if this list contains no elements
	 */
	public final boolean isEmpty()
	{
		return (internalList == null || internalList.isEmpty());
	}

	/**
	 * Returns the index in this list of the first occurrence of the specified
	 * element, or -1 if the list does not contain this element.
	 * More formally, returns the lowest index <tt>i</tt> such that
	 * <tt>(o==null&nbsp;?&nbsp;get(i)==null&nbsp;:&nbsp;o.equals(get(i)))</tt>,
	 * or -1 if there is no such index.
	 *
	 * @param record contained in the internal linked list
	 * @return the index in this list of the first occurrence of the specified
	 *                   element, or -1 if this list does not contain this element
	 */
	public final int indexOf(IDataRecoveryRecord record)
	{
		return internalList!=null ? internalList.indexOf(record) : -1;
	}

	/**
	 * Replaces the record at index and returns the one it replaced; an index outside 0 to size()-1
	 * throws IndexOutOfBoundsException from LinkedList.
	 */
	public IDataRecoveryRecord set(int index, IDataRecoveryRecord record)
	{
		return internalList!=null ? internalList.set(index, record) : null;
	}

	/**
	 * Removes the element at the specified position in this list.  Shifts any
	 * subsequent elements to the left (subtracts one from their indices).
	 * Returns the element that was removed from the list.
	 *
	 * @param i the index of the element to be removed.
	 * @return the element previously at the specified position
	 */
	public IDataRecoveryRecord remove(int i)
	{
		// Each call walks the linked nodes to reach i, so removing by index inside a loop costs
		// time proportional to the list length per call.
		return this.internalList!=null ? this.internalList.remove(i) : null;
	}

	/**
	 * Removes and returns the last element from the list.
	 *
	 * @return the removed last element, or null if there is no internal list
	 */
	public IDataRecoveryRecord removeLast()
	{
		// An empty list throws NoSuchElementException here rather than returning null.
		return this.internalList!=null ? this.internalList.removeLast() : null;
	}

	/**
	 * Returns an iterator over the elements in this collection.
	 *
	 * @return an iterator over the elements in this collection
	 */
	public final Iterator<IDataRecoveryRecord> iterator()
	{
		// The iterator is live on the internal list; adding or removing through this class while
		// iterating makes the iterator fail on its next step.
		return internalList!=null ? this.internalList.iterator() : null;
	}

	/**
	 * Returns the number of elements in this collection.
	 *
	 * @return the number of elements in this collection
	 */
	public int size()
	{
		return this.internalList!=null ? internalList.size() : 0;
	}

	/**
	 * Utilize the sort methods and algorithms of the java.util.Collections class
	 * to sort the internal Linked list based on a user defined Comparator.
	 *
	 * @param c the user defined comparator that is used to compare other <IDataRecoveryRecord> objects
	 */
	public void sort(Comparator<IDataRecoveryRecord> c)
	{
		// Collections.sort is stable, so records the comparator ranks equal keep their insertion
		// order.
		if (this.internalList!=null) Collections.sort(internalList, c);
	}

	////////////////////////////////////////////////////////////////
	//Attributes
	////////////////////////////////////////////////////////////////
	private LinkedList<IDataRecoveryRecord> internalList = null;	

}
