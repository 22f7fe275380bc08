/*
 * Parses an AC3D text model into a Model. It checks the header line, then reads MATERIAL lines
 * into the model's material list and OBJECT blocks into a tree of meshes, recursing for child
 * objects. One BufferedReader field is shared by every parsing method, so they only work inside
 * read, which opens it and closes it again. readMesh consumes an object's property lines up to its
 * "kids" line and returns the child count, which bounds the recursive readObjects call.
 * readSurface splits each polygon into a triangle fan inside an indexed geometry, which then fills
 * the mesh's vertex data.
 */
package org.daldador.model.reader.ac3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.math.Matrix16f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.VertexData;
import org.daldador.model.animation.Transform;
import org.daldador.model.material.Map;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.GeometryIndexer;
import org.daldador.model.util.GeometryIndexer.GeometryIndexed;
import org.daldador.model.util.MaterialUtil;
import org.daldador.model.util.FastVector;

public class AC3DReader implements ModelReader
{
	/**
	 * Compared against the upper-cased model name in isSupported, so the match ignores case.
	 */
	public static final String AC3D_EXT = "AC";

	private boolean debug = false;
	/**
	 * Non-null only while read runs, so one instance cannot parse two models at once.
	 */
	private BufferedReader reader = null;
	
	public AC3DReader()
	{
		
	}
	
	public void read(Model model, ModelReaderSettings modelReaderSettings) throws ModelReaderException, IOException
	{
		String modelFolder = modelReaderSettings.modelFolder;
		String modelName = modelReaderSettings.modelName;
		debug = modelReaderSettings.debug;
		model.name = modelName;
		// Adds the model folder to the texture search paths so that file names from "texture"
		// lines can be found next to the model.
		if(model.medias != null)
			model.medias.texturePaths.add(modelFolder);
		
		Stream stream = new Stream(modelFolder, modelName);
		reader = new BufferedReader(new InputStreamReader(stream.openStream()));
		try
		{
			String line = reader.readLine();
			// An empty file gives a null first line and is rejected the same way as a wrong
			// header.
			if(line == null || !line.startsWith("AC3D"))
				throw new ModelReaderException("Unable to read AC3D header");
			// Integer.MAX_VALUE lets the top level keep reading objects until end of file.
			readObjects(model, model.meshes, Integer.MAX_VALUE);
			MaterialUtil.fixMaterialNames(model.materials);
		}
		finally
		{
			// Runs even when parsing throws; postProcess below is reached only after a successful
			// parse.
			reader.close();
			reader = null;
		}
		modelReaderSettings.postProcess.postProcess(model);
	}

	/**
	 * nbMax caps how many OBJECT blocks this level reads before returning, so a "kids 2" line
	 * makes the recursive call stop after two objects; MATERIAL lines do not count toward it.
	 */
	private void readObjects(Model model, List<Mesh> meshes, int nbMax) throws IOException
	{
		String line = null;
		StringTokenizer st = null;
		String token = null;
		while((line = reader.readLine()) != null)
		{
			st = new StringTokenizer(line);
			token = st.nextToken();
			if(token.equals("MATERIAL"))//MATERIAL "BASE" rgb 0.200000 0.200000 0.000000 amb 0.200000 0.200000 0.200000 emis 0.00000 0.00000 0.00000 spec 0.000000 0.000000 0.000000 shi 64 trans 0.000000
			{
				Material material = new Material();
				material.name = st.nextToken().replace("\"", "");
				if(debug) logMessage("Material "+material.name);
				// Keyword tokens are read and discarded, so the values are taken purely by
				// position and must appear in the order rgb, amb, emis, spec, shi, trans.
				String rgb = st.nextToken();
				material.diffuse = new Color4f(getFloat(st), getFloat(st), getFloat(st), 1f);
				String amb = st.nextToken();
				material.ambient = getColor(st);
				String emis = st.nextToken();
				material.emission = getColor(st);
				String spec = st.nextToken();
				material.specular = getColor(st);
				String shi = st.nextToken();
				material.setShininess(getFloat(st));
				String trans = st.nextToken();
				material.transparency = getFloat(st);
				if(debug) logMessage(" Transparency="+material.transparency);
				// Opacity is derived from transparency, for example trans 0.25 gives diffuse alpha
				// 0.75.
				material.diffuse.setA(1-material.transparency);
				// Materials are appended in file order, and the surface "mat" numbers later passed
				// to addFace are used as positions in this list.
				model.materials.add(material);
			}
			else if(token.equals("OBJECT"))
			{
				//OBJECT world
				token = st.nextToken();
				Mesh mesh = new Mesh();
				// readMesh consumes every line of this object up to and including its "kids" line;
				// a "name" line there takes priority over the fallback names below.
				int numChild = readMesh(model, mesh);
				if(mesh.name == null)
				{
					if(token.equals("world")) mesh.name = "world";
					else if(token.equals("group")) mesh.name = "group";
					else if(token.equals("poly")) mesh.name = "poly";
					else mesh.name = "unknown";
				}
				meshes.add(mesh);
				if(numChild > 0)
				{
					if(debug) logMessage("Reading "+numChild+" childrens");
					// Children go into this mesh's own list, and numChild bounds the recursion so
					// that sibling objects after them are read at this level again.
					readObjects(model, mesh.childs, numChild);
				}
				nbMax--;
				if(nbMax <= 0)
					break;
			}
		}
	}

	/**
	 * Returns the count from the "kids" line, or -1 if the file ends first, which readObjects
	 * treats as having no children.
	 */
	private int readMesh(Model model, Mesh mesh) throws IOException
	{
		if(debug) logMessage("Mesh info");
		String line = null;
		StringTokenizer st = null;
		String token = null;
		String texturePath = null;
		VertexData vertexData = null;
		// Tiling stays 1 in both directions unless a "texrep" line appears.
		float vTile = 1f;
		float uTile = 1f;
		while((line = reader.readLine()) != null)
		{
			st = new StringTokenizer(line);
			token = st.nextToken();
			if(token.equals("name"))
			{
				mesh.name = MaterialUtil.materialName(st.nextToken());
				if(debug) logMessage(" Name="+mesh.name);
			}
			else if(token.equals("data"))
			{
				//ignored
			}
			else if(token.equals("texture"))
			{
				texturePath = MaterialUtil.mapFilename(st.nextToken());
				if(debug) logMessage(" Texture="+texturePath);
			}
			else if(token.equals("texrep"))
			{
				//texrep <uTile> <vTile> : X and Y scaling of the texture coordinates
				uTile = getFloat(st);
				vTile = getFloat(st);
			}
			else if(token.equals("rot"))
			{
				//rot 1 0 0 0 1 0 0 0 1
				if(mesh.frames == null) 
				{
					// Frames are created lazily with a single Transform, so "rot" and "loc" write
					// to the same frame 0 in either order.
					mesh.frames = new FastVector<Transform>();
					mesh.frames.add(new Transform());
				}
				Transform transform = mesh.frames.get(0);
				// The nine rotation values fill a 4x4 array at slots 0-2, 4-6 and 8-10, with zero
				// translation and 1 in slot 15.
				float[] components = new float[16];
				components[0] = getFloat(st);
				components[1] = getFloat(st);
				components[2] = getFloat(st);
				components[3] = 0;
				components[4] = getFloat(st);
				components[5] = getFloat(st);
				components[6] = getFloat(st);
				components[7] = 0;
				components[8] = getFloat(st);
				components[9] = getFloat(st);
				components[10] = getFloat(st);
				components[11] = 0;
				components[12] = 0;
				components[13] = 0;
				components[14] = 0;
				components[15] = 1;
				Matrix16f rot = new Matrix16f(components);
				// Only the rotation is kept, converted to a quaternion; the matrix itself is
				// discarded after logging.
				transform.setQuaternion(transform.getQuaternion().fromMatrix(rot));
				if(debug) logMessage(" Rotation matrix:\n"+rot.print());
			}
			else if(token.equals("loc"))
			{
				//loc 0 0 0
				if(mesh.frames == null) 
				{
					mesh.frames = new FastVector<Transform>();
					mesh.frames.add(new Transform());
				}
				Transform transform = mesh.frames.get(0);
				transform.setPosition(transform.getPosition().set(getFloat(st), getFloat(st), getFloat(st)));
				if(debug) logMessage(" Relative position = "+transform.getPosition());
			}
			else if(token.equals("url"))
			{
				//ignored
			}
			else if(token.equals("numvert"))
			{
				//numvert 8
				int nbVertices = Integer.parseInt(st.nextToken());
				if(nbVertices < 0)
					throw new ModelReaderException("Invalid vertex count: "+nbVertices);
				if(debug) logMessage(" NbVertices="+nbVertices);
				// Later "numsurf" lines store texture coordinates in this same VertexData.
				if(vertexData == null) vertexData = new VertexData();
				List<Vector3f> positions = new ArrayList<Vector3f>();
				for(int vertex = 0; vertex < nbVertices; vertex++)
				{
					//1 1 1
					line = reader.readLine();
					if(line == null)
						throw new ModelReaderException("Unexpected end of file while reading vertices");
					st = new StringTokenizer(line);
					positions.add(new Vector3f(getFloat(st), getFloat(st), getFloat(st)));
				}
				// The same positions array is shared by the mesh and the vertex data.
				mesh.vertices = vertexData.positions = positions.toArray(new Vector3f[positions.size()]);
			}
			else if(token.equals("numsurf"))
			{
				int nbSurface = Integer.parseInt(st.nextToken());
				if(nbSurface < 0)
					throw new ModelReaderException("Invalid surface count: "+nbSurface);
				if(debug) logMessage(" NbPolygons="+nbSurface);

				// The texCoords list receives one entry per surface reference, so its indices are
				// not shared between references.
				GeometryIndexed geometry = new GeometryIndexer.GeometryIndexed(true);
				List<Vector2f> texCoords = new ArrayList<Vector2f>();
				for(int poly = 0; poly < nbSurface; poly++)
				{
					readSurface(geometry, texCoords);
				}
				vertexData.texCoords = new Vector2f[texCoords.size()];
				texCoords.toArray(vertexData.texCoords);
				geometry.fillGeometry(mesh, vertexData);
			}
			else if(token.equals("kids"))
			{
				// A texture becomes a diffuse map. With a material already set, the map is added
				// to a clone that is appended, and the mesh is repointed at the clone, so the
				// entry at the old index gets no map from here.
				if(texturePath != null)
				{
					if(mesh.materialId > -1)
					{
						Material material = model.materials.get(mesh.materialId).clone();
						Map map = new Map();
						map.mapName = texturePath;
						map.type = MapType.DIFFUSE;
						map.uTile = uTile;
						map.vTile = vTile;
						material.maps.put(map);
						model.materials.add(material);
						mesh.materialId = model.materials.size()-1;
					}
					else 
					{
						Material material = new Material();
						Map map = new Map();
						map.mapName = texturePath;
						map.type = MapType.DIFFUSE;
						map.uTile = uTile;
						map.vTile = vTile;
						material.maps.put(map);
						model.materials.add(material);
						mesh.materialId = model.materials.size()-1;
					}
				}
				// The "kids" line ends the object, so properties listed after it are not read as
				// part of this mesh.
				int numChild = Integer.parseInt(st.nextToken());
				if(debug) logMessage(" NbChield="+numChild);
				if(debug) logMessage("END Mesh");
				return numChild;
			}
		}
		return -1;
	}
	
	/**
	 * Expects three header lines in order, surface type, "mat" and "refs", then one line per
	 * reference; the type token is read but not used.
	 */
	private void readSurface(GeometryIndexed geometry, List<Vector2f> texCoords) throws IOException
	{
		String line = reader.readLine();
		StringTokenizer st = new StringTokenizer(line);
		String token = st.nextToken();
		String type = st.nextToken();
		line = reader.readLine();
		st = new StringTokenizer(line);
		token = st.nextToken();
		int material = Integer.parseInt(st.nextToken());
		line = reader.readLine();
		st = new StringTokenizer(line);
		token = st.nextToken();
		int nbRefs = Integer.parseInt(st.nextToken());
		
		//All faces are convert in triangles
		GeometryIndexed.FaceIndexed firstFace = new GeometryIndexed.FaceIndexed(3);
		GeometryIndexed.FaceIndexed face = firstFace;
		GeometryIndexed.FaceIndexed lastFace = null;
		// Builds a triangle fan, so n references give n-2 triangles. With five refs v0..v4, ref 2
		// emits (v0,v1,v2), ref 3 emits (v0,v2,v3) and ref 4 emits (v0,v3,v4).
		for(int ref = 0; ref < nbRefs; ref++)
		{
			line = reader.readLine();
			st = new StringTokenizer(line);
			// Surfaces with fewer than three references still have their lines consumed but
			// produce no face or texture coordinate.
			if(nbRefs > 2)
			{
				int vertexId = Integer.parseInt(st.nextToken());
				float u = Float.parseFloat(st.nextToken());
				float v = Float.parseFloat(st.nextToken());
				texCoords.add(new Vector2f(u,v));
				int texCoord = texCoords.size()-1;
				if(ref < 3)
				{
					face.vertices[ref] = new GeometryIndexed.VertexIndexed(vertexId, texCoord, -1, -1);
				}
				else
				{
					// For the fourth and later refs, the first corner repeats the fan's first
					// vertex and the second repeats the previous triangle's last vertex, copied
					// into new VertexIndexed objects.
					face.vertices[0] = new GeometryIndexed.VertexIndexed(
							firstFace.vertices[0].getPositionID(), firstFace.vertices[0].getTexCoordID(), -1, -1);
					face.vertices[1] = new GeometryIndexed.VertexIndexed(
							lastFace.vertices[2].getPositionID(), lastFace.vertices[2].getTexCoordID(), -1, -1);
					face.vertices[2] = new GeometryIndexed.VertexIndexed(vertexId, texCoord, -1, -1);
				}
				if(ref >= 2)
				{
					geometry.addFace(face, material);
					lastFace = face;
					// A new face is allocated after each emitted triangle because the emitted one
					// is kept by the geometry and by lastFace.
					face = new GeometryIndexed.FaceIndexed(3);
				}
			}
		}
	}

	private static float getFloat(StringTokenizer st)
	{
		return Float.parseFloat(st.nextToken());
	}

	private static Color3f getColor(StringTokenizer st)
	{
		return new Color3f(getFloat(st), getFloat(st), getFloat(st));
	}
	
	/**
	 * Beyond printing, any message that starts with "ERROR" aborts loading with a
	 * ModelReaderException.
	 */
	private static void logMessage(String message)
	{
		DebugOutput.println(message);
		if(message.startsWith("ERROR"))
		{
			throw new ModelReaderException("An error ccures while loading the model.");
		}
	}

	public boolean isSupported(ModelReaderSettings modelReaderSettings)
	{
		// Accepts any name ending in "ac" in any case, such as "plane.ac".
		return modelReaderSettings.modelName.toUpperCase().endsWith(AC3D_EXT);
	}
}
