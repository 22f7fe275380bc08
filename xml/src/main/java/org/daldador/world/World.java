/*
 * Holds a world's parts: the MediaManager passed in, a ModelLibrary of loaded models, and the
 * placed model instances and trajectory paths, each kept in the order added.
 */
package org.daldador.world;

import java.util.Iterator;
import java.util.Vector;

import org.daldador.model.ModelLibrary;
import org.daldador.model.ressources.MediaManager;
import org.daldador.world.path.SplineTrajectory;

/**
 * World
 * => ModelInstance
 * => SplineTrajectory
 */
public class World
{
	public String name = null;
	public final MediaManager medias;
	public final WorldSettings settings;
	
	private final Vector<ModelInstance> instances;
	private final Vector<SplineTrajectory> pathes;
	
	/**
	 * The loaded models of the world, shared by name.
	 */
	public static class WorldSettings
	{
		public final ModelLibrary models = new ModelLibrary();
	}
	
	
	public World(MediaManager medias)
	{
		this.medias = medias;
		this.settings = new WorldSettings();
		this.instances = new Vector<ModelInstance>();
		this.pathes = new Vector<SplineTrajectory>();
	}
	
	
	public void addInstance(ModelInstance modelInstance)
	{
		instances.add(modelInstance);
	}
	
	public Iterator<ModelInstance> getInstanceIterator()
	{
		// Vector iterators are fail-fast, so adding an instance while iterating makes the next
		// call to next throw ConcurrentModificationException.
		return instances.iterator();
	}
	
	public void addPath(SplineTrajectory path)
	{
		pathes.add(path);
	}
	
	public int getNumPathes()
	{
		return pathes.size();
	}
	
	public SplineTrajectory getPath(int index)
	{
		// The index must run from 0 to getNumPathes() - 1; Vector.get throws
		// ArrayIndexOutOfBoundsException outside that range.
		return pathes.get(index);
	}
}
