package org.daldador.world.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;

import org.daldador.io.Stream;
import org.daldador.math.spline.ISpline;
import org.daldador.model.animation.Transform;
import org.daldador.model.ressources.MediaManager;
import org.daldador.model.writer.WriterSettings;
import org.daldador.model.xml.XMLModelLibrary;
import org.daldador.world.ModelInstance;
import org.daldador.world.World;
import org.daldador.world.path.SplineTrajectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the world reader skips, and how load and loadNoFail treat a model missing from the library.
 */
class XMLWorldRulesTest
{
	static final String DIR = "org/daldador/xml";
	
	@Test
	void skipsMalformedElementsOneByOne() throws Exception
	{
		// read does not stop at the first malformed element; it drops or skips each one and goes
		// on.
		XMLWorld xmlWorld = XMLWorld.read(new Stream(DIR, "bad.world.xml"));
		
		assertEquals("bad", xmlWorld.name);
		// An empty model_library is skipped.
		assertTrue(xmlWorld.modelLibraries.isEmpty());
		// Instances without a known type are dropped.
		assertEquals(1, xmlWorld.instances.size());
		XMLModelInstance instance = xmlWorld.instances.get(0);
		assertEquals("transformFirst", instance.instanceName);
		
		// The transform before the model is lost; in the second, only the well-formed rot is kept.
		Transform transform = instance.transform;
		assertFalse(transform.hasPosition());
		assertFalse(transform.hasScale());
		assertTrue(transform.hasQuaternion());
		// With z = 1 and w = 0, the kept rot is a half turn about Z.
		assertEquals(1f, transform.getQuaternion().getZ());
		assertEquals(0f, transform.getQuaternion().getW());
		
		// " 1" is not an int, so that animation is dropped; "no" reads as false.
		assertEquals(1, instance.animations.size());
		// Only the animation with id 2 survives.
		assertEquals(2, instance.animations.get(0).animationId);
		assertFalse(instance.animations.get(0).animationActive);
		
		// Bad path values keep their defaults; the empty transform is still a point.
		SplineTrajectory path = xmlWorld.pathes.get(0);
		// LINEAR, 0 and false are the values a path gets when its own values cannot be read.
		assertEquals(ISpline.SplineType.LINEAR, path.splineType);
		assertEquals(0f, path.globalWeight);
		assertFalse(path.closed);
		assertEquals(1, path.points.size());
		// hasMatrix is false when no position, rotation or scale is set.
		assertFalse(path.points.get(0).hasMatrix());
	}
	
	@Test
	void writesAPointWithNoPartSetAsAnEmptyTransform(@TempDir Path dir) throws Exception
	{
		WriterSettings settings = new WriterSettings();
		settings.outputFolder = dir.toString();
		settings.outputName = "bad.world.xml";
		// The fixture is written back as is, so its empty path point goes through the writer.
		XMLWorld.read(new Stream(DIR, "bad.world.xml")).write(settings);
		
		// Read from the output folder, not the fixture folder.
		SplineTrajectory path = XMLWorld.read(new Stream(settings.outputFolder, settings.outputName)).pathes.get(0);
		assertEquals(1, path.points.size());
		assertFalse(path.points.get(0).hasMatrix());
	}
	
	@Test
	void rejectsAWorldWhoseRootIsNotWorld() throws Exception
	{
		// A root other than world makes read return null rather than throw.
		assertNull(XMLWorld.read(new Stream(DIR, "notworld.world.xml")));
	}
	
	@Test
	void loadFailsOnAModelMissingFromTheLibrary() throws Exception
	{
		XMLWorld xmlWorld = XMLWorld.read(new Stream(DIR, "missing.world.xml"));
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(DIR, "town.model.xml"));
		
		// search finds no "ghost", and the load reports it as an I/O error.
		assertThrows(IOException.class, () -> xmlWorld.load(library, new MediaManager()));
	}
	
	@Test
	void loadNoFailSkipsAModelMissingFromTheLibrary() throws Exception
	{
		XMLWorld xmlWorld = XMLWorld.read(new Stream(DIR, "missing.world.xml"));
		XMLModelLibrary library = XMLModelLibrary.read(new Stream(DIR, "town.model.xml"));
		
		World world = xmlWorld.loadNoFail(library, new MediaManager());
		
		Iterator<ModelInstance> it = world.getInstanceIterator();
		// Only crate1 is kept; the instance of the missing model is dropped without an error.
		assertEquals("crate1", it.next().instanceName);
		assertFalse(it.hasNext());
		// Only models found in the library are registered.
		assertEquals(1, world.settings.models.size());
	}
}
