/*
 * Exposes a MapList as a java.util Collection of Map: iteration goes through a new MapListIterator
 * over the list, and the size is the list's own size.
 */
package org.daldador.model;

import java.util.AbstractCollection;
import java.util.Iterator;

import org.daldador.model.material.Map;
import org.daldador.model.material.MapList;

public final class MapCollection extends AbstractCollection<Map>
{
	private final MapList mapList;
	
	public MapCollection(MapList mapList)
	{
		this.mapList = mapList;
	}
	@Override
	public final Iterator<Map> iterator()
	{
		return new MapListIterator(mapList);
	}
	@Override
	public final int size()
	{
		return mapList.size();
	}
}
