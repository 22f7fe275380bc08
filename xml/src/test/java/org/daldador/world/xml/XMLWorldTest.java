/*
 * Reads a world XML into XMLWorld, loads it into a World against a model library, and writes a
 * World back out with createFrom and write. loadTown follows the caller's order: it reads the
 * world, derives the library location from the world's settings, reads the library, then loads.
 * loadRobots writes its fixtures to a temporary folder first: a serialized Model with a linked
 * arm, and a library XML that points at it. The tests check what read keeps, what load builds for
 * each instance, and that write then read gives back equal names, types, transforms and paths.
 */
package org.daldador.world.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.daldador.io.Stream;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.math.spline.ISpline;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.writer.WriterSettings;
import org.daldador.model.xml.XMLModelLibrary;
import org.daldador.world.ModelInstance;
import org.daldador.world.World;
import org.daldador.world.path.PathPoint;
import org.daldador.world.path.SplineTrajectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A world XML read with XMLWorld.read and loaded into a World; that World written with
 * XMLWorld.write and read back.
 */
class XMLWorldTest
{
	/**
	 * Both the world fixtures and the town library are read from this resource folder.
	 */
	static final String DIR = "org/daldador/xml";
	/**
	 * These are the expected instance names in iteration order. Only index 0 also sets a position
	 * and a scale.
	 */
	static final String[] NAMES = {"byQuaternion", "byAxisAngleRadian", "byAxisAngleDegree", "byEulerRadian", "crate"};
	
	/** Reads the world and its model library as a caller does. */
	static World loadTown() throws Exception
	{
		// These settings only carry the world file's folder and name.
		// createXMLModelLibrarySettings needs them to find the library.
		ModelReaderSettings worldSettings = new ModelReaderSettings();
		worldSettings.modelFolder = DIR;
		worldSettings.modelName = "town.world.xml";
		XMLWorld xmlWorld = XMLWorld.read(new Stream(worldSettings.modelFolder, worldSettings.modelName));
		
		// The test relies on the returned folder and name pointing to a readable library file for
		// town.world.xml.
		ModelReaderSettings librarySettings = XMLWorld.createXMLModelLibrarySettings(worldSettings);
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(librarySettings.modelFolder, librarySettings.modelName));
		
		// Each call gets a new MediaManager, so no media are shared between loads.
		return xmlWorld.load(library, new MediaManager());
	}
	
	/** Reads robot.world.xml: instances w1 and w2 of a robot (a JMF written here) whose linked arm has two animations. */
	static World loadRobots(Path dir) throws Exception
	{
		// The arm holds two animations, so the animation ids 0 and 1 used in robot.world.xml each
		// name an animation.
		Model robot = new Model(null), arm = new Model(null);
		arm.name = "arm";
		arm.animations.add(new Animation());
		arm.animations.add(new Animation());
		robot.links.add(arm);
		// try-with-resources closes the stream, so the file is complete before the library reads
		// it.
		try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(dir.resolve("robot.jmf"))))
		{
			// writeObject serializes the whole object graph, so the linked arm and its animations
			// go into the file with the robot.
			out.writeObject(robot);
		}
		// The robot entry points modelFolder at the temporary folder, so load reads the JMF just
		// written. The path is inserted into the XML without escaping.
		Files.writeString(dir.resolve("robot.model.xml"), "<modelLibrary><model name=\"robot\"><modelFolder>" + dir
				+ "</modelFolder><modelName>robot.jmf</modelName></model></modelLibrary>");
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(dir.toString(), "robot.model.xml"));
		// The world comes from the resources, while the library comes from the temporary folder.
		return XMLWorld.read(new Stream(DIR, "robot.world.xml")).load(library, new MediaManager());
	}
	
	@Test
	void readsTheWorldXML() throws Exception
	{
		XMLWorld xmlWorld = XMLWorld.read(new Stream(DIR, "town.world.xml"));
		
		assertEquals("town", xmlWorld.name);
		assertEquals(1, xmlWorld.modelLibraries.size());
		// read keeps the library as a name only and loads nothing.
		assertEquals("town", xmlWorld.modelLibraries.get(0));
		assertEquals(5, xmlWorld.instances.size());
		
		XMLModelInstance first = xmlWorld.instances.get(0);
		assertEquals("crate", first.modelName);
		assertEquals(ModelInstance.InstanceType.COPY, first.instanceType);
		assertEquals(1, first.animations.size());
		XMLAnimationSettings animation = first.animations.get(0);
		assertEquals("crate", animation.modelName);
		// An animation setting names a model and an index into that model's animations.
		assertEquals(0, animation.animationId);
		assertTrue(animation.animationActive);
	}
	
	@Test
	void loadsTheWorld() throws Exception
	{
		World world = loadTown();
		
		assertEquals("town", world.name);
		// Five instances of one model: it is loaded once, and each instance holds its own copy.
		assertEquals(1, world.settings.models.size());
		Model libraryModel = world.settings.models.getModel("crate");
		assertNotNull(libraryModel);
		// The shared library model gets no frames. Each instance's transform goes onto its own
		// copy instead.
		assertNull(libraryModel.frames);
		
		// A quarter turn about Y has the quaternion (0, sin 45°, 0, cos 45°). Both sines and
		// cosines equal sqrt(0.5) ≈ 0.7071.
		float half = (float)Math.sqrt(0.5);
		int i = 0;
		for(Iterator<ModelInstance> it = world.getInstanceIterator(); it.hasNext(); i++)
		{
			ModelInstance instance = it.next();
			assertEquals(NAMES[i], instance.instanceName);
			Model model = instance.getModel();
			assertNotSame(libraryModel, model);
			assertEquals("crate", model.name);
			assertTrue(model.meshes.size() > 0);
			
			// Every rotation notation gives the same quarter turn about Y.
			Transform transform = model.frames.get(0);
			Quaternion4f q = transform.getQuaternion();
			assertTrue(transform.hasQuaternion());
			assertEquals(0f, q.getX(), 1e-6f);
			assertEquals(half, q.getY(), 1e-6f);
			assertEquals(0f, q.getZ(), 1e-6f);
			assertEquals(half, q.getW(), 1e-6f);
			// Instance 0 sets a position, a rotation and a scale. The other instances set only a
			// rotation.
			assertEquals(i == 0, transform.hasPosition());
			assertEquals(i == 0, transform.hasScale());
		}
		// This confirms the loop saw exactly five instances.
		assertEquals(5, i);
		Transform first = world.getInstanceIterator().next().getModel().frames.get(0);
		assertEquals(new Vector3f(1, 2, 3), first.getPosition());
		assertEquals(new Vector3f(2, 2, 2), first.getScale());
		
		assertEquals(1, world.getNumPathes());
		SplineTrajectory path = world.getPath(0);
		assertEquals("patrol", path.name);
		assertTrue(path.closed);
		assertEquals(ISpline.SplineType.LINEAR, path.splineType);
		assertEquals(0.5f, path.globalWeight);
		assertEquals(2, path.points.size());
		// Path points are Transforms, which is why assertSameTransform can compare them below.
		assertTrue(path.points.get(1) instanceof PathPoint);
		assertEquals(new Vector3f(10, 0, -2.5f), path.points.get(1).getPosition());
		assertTrue(path.points.get(1).hasScale());
		assertFalse(path.points.get(1).hasQuaternion());
	}
	
	@Test
	void eachInstanceAnimatesItsOwnCopyOfTheLinkedModels(@TempDir Path dir) throws Exception
	{
		Iterator<ModelInstance> it = loadRobots(dir).getInstanceIterator();
		
		// w1 sets the arm to animation 1, stopped, and w2 to animation 0, playing.
		AnimationState w1 = it.next().getModel().links.get(0).animState, w2 = it.next().getModel().links.get(0).animState;
		// The animation state lives on each instance's own copy of the linked arm. So w1 and w2
		// differ even though both come from one library model.
		assertEquals(1, w1.getCurrentAnim());
		assertFalse(w1.isActive());
		assertEquals(0, w2.getCurrentAnim());
		assertTrue(w2.isActive());
	}
	
	@Test
	void writesWhetherEachAnimationPlays(@TempDir Path dir) throws Exception
	{
		WriterSettings settings = new WriterSettings();
		settings.outputFolder = dir.toString();
		settings.outputName = "robot.world.xml";
		// createFrom turns the loaded World back into an XMLWorld. write places it at
		// outputFolder/outputName.
		XMLWorld.createFrom(loadRobots(dir)).write(settings);
		
		XMLWorld xmlWorld = XMLWorld.read(new Stream(settings.outputFolder, settings.outputName));
		// A stopped animation must be written with its active flag, or it would read back with a
		// different value.
		assertFalse(xmlWorld.instances.get(0).animations.get(0).animationActive);
		assertTrue(xmlWorld.instances.get(1).animations.get(0).animationActive);
	}
	
	@Test
	void writesTheWorldAndReadsItBackEqual(@TempDir Path dir) throws Exception
	{
		World world = loadTown();
		
		WriterSettings settings = new WriterSettings();
		settings.outputFolder = dir.toString();
		settings.outputName = "town.world.xml";
		XMLWorld.createFrom(world).write(settings);
		
		XMLWorld xmlWorld = XMLWorld.read(new Stream(settings.outputFolder, settings.outputName));
		assertEquals("town", xmlWorld.modelLibraries.get(0));
		// The library is read from the resources because the output folder holds only the world
		// file.
		World back = xmlWorld.load(XMLModelLibrary.read(new Stream(DIR, "town.model.xml")), new MediaManager());
		
		assertEquals(world.name, back.name);
		Iterator<ModelInstance> it = world.getInstanceIterator();
		Iterator<ModelInstance> itBack = back.getInstanceIterator();
		// The loop follows the original world. If the copy has fewer instances, itBack.next
		// throws. The check after the loop catches extra instances.
		while(it.hasNext())
		{
			ModelInstance instance = it.next();
			ModelInstance instanceBack = itBack.next();
			assertEquals(instance.instanceName, instanceBack.instanceName);
			assertEquals(instance.instanceType, instanceBack.instanceType);
			assertEquals(instance.getModel().name, instanceBack.getModel().name);
			// Only frame 0 is compared, since that is where load puts each instance's transform.
			assertSameTransform(instance.getModel().frames.get(0), instanceBack.getModel().frames.get(0));
		}
		assertFalse(itBack.hasNext());
		
		assertEquals(world.getNumPathes(), back.getNumPathes());
		SplineTrajectory path = world.getPath(0), pathBack = back.getPath(0);
		assertEquals(path.name, pathBack.name);
		assertEquals(path.closed, pathBack.closed);
		assertEquals(path.splineType, pathBack.splineType);
		// Float fields are compared exactly, so write must keep full float precision.
		assertEquals(path.globalWeight, pathBack.globalWeight);
		assertEquals(path.points.size(), pathBack.points.size());
		for(int i = 0; i < path.points.size(); i++)
			assertSameTransform(path.points.get(i), pathBack.points.get(i));
	}
	
	/**
	 * The presence flags are checked first. The values are then compared even for absent parts, so
	 * an absent part must read back equal as well.
	 */
	static void assertSameTransform(Transform expected, Transform actual)
	{
		assertEquals(expected.hasPosition(), actual.hasPosition());
		assertEquals(expected.hasQuaternion(), actual.hasQuaternion());
		assertEquals(expected.hasScale(), actual.hasScale());
		assertEquals(expected.getPosition(), actual.getPosition());
		assertEquals(expected.getScale(), actual.getScale());
		Quaternion4f q = expected.getQuaternion(), qBack = actual.getQuaternion();
		// Unlike loadsTheWorld, there is no tolerance here: a round trip must reproduce each
		// quaternion component bit for bit.
		assertEquals(q.getX(), qBack.getX());
		assertEquals(q.getY(), qBack.getY());
		assertEquals(q.getZ(), qBack.getZ());
		assertEquals(q.getW(), qBack.getW());
	}
}
