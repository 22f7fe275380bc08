package org.daldador.model.material;

import java.io.Serializable;
import java.rmi.Remote;
import java.security.InvalidParameterException;

import org.daldador.texture.TextureID;

public class Map implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;
	
	
	/**
	 * Ordinals act as ids and as slot indexes in MapList, so reordering or inserting constants
	 * breaks stored ids and serialized lists.
	 */
	public static enum MapType
	{
		/** Diffuse/Albedo map */
		DIFFUSE,
		MULTI,
		/** Normal map */
		NORMAL,
		/** Height map */
		HEIGHT,
		/** Opacity map */
		OPACITY,
		/** Reflection map */
		REFLECT,
		/** Refraction map */
		REFRACT,
		/** Specular map */
		SPECULAR,
		/** Shininess map */
		SHININESS,
		/** Glossiness map */
		GLOSSINESS,
		;
		
		/**
		 * Maps an ordinal back to its constant; ids below zero or past GLOSSINESS throw
		 * InvalidParameterException instead of returning null.
		 */
		public static MapType get(int id)
		{
			for(MapType idValue : values())
			{
				if(idValue.ordinal() == id)
				{
					return idValue;
				}
			}
			throw new InvalidParameterException("Invalid id ("+id+")");
		}
	}
	/** Type of map */
	public MapType				type;
	/** Map's name */
	public String				mapName;
	/** Map identifier */
	public transient TextureID	map					= null;
	/** Use the map's alpha */
	public boolean				mapAlpha			= false;
	/** Repeat map in U */
	public float 				uTile				= 1.0f;
	/** Repeat map in V */
	public float 				vTile				= 1.0f;
	/** Offset the map in U */
	public float 				uOffset				= 0.0f;
	/** Offset the map in V */
	public float 				vOffset				= 0.0f;
	/** Amount of influence of the map */
	public float				amount				= 1.0f;
	
	
	public Map(){};
	
	
	/**
	 * Shallow copy: the clone shares the same TextureID reference as the source.
	 */
	public Map clone()
	{
		Map map = new Map();
		map.type = this.type;
		map.mapName = this.mapName;
		map.map = this.map;
		map.mapAlpha = this.mapAlpha;
		map.uTile = this.uTile;
		map.vTile = this.vTile;
		map.uOffset = this.uOffset;
		map.vOffset = this.vOffset;
		map.amount = this.amount;
		return map;
	}
	
	public final String toString()
	{
		if(mapName == null) return ""; else return mapName;
	}
	
	/**
	 * Amount is not compared, so two maps differing only in amount are equal; no hashCode override
	 * accompanies this.
	 */
	public final boolean equals(Object obj)
	{
		if(super.equals(obj)) return true;
		
		if(!(obj instanceof Map)) return false;
		
		Map map = (Map) obj;
		
		if(type == null ? map.type != null : !type.equals(map.type)) return false;
		if(mapName == null ? map.mapName != null : !mapName.equals(map.mapName)) return false;
		if(this.map == null ? map.map != null : !this.map.equals(map.map)) return false;
		if(mapAlpha != map.mapAlpha) return false;
		if(uTile != map.uTile) return false;
		if(vTile != map.vTile) return false;
		if(uOffset != map.uOffset) return false;
		if(vOffset != map.vOffset) return false;
		
		return true;
	}
}
