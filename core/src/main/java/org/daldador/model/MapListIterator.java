package org.daldador.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.daldador.model.material.MapList;

public final class MapListIterator implements Iterator
{
	private final MapList list;
	
	/**
	 * lastIndex is the slot returned by the latest next(); nextIndex is the slot found ahead of
	 * it, or -1 if none is pending.
	 */
	private int lastIndex = -1;
	private int nextIndex = -1;
	
	/**Constructor MapListIterator**/
	public MapListIterator(MapList list)
	{
		this.list = list;
	}
	
	/**Test if this iterator has next.
	 * @return true if this iterator has next**/
	public final boolean hasNext()
	{
		advance();
		if(nextIndex != -1)
		{
			return true;
		}
		return false;
	}
	
	/**Advances this iterator**/
	private final void advance()
	{
		// A pending index from an earlier hasNext() is kept, so repeated hasNext() calls do not
		// skip slots.
		if(nextIndex != -1)
			return;
		
		// Null slots in maps are skipped, so iteration yields only non-null entries in index
		// order.
		for(int i=lastIndex+1; i<list.maps.length; i++)
		{
			if(list.maps[i] != null)
			{
				nextIndex = i;
				return;
			}
		}
	}
	
	/**Test if index is valid.
	 * @param index index to test
	 * @return true if index is valid.**/
	private final boolean isValidIndex(int index)
	{
		if(index<0 || index>=list.maps.length)
			return false;
		return true;
	}

	/**Remove last returned element.*/
	public final void remove()
	{
		if(!isValidIndex(lastIndex))
		{
			throw new NoSuchElementException();
		}
		// lastIndex is not reset, so calling remove() twice in a row passes the index to
		// removeImpl again.
		list.removeImpl(lastIndex);
	}

	/**Gets the next element.*/
	public final Object next()
	{
		advance();
		lastIndex = nextIndex;
		nextIndex = -1;
		if(!isValidIndex(lastIndex))
		{
			throw new NoSuchElementException();
		}
		return list.maps[lastIndex];
	}
}
