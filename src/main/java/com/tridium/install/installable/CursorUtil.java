package com.tridium.install.installable;

import java.util.Collection;
import java.util.Iterator;

import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;

/**
 * A utility class for creating cursors to iterate collections of objects.
 */
public class CursorUtil
{
	/**
	 * Convert a Collection to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(Collection<E> c)
	{
		return(cursor(c, null));
	}

	/**
	 * Convert a Collection to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(Collection<E> c, Context cx)
	{
		return(cursor(c.iterator(), cx));
	}
	
	/**
	 * Convert an Iterator to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(Iterator<E> i)
	{
		return(cursor(i, null));
	}

	/**
	 * Convert an Iterator to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(Iterator<E> i, Context cx)
	{
		return(new IteratorCursor<>(i, cx));
	}

	/**
	 * Convert an array to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(E[] array)
	{
		return(cursor(array, null));
	}
	
	/**
	 * Convert an array to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(E[] array, Context cx)
	{
		return(cursor(new Array<>(array), cx));
	}	

	/**
	 * Convert an Array to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(Array<E> a)
	{
		return(cursor(a, null));
	}
	
	/**
	 * Convert an Array to a cursor.
	 */
	public static <E> IterableCursor<E> cursor(Array<E> array, Context cx)
	{
		return(new ArrayCursor<>(array, cx));
	}
	
	public static class ArrayCursor<E> implements IterableCursor<E>
	{
		public ArrayCursor(Array<E> array, Context cx)
		{
			this.array = array;
			this.cx = cx;
		}

		public Context getContext()
		{
			return(cx);
		}

		@Override
		public boolean next()
		{
			// index starts at -1 and stops at size-1, so it is never advanced past the last
			// element; an empty array returns false at once.
			if (index >= (array.size()-1))
			{
				return(false);
			}

			index++;

			return(true);
		}

		public boolean nextComponent()
		{
			return next(BComponent.class);
		}

		public boolean next(Class<?> cls)
		{
			while (next())
			{
				final Object obj = get();
				// Null elements would throw here, because getClass is called without a null check.
				if (cls.isAssignableFrom(obj.getClass()))
				{
					return(true);
				}
			}
			
			return(false);
		}

		@Override
		public E get()
		{
			if ((index < 0) || (index >= array.size()))
			{
				return(null);
			}

			return array.get(index);
		}

		@Override
		public void close()
		{
			// Setting index to size makes next return false and get return null from now on.
			index = array.size();
		}

		private int index = -1;
		private Array<E> array;
		private Context cx;
	}
	
	public static class IteratorCursor<E> implements IterableCursor<E>
	{
		public IteratorCursor(Iterator<E> iterator, Context cx)
		{
			this.iterator = iterator;
			this.cx = cx;
		}

		public Context getContext()
		{
			return(cx);
		}
	
		/**
		 * Move to the next item of the iterator.  
		 * @return true if there is a new value returned by get(), false if the iterator has no more items.
		 */
		@Override
		public boolean next()
		{
			// Calling next after close throws NullPointerException, because the iterator has been
			// cleared.
			if (iterator.hasNext())
			{
				current = iterator.next();
				return true;
			}
			return false;
		}

		public boolean nextComponent()
		{
			return next(BComponent.class);
		}

		/** 
		 * Scan forward until we find an item which is
		 * an instance of the supplied class (or subclass).
		 */
		public boolean next(Class<?> cls)
		{
			while (next())
			{
				Object obj = get();
				// A null item from the iterator would throw here, because getClass is called
				// without a null check.
				if (cls.isAssignableFrom(obj.getClass()))
				{
					return true;
				}
			}
			return false;
		}
	
		/**
		 * @return the current item, or null if there is none.
		 */
		@Override
		public E get()
		{
			return current;
		}
	
		/**
		 * dispose of the resources used by this Cursor
		 */
		@Override
		public void close()
		{
			iterator = null;
			current = null;
		}
	
		private Iterator<E> iterator;
		private E current = null;
		private Context cx;
	}
	

}
