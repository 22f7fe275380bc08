/*
 * Holds at most one Map per MapType in a fixed array indexed by the type's ordinal, and keeps
 * count equal to the number of non-null slots; put, removeImpl and clone are the code here that
 * changes that count. Iteration and values() are handed to MapListIterator and MapCollection,
 * which are given this list.
 */
package org.daldador.model.material;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.Collection;
import java.util.Iterator;

import org.daldador.model.MapListIterator;
import org.daldador.model.MapCollection;
import org.daldador.model.material.Map.MapType;

public class MapList implements Serializable, Cloneable, Iterable<Map>, Remote
{
	private static final long serialVersionUID = 259L;
	
	
	/**
	 * One slot per MapType, so DIFFUSE is slot 0 and GLOSSINESS the last; an empty slot is null.
	 */
	public final Map[]	maps	= new Map[MapType.values().length];
	protected int		count	= 0;
	
	public MapList(){};
	
	
	public final boolean equals(Object obj)
	{
		if(super.equals(obj)) return true;
		
		if(!(obj instanceof MapList)) return false;
		
		MapList other = (MapList) obj;
		// Differing counts already mean differing sets of filled slots, so the slot scan is
		// skipped.
		if(count != other.count) return false;
		for(int i=0;i<maps.length;i++)
		{
			if(maps[i] == null && other.maps[i] == null) continue;
			if(maps[i] == null || !maps[i].equals(other.maps[i])) return false;
		}
		
		return true;
	}
	
	public Collection<Map> values()
	{
		return new MapCollection(this);
	}
	public Iterator<Map> iterator()
	{
		return new MapListIterator(this);
	}
	/**
	 * The clone gets its own array but shares the same Map instances, so changing a Map's fields
	 * through either list shows in both.
	 */
	public MapList clone()
	{
		MapList list = new MapList();
		for(int i=0;i<maps.length;i++)
		{
			list.maps[i] = maps[i];
		}
		list.count = count;
		return list;
	}
	
	public void put(Map map)
	{
		// Replacing an existing entry goes through remove first, so count drops by one before the
		// increment below and is unchanged overall; map.type must be set or this throws
		// NullPointerException.
		if(this.maps[map.type.ordinal()] != null)
		{
			remove(map.type);
		}
		this.maps[map.type.ordinal()] = map;
		count++;
	}
	
	public final Map get(MapType type)
	{
		final int index = type.ordinal();
		return maps[index];
	}
	
    public final Map remove(MapType type)
    {
    	return removeImpl(type.ordinal());
    }
    
	/**
	 * The index is an ordinal; an empty slot returns null and leaves count as it is.
	 */
	public final Map removeImpl(int index)
	{
		Map map = null;
		if((map = maps[index]) != null)
		{
			maps[index] = null;
			count--;
		}
		return map;
	}
	
	public final int size()
	{
		return count;
	}
}
