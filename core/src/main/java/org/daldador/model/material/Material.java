/*
 * Describes how a surface is shaded: base colors, shininess and transparency, plus a MapList of
 * textures per map type and an optional shader. clone builds a copy with its own color objects and
 * map list, equals compares every field including the shader, and hasAlpha and hasMapAlpha answer
 * whether the base value or the maps bring transparency.
 */
package org.daldador.model.material;

import java.io.Serializable;
import java.rmi.Remote;

import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.model.material.Map.MapType;
import org.daldador.shader.Shader;

public class Material implements Serializable, Cloneable, Remote
{
	private static final long serialVersionUID = 259L;
	
	
	/** Material's name */
	public String 			name;
	/** Ambient base color */
	public Color3f 			ambient 		= new Color3f();
	/** Diffuse base color (albedo) + alpha */
	public Color4f 			diffuse 		= new Color4f(1.0f, 1.0f, 1.0f, 1.0f);
	/** Emission base color */
	public Color3f 			emission 		= new Color3f();
	/** Specular base color */
	public Color3f 			specular 		= new Color3f();
	/** Shininess base value */
	public float 			shininess 		= 128.0f;
	/** Transparency base value */
	public float 			transparency 	= 0.0f;
	/** Maps */
	public MapList			maps			= new MapList();
	/** Shader */
	public transient Shader shader			= null;
	
	
	public Material() {};

	
	public final String toString()
	{
		if(name == null) return ""; else return name;
	}
	
	public Material clone()
	{
		Material material = new Material();
		material.name = this.name;
		// The colors are cloned so editing one material's color objects does not change the copy;
		// the MapList clone however shares its Map objects with this material.
		material.ambient = this.ambient.clone();
		material.diffuse = this.diffuse.clone();
		material.emission = this.emission.clone();
		material.specular = this.specular.clone();
		material.shininess = this.shininess;
		material.transparency = this.transparency;
		material.maps = this.maps.clone();
		// A null shader stays null rather than being cloned.
		material.shader = this.shader == null ? null : this.shader.clone();
		return material;
	}
	
	public final boolean equals(Object obj)
	{
		// Object.equals is identity, so this is a fast path for the same instance.
		if(super.equals(obj)) return true;
		
		if(!(obj instanceof Material)) return false;
		
		Material material = (Material) obj;
		if(name == null ? material.name != null : !name.equals(material.name)) return false;
		if(!ambient.equals(material.ambient)) return false;
		if(!diffuse.equals(material.diffuse)) return false;
		if(!specular.equals(material.specular)) return false;
		if(!emission.equals(material.emission)) return false;
		if(shininess != material.shininess) return false;
		if(transparency != material.transparency) return false;
		if(maps == null ? material.maps != null : !maps.equals(material.maps)) return false;
		if(shader == null ? material.shader != null : !shader.equals(material.shader)) return false;
		
		return true;
	}
	
	
	/**
	 * Return true if the material has a transparency
	 */
	public boolean hasAlpha()
	{
		// Only the base value counts here; maps are checked by hasMapAlpha.
		if(transparency > 0.0f) return true;
		return false;
	}
	/**
	 * Return true if the diffuse map uses its alpha or an opacity map is set
	 */
	public boolean hasMapAlpha()
	{
		// An empty list has no diffuse or opacity entry, so both lookups are skipped.
		if(maps.size() == 0) return false;
		Map mapDiffuse = maps.get(MapType.DIFFUSE);
		if(mapDiffuse != null && mapDiffuse.mapAlpha) return true;
		// Any opacity map counts, whatever its own mapAlpha flag.
		if(maps.get(MapType.OPACITY) != null) return true;
		return false;
	}
	
	/**
	 * For example 200 is stored as 128 and -5 as 0; NaN fails both comparisons and is stored
	 * unchanged.
	 */
	public void setShininess(float shininess)
	{
		// Clamp this value to [0, 128]
		if(shininess > 128.0f)
		{
			shininess = 128.0f;
		}
		else
		{
			if(shininess < 0.0f)
			{
				shininess = 0.0f;
			}
		}
		this.shininess = shininess;
	}
}
