/*
 * Parses a binary 3DS file into a Model by walking its nested chunks. Each level is read by a
 * recursive-descent method that loops over sub-chunks, dispatches on the chunk id and adds the
 * child's consumed bytes to the parent through endChunk. The model-data section fills meshes and
 * materials. The later keyframe section looks those meshes up by name, links them into a
 * parent/child tree and collects animation keys. A per-read map from Mesh to Placement carries
 * each mesh's local matrix, pivot and parent index from the mesh chunks to the keyframe and
 * transform passes. With debug on, any log line starting with ERROR throws, so debug loads stop
 * where normal loads skip and continue.
 */
package org.daldador.model.reader.ds3;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.math.Matrix16f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.Placement;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.reader.Ds3ChunkReader;
import org.daldador.model.reader.Ds3ChunkReader.Chunk;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.FastVector;
import org.daldador.model.util.KeyFramer;
import org.daldador.model.util.MaterialUtil;

/**
 * Reader for .3DS models. The fields hold the state of one read at a time and are set again on
 * every call to read.
 */
public class DS3Reader implements ModelReader
{
	/**
	 * Suffix that isSupported compares against the upper-cased model name.
	 */
	public static final String DS3_EXT = "3DS";

	/**
	 * Copied from the settings on each read. Besides enabling logs, it makes every log line
	 * beginning with ERROR throw, so chunk-size mismatches abort the load only in debug mode.
	 */
	private boolean debug = false;
	/**
	 * Copied from the settings on each read. When set, vertices keep their file axes and the model
	 * gets a rotation frame instead, and keyframe data becomes Animation objects and per-mesh
	 * frames.
	 */
	private boolean animated = false;
	/**
	 * Chunk reader over the open file. All parse methods read through it, and it is null outside
	 * of read.
	 */
	private Ds3ChunkReader reader;

	/**
	 * Opens the file, requires the first chunk to be the 0x4D4D main chunk, parses everything
	 * below it, closes the stream, then adds the optional axis frame and runs the settings'
	 * post-processing. A wrong first chunk throws ModelReaderException after the stream is closed.
	 */
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		this.debug = settings.debug;
		this.animated = settings.animated;
		final String modelFolder = settings.modelFolder;
		final String modelName = settings.modelName;

		model.name = modelName;

		// The model's own folder becomes a texture search path, so map file names read later can
		// be found next to the model.
		if (model.medias != null)
			model.medias.texturePaths.add(modelFolder);

		this.reader = new Ds3ChunkReader(new Stream(modelFolder, modelName));
		try
		{
			// Opening inside the try lets the finally block close the stream even when the header
			// check or any nested parse throws.
			this.reader.stream.open();

			// The file must start with the main chunk
			Chunk chunk;
			if ((chunk = this.reader.readChunk()).id != 0x4D4D)
				throw new ModelReaderException("Unable to read chunk: 0x" + Integer.toHexString(0x4D4D));

			readMainChunks(model, chunk);
		}
		finally
		{
			this.reader.stream.close();
			this.reader = null;
		}

		// In animated mode readVertices leaves coordinates unswapped. A single model-level frame
		// rotating by -π/2 around X turns the whole model instead, which keeps the pivots and keys
		// read from the file in the same axes as the vertices.
		if (this.animated && ModelEngine.READER_3DS_SWAPPOSITION)
		{
			Transform transform = new Transform();
			transform.setQuaternion(new Quaternion4f().fromAxisAngle(Vector3f.axisX, (float) -Math.PI / 2));
			model.frames = new FastVector<Transform>();
			model.frames.add(transform);
		}

		// Execute post-processing on the model
		settings.postProcess.postProcess(model);
	}

	/**
	 * Top level of the chunk walk. It creates the mesh-to-Placement map shared by the model-data
	 * pass and the keyframe pass, so the keyframe section can see matrices read earlier.
	 */
	private void readMainChunks(Model model, Chunk chunk) throws IOException
	{
		// Holds the meshes matrices
		HashMap<Mesh, Placement> meshInfos = new HashMap<Mesh, Placement>();

		// Loop pattern used at every level: read a child header, dispatch, then endChunk adds the
		// child's consumed bytes to chunk.offset. The loop ends once the parent's declared length
		// is used up.
		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[Chunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			// Only checks anything in debug mode, where a child larger than the parent's remaining
			// bytes throws through log.
			checkChunk(chunk, c, 1);

			switch (c.id)
			{
			// A version above 3 is only reported. Parsing goes on with the same chunk layout.
			case 0x0002: // Version
			{
				int version = this.reader.readInt(c);
				if (this.debug)
					log("3DS file version=" + version);
				if (version > 0x0003 && this.debug)
					log("Version not supported: " + version);
				break;
			}

			// The color is parsed only so its bytes are consumed; the value is discarded.
			case 0x2100:
			{
				Color3f fcolor = new Color3f();
				readColor(c, fcolor);
				// TODO what the hell to do with that?
				break;
			}
			case 0x3D3D: // Model data
				readModelChunks(model, c, meshInfos);
				break;
			// Frame nodes find meshes by name in model.meshes, so this section only links and
			// animates meshes that an earlier 0x3D3D section created. The trailing skipChunk drops
			// any bytes the keyframe reader left.
			case 0xB000: // Key frames
				readKeyFrameChunks(model, c, meshInfos);
				skipChunk(c, 100);
				break;
			default:
				if (this.debug)
					log("UNKNOWN chunk id = " + Integer.toHexString(c.id) + " [1]");
				skipChunk(c, 4);
			}

			endChunk(chunk, c, 2);
		}
	}

	/**
	 * Reads the model-data section. Object chunks become meshes, and material chunks append to
	 * model.materials in file order.
	 */
	private void readModelChunks(Model model, Chunk chunk, HashMap<Mesh, Placement> meshInfos) throws IOException
	{
		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[ModelChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 1);

			switch (c.id)
			{
			// An object chunk starts with its name string, followed by sub-chunks. The name is
			// passed down because the mesh is created one level deeper.
			case 0x4000: // Object
			{
				String name = this.reader.readString(c);
				readObjectChunks(model, name, c, meshInfos);
				break;
			}
			// The position in model.materials becomes the materialId that readMaterialFaces
			// assigns by name lookup. Materials therefore need to be read before the faces that
			// use them.
			case 0xAFFF: // Material
			{
				// Create a new material container
				Material material = new Material();
				model.materials.add(material);
				// Read the material properties
				readMaterialChunks(material, c);
				break;
			}
			default:
				if (this.debug)
					log("UNKNOWN chunk id = " + Integer.toHexString(c.id) + " [1]");
				skipChunk(c, 4);
			}

			endChunk(chunk, c, 2);
		}
	}

	/**
	 * Reads one named object. Only triangle-mesh sub-chunks produce data; camera and light
	 * sub-chunks are consumed and dropped.
	 */
	private void readObjectChunks(Model model, String name, Chunk chunk, HashMap<Mesh, Placement> meshInfos) throws IOException
	{
		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[ObjectChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 2);

			switch (c.id)
			{
			// The mesh is added to the model before its sub-chunks are read. An empty or partly
			// read mesh stays in the list.
			case 0x4100: // Mesh
			{
				if (this.debug)
					log("Mesh name = " + name);

				// Create a new TriMesh container
				Mesh mesh = new Mesh();
				mesh.name = name;

				model.meshes.add(mesh);
				readMeshChunks(model, mesh, c, meshInfos);
				break;
			}
			case 0x4700: // Camera
				if (this.debug)
					log("Camera name = " + name);
				skipChunk(c, 5);
				break;
			case 0x4600: // Light
				if (this.debug)
					log("Light name = " + name);
				skipChunk(c, 6);
				break;
			default:
				if (this.debug)
					log("UNKNOW chunk id = " + Integer.toHexString(c.id) + " [2]");
				skipChunk(c, 7);
			}

			endChunk(chunk, c, 3);
		}
	}

	/**
	 * Reads one mesh's geometry sub-chunks. The order of vertex, face and texture chunks matters,
	 * because face groups copy the vertex and texture array references when they are created.
	 */
	private void readMeshChunks(Model model, Mesh mesh, Chunk chunk, HashMap<Mesh, Placement> meshInfos) throws IOException
	{
		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[MeshChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 3);

			switch (c.id)
			{
			// The file stores 4 rows of 3 floats. Row y goes to m[4y..4y+2] with m[4y+3] = 0, so
			// the fourth row (y = 3) lands in m[12..14].
			case 0x4160: // Local matrix
			{
				Matrix16f matrix = new Matrix16f();

				// We fill a (4*4) GL Matrix from the 4 rows of 3 floats
				for (int y = 0; y < 4; y++)
				{
					matrix.m[y << 2] = this.reader.readFloat(c);
					matrix.m[(y << 2) + 1] = this.reader.readFloat(c);
					matrix.m[(y << 2) + 2] = this.reader.readFloat(c);
					matrix.m[(y << 2) + 3] = 0.0f;
				}
				// Overrides the 0 the loop wrote for row 3, making the matrix affine. It is kept
				// only in the Placement map and applied inversely in transformMesh.
				matrix.m[15] = 1.0f;

				setMatrix(meshInfos, mesh, matrix);

				if (this.debug)
					matrix.print();
				break;
			}
			case 0x4110: // Vertices
				readVertices(mesh, c);
				break;
			// Faces are read after any vertices that come before them. Material groups created
			// here share mesh.vertices as it is at that moment.
			case 0x4120: // Faces
				readObjectFaces(model, mesh, c);
				break;
			case 0x4140: // Texture coordinates
				readTexCoords(mesh, c);
				break;
			default:
				if (this.debug)
					log("UNKNOWN chunk id = " + Integer.toHexString(c.id) + " [3]");
				skipChunk(c, 8);
			}

			endChunk(chunk, c, 4);
		}
	}

	/**
	 * Reads one material's properties into the given Material. The diffuse alpha is fixed from the
	 * transparency after all sub-chunks are read.
	 */
	private void readMaterialChunks(Material material, Chunk chunk) throws IOException
	{
		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[MaterialChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 4);

			switch (c.id)
			{
			case 0xA000: // Name
				// The raw name goes through MaterialUtil.materialName. readMaterialFaces compares
				// the face chunks' names against the stored result.
				material.name = MaterialUtil.materialName(this.reader.readString(c));
				if (this.debug)
					log("Material name = " + material.name);
				break;
			case 0xA010: // Ambient color
				material.ambient = new Color3f();
				readColor(c, material.ambient);
				break;
			case 0xA020: // Diffuse color
			{
				Color3f fcolor = new Color3f();
				readColor(c, fcolor);
				// Alpha starts at 1 here and is replaced by 1 - transparency after the loop.
				material.diffuse = new Color4f(fcolor.getR(), fcolor.getG(), fcolor.getB(), 1);
				break;
			}
			case 0xA030: // Specular color
				material.specular = new Color3f();
				readColor(c, material.specular);
				break;
			// The percent, in 0..1, is scaled to a 0..128 exponent: 0.25 becomes 32. With
			// READER_3DS_CORRECTSHININESS on, a 0 reading becomes 128 rather than 0.
			case 0xA041:
			{
				float shininess = readPercent(c);
				if (this.debug)
					log("SHININESS=" + shininess);
				if (ModelEngine.READER_3DS_CORRECTSHININESS && shininess == 0.0f)
					material.setShininess(128.0f);
				else
					material.setShininess(shininess * 128.0f);
				break;
			}
			// The value is read only to consume the chunk; the material does not store it.
			case 0xA040:
			{
				float glossiness = readPercent(c);
				if (this.debug)
					log("GLOSSINESS=" + glossiness);
				// TODO what the hell to do with that?
				break;
			}
			case 0xA050: // Transparency
				material.transparency = readPercent(c);
				break;
			// A map chunk without a 0xA300 file-name sub-chunk leaves mapName null and is dropped,
			// as in each map case below.
			case 0xA200:
			{
				Map diffuseMap = readMap(c);
				if (diffuseMap.mapName != null)
				{
					diffuseMap.type = Map.MapType.DIFFUSE;
					material.maps.put(diffuseMap);
				}
				break;
			}
			case 0xA230:
			{
				// It is a bump map
				Map bumpMap = readMap(c);
				if (bumpMap.mapName != null)
				{
					bumpMap.type = Map.MapType.NORMAL;
					// The suffix is appended after MaterialUtil.mapFilename has processed the
					// name, so it travels with the map name for whatever consumes NORMAL maps.
					bumpMap.mapName += "#DOT3#";
					material.maps.put(bumpMap);
				}

				break;
			}
			case 0xA220:
			{
				Map reflectionMap = readMap(c);
				if (reflectionMap.mapName != null)
				{
					reflectionMap.type = Map.MapType.REFLECT;
					material.maps.put(reflectionMap);
				}
				break;
			}
			case 0xA210:
			{
				Map opacityMap = readMap(c);
				if (opacityMap.mapName != null)
				{
					opacityMap.type = Map.MapType.OPACITY;
					material.maps.put(opacityMap);
				}
				break;
			}
			case 0xA204:
			{
				Map specMap = readMap(c);
				if (specMap.mapName != null)
				{
					specMap.type = Map.MapType.SPECULAR;
					material.maps.put(specMap);
				}
				break;
			}
			case 0xA33C:
			{
				Map shininessMap = readMap(c);
				if (shininessMap.mapName != null)
				{
					shininessMap.type = Map.MapType.SHININESS;
					material.maps.put(shininessMap);
				}
				break;
			}
			case 0xA33A:
			{
				Map diffuseMap2 = readMap(c);
				if (diffuseMap2.mapName != null)
				{
					diffuseMap2.type = Map.MapType.MULTI;
					material.maps.put(diffuseMap2);
				}
				break;
			}
			default:
				if (this.debug)
					log("UNKNOWN chunk id = " + Integer.toHexString(c.id) + " [4]");
				skipChunk(c, 9);
			}

			endChunk(chunk, c, 5);
		}

		// Done after the loop, so the transparency chunk may come before or after the diffuse
		// color: transparency 0.3 gives alpha 0.7.
		material.diffuse.setA(1.0f - material.transparency);
	}

	/**
	 * Collects one texture map's file name, tiling and offset. It returns a Map even when no file
	 * name was found; the caller checks mapName.
	 */
	private Map readMap(Chunk chunk) throws IOException
	{
		Map map = new Map();

		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[MapChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 5);

			switch (c.id)
			{
			// Both percent forms are read so their bytes are consumed, but the strength is only
			// logged, not stored on the map.
			case 0x0030: // Percentage as unsigned short
			{
				int percent = this.reader.readUShort(c);
				if (this.debug)
					log("Map percent short = " + percent);
				break;
			}
			case 0x0031: // Percentage as float
			{
				int percent = (int) (100.0f * this.reader.readFloat(c));
				if (this.debug)
					log("Map percent float = " + percent);
				break;
			}
			case 0xA300: // File name
				map.mapName = MaterialUtil.mapFilename(this.reader.readString(c));
				if (this.debug)
					log("Map file = " + map.mapName);
				break;
			case 0xA354:
			{
				// The file gives a scale and the map stores its reciprocal: a scale of 0.5 gives
				// uTile 2. A scale of 0 gives an infinite tile under float division.
				map.uTile = 1.0f / this.reader.readFloat(c);
				if (this.debug)
					log("Map uscale = " + map.uTile);
				break;
			}
			case 0xA356:
			{
				map.vTile = 1.0f / this.reader.readFloat(c);
				if (this.debug)
					log("Map vscale = " + map.vTile);
				break;
			}
			case 0xA358:
			{
				map.uOffset = this.reader.readFloat(c);
				if (this.debug)
					log("Map uoffset = " + map.uOffset);
				break;
			}
			case 0xA35A:
			{
				map.vOffset = this.reader.readFloat(c);
				if (this.debug)
					log("Map voffset = " + map.vOffset);
				break;
			}
			default:
				skipChunk(c, 10);
			}

			endChunk(chunk, c, 6);
		}

		return map;
	}

	/**
	 * Reads the first color sub-chunk inside chunk into color, then discards whatever else the
	 * parent holds. A later sub-chunk, such as a second copy of the color, never overrides the
	 * first.
	 */
	private void readColor(Chunk chunk, Color3f color) throws IOException
	{
		// Next chunk
		Chunk c = this.reader.readChunk();

		// Log debug to the console
		if (this.debug)
			log("[ColorChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

		checkChunk(chunk, c, 6);

		switch (c.id)
		{
		// Float colors are stored as given, expected in 0..1.
		case 0x0010: // float
		case 0x0013: // float
		{
			// 3 floats
			color.setR(this.reader.readFloat(c));
			color.setG(this.reader.readFloat(c));
			color.setB(this.reader.readFloat(c));
			break;
		}
		case 0x0011: // unsigned char
		case 0x0012: // unsigned char
		{
			// 3 unsigned chars
			color.setR(this.reader.readUByte(c) / 255.0f);
			color.setG(this.reader.readUByte(c) / 255.0f);
			color.setB(this.reader.readUByte(c) / 255.0f);
			break;
		}
		default:
			if (this.debug)
				log("UNKNOWN chunk id = " + Integer.toHexString(c.id) + " [5]");
			skipChunk(c, 11);
		}

		if (this.debug)
			log("ColorChunk = " + (int) color.getR() + ", " + (int) color.getG() + ", " + (int) color.getB());

		endChunk(chunk, c, 7);
		// Consumes the rest of the parent chunk, so the caller's endChunk finds it fully read.
		skipRemaining(chunk);
	}

	/**
	 * Reads the first percent sub-chunk of chunk as a 0..1 fraction and discards the rest of the
	 * parent. An unknown sub-chunk id yields 0.
	 */
	private float readPercent(Chunk chunk) throws IOException
	{
		// Next chunk
		Chunk c = this.reader.readChunk();

		// Log debug to the console
		if (this.debug)
			log("[PercentChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

		checkChunk(chunk, c, 6);

		float percent = 0;

		switch (c.id)
		{
		case 0x0030: // unsigned short
			// Integer percents are scaled down: 75 gives 0.75. Float percents at 0x0031 are taken
			// as already fractional.
			percent = this.reader.readUShort(c) / 100.0f;
			break;
		case 0x0031: // float
			percent = this.reader.readFloat(c);
			break;
		default:
			if (this.debug)
				log("UNKNOWN chunk id = " + Integer.toHexString(c.id) + " [6]");
			skipChunk(c, 11);
		}

		if (this.debug)
			log("PercentChunk = " + (int) (100 * percent) + " %");

		endChunk(chunk, c, 7);
		skipRemaining(chunk);

		return percent;
	}

	/**
	 * Reads the face list of one mesh, then its sub-chunks, where material groups may move faces
	 * out of mesh.faces into child meshes. The remaining null slots are then compacted away.
	 */
	private void readObjectFaces(Model model, Mesh mesh, Chunk chunk) throws IOException
	{
		// Read number of faces
		int nbFaces = this.reader.readUShort(chunk);
		if (this.debug)
			log("Reading " + nbFaces + " faces ...");

		// Create the faces array
		Face[] faces = new Face[nbFaces];
		mesh.faces = faces;

		// Save faces
		for (int i = 0; i < faces.length; i++)
		{
			Face face = new Face();
			// The texture-index array is the same array as the vertex-index array, so each corner
			// uses the texture coordinate with the same index as its vertex.
			face.texCoordsId = face.vertexId;
			faces[i] = face;

			// Read vertex ID
			for (int j = 0; j < face.vertexId.length; j++)
			{
				face.vertexId[j] = this.reader.readUShort(chunk);
			}

			// Read face flags (unused)
			this.reader.readUShort(chunk);
		}

		// Read Face chunks
		boolean hasMaterials = false;
		// Sub-chunks come after the face list inside the same chunk, so the whole list must be
		// consumed before this loop starts.
		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[FaceChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 7);

			switch (c.id)
			{
			// Returns true only when a separate child group was made, i.e. when faces were moved
			// out and left nulls behind.
			case 0x4130: // Faces of a material
				if (readMaterialFaces(model, mesh, c))
					hasMaterials = true;
				break;
			case 0x4150:
				// Just to know what smoothing group the face belongs
				// TODO use it to optimize the model
				// TODO maybe output that as an AttributeData.
				if (this.debug)
					log("Skip chunk id = " + Integer.toHexString(c.id) + " [SmoothGroup]");
				skipChunk(c, 106);
				break;
			default:
				if (this.debug)
					log("UNKNOW chunk id = " + Integer.toHexString(c.id) + " [7]");
				skipChunk(c, 12);
			}

			endChunk(chunk, c, 8);
		}

		// If some faces have a material we remove null faces
		if (hasMaterials)
		{
			// Count valid faces
			int validFaces = 0;
			// Only needed when faces were moved out. A material chunk covering every face reuses
			// the mesh itself and nulls nothing.
			for (Face f : faces)
				if (f != null)
					validFaces++;

			// No valid face remaining
			if (validFaces == 0)
			{
				// Take over the geometry and material of the first sub-mesh
				mesh.faces = null;
				// Example: with 10 faces split 6/4 between materials A and B, no face remains, so
				// the mesh adopts A's faces and materialId and keeps only B as a child.
				Mesh submesh = mesh.childs.remove(0);
				mesh.materialId = submesh.materialId;
				mesh.faces = submesh.faces;
			}
			else if (validFaces < faces.length)
			{
				// Copy old faces array
				Face[] validFaceArray = new Face[validFaces];
				// Keeps the surviving faces in their original order: with slots [f0, null, f2],
				// validFaceArray becomes [f0, f2].
				int i = 0;
				for (Face f : faces)
				{
					if (f != null)
					{
						validFaceArray[i] = f;
						i++;
					}
				}
				mesh.faces = validFaceArray;
			}
		}

		// Drops any bytes of the face chunk that were not read.
		skipChunk(chunk, 13);
	}

	/**
	 * Reads texture coordinates and gives the array to the mesh and to any face groups already
	 * created, because those groups copied the old, possibly null, reference.
	 */
	private void readTexCoords(Mesh mesh, Chunk chunk) throws IOException
	{
		int nbTexCoords = this.reader.readUShort(chunk);
		if (this.debug)
			log("Reading " + nbTexCoords + " texture coordinates...");

		Vector2f[] texCoords = new Vector2f[nbTexCoords];
		// Set before the coordinates are filled, so every holder sees the same array object as it
		// is filled in.
		mesh.texCoords = texCoords;
		// Face groups made before this chunk share the array too.
		for (Mesh group : mesh.childs)
			group.texCoords = texCoords;

		// Read texture coordinates
		for (int i = 0; i < texCoords.length; i++)
			texCoords[i] = new Vector2f(this.reader.readFloat(chunk), this.reader.readFloat(chunk));

		skipChunk(chunk, 14);
	}

	/**
	 * Reads the vertex positions of one mesh, converting their axes unless the model is animated
	 * or swapping is off.
	 */
	private void readVertices(Mesh mesh, Chunk chunk) throws IOException
	{
		int nbVertices = this.reader.readUShort(chunk);
		if (this.debug)
			log("Reading " + nbVertices + " vertices ...");

		Vector3f[] vertices = new Vector3f[nbVertices];
		mesh.vertices = vertices;

		// Read vertices
		for (int i = 0; i < vertices.length; i++)
		{
			// In the swapping case, file (1, 2, 3) is stored as (1, 3, -2): the file's z becomes
			// y, and its y becomes negative z.
			float x = this.reader.readFloat(chunk);
			float y = this.reader.readFloat(chunk);
			float z = this.reader.readFloat(chunk);
			// Swap y and z position
			if (this.animated || !ModelEngine.READER_3DS_SWAPPOSITION)
				vertices[i] = new Vector3f(x, y, z); // Do not transform the vertex coordinates
			else
				vertices[i] = new Vector3f(x, z, -y); // Transform the vertex coordinates to opengl axis
		}

		skipChunk(chunk, 15);
	}

	/**
	 * Assigns the named material to the faces listed in this chunk. If the list covers at least as
	 * many faces as the mesh has, the mesh itself takes the material. Otherwise a new SUB_MESH
	 * child gets those faces. Returns true only in the second case.
	 */
	private boolean readMaterialFaces(Model model, Mesh mesh, Chunk chunk) throws IOException
	{
		boolean newGroup = false;

		// Material name
		String materialName = this.reader.readString(chunk);

		// Read faces that have this material
		int nbFaces = this.reader.readUShort(chunk);
		Mesh group;
		// This relies on the faces chunk having set faces before any material sub-chunk is
		// read.
		if (mesh.faces.length <= nbFaces)
			// All faces use this material
			group = mesh;
		else
		{
			// Create a new group
			group = new Mesh();
			// The group shares the parent's vertex and texture arrays instead of copying them.
			// transformMesh relies on this to transform shared vertices only once.
			group.type = Mesh.MeshType.SUB_MESH;
			group.vertices = mesh.vertices;
			group.texCoords = mesh.texCoords;
		}

		// A name not found among the materials read so far leaves -1.
		group.materialId = -1;
		for (int i = 0; i < model.materials.size(); i++)
		{
			// Search for the right material
			if (materialName.equals(model.materials.get(i).name))
			{
				group.materialId = i;
				if (this.debug)
					log("Object material " + materialName + " found at id " + i);
				break;
			}
		}

		if (group.materialId == -1 && this.debug)
			log("Object material " + materialName + " NOT FOUND !");

		// When the mesh itself took the material, the face indices are not read here. The
		// skipChunk below consumes them.
		if (group != mesh)
		{
			Face[] subFaces = new Face[nbFaces];
			group.faces = subFaces;

			// Read the faces of this group
			for (int i = 0; i < nbFaces; i++)
			{
				// Indices are validated against the current face count. An index already moved by
				// an earlier group is null by now, so that slot here stays null.
				int faceIndex = this.reader.readUShort(chunk);
				if (faceIndex < 0 || faceIndex >= mesh.faces.length)
					throw new ModelReaderException("Invalid face index: " + faceIndex);
				subFaces[i] = mesh.faces[faceIndex];
				// Nulling the slot marks the face as moved. readObjectFaces counts and drops these
				// nulls afterwards.
				mesh.faces[faceIndex] = null;
			}

			// Add the group to the mesh
			mesh.childs.add(group);

			newGroup = true;
		}

		skipChunk(chunk, 16);
		return newGroup;
	}

	/**
	 * Reads the keyframe section. It builds animations from the frame range, reads each object
	 * node, then links the mesh tree and, when animated, bakes the inverse matrices and pivots
	 * into the vertices.
	 */
	private void readKeyFrameChunks(Model model, Chunk chunk, HashMap<Mesh, Placement> meshInfos) throws IOException
	{
		// Maps each node id (from 0xB030) to its mesh, so parent indices read in later nodes can
		// be resolved after the loop.
		HashMap<Integer, Mesh> hierarchy = new HashMap<Integer, Mesh>();

		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[KeyFrameChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 5);

			switch (c.id)
			{
			case 0xB008: // Start and end frames
			{
				int startFrame = this.reader.readInt(c);
				int endFrame = this.reader.readInt(c);

				// A 0..0 range creates no animation and no animation state.
				if (startFrame == 0 && endFrame == 0)
					// Useless info
					break;

				if (this.animated)
				{
					// Create a new animation
					Animation animation = new Animation();
					animation.name = "Animation";
					animation.type = Animation.AnimationType.KeyFrame;
					// Frame numbers, as the keys are: they index the meshes' frames.
					animation.start = startFrame;
					animation.end = endFrame;
					// Looping restarts at the first frame. The frame numbers are used directly as
					// indices into each mesh's frames list.
					animation.loop = animation.start;
					// The file gives no rate; 30 frames per second is the 3DS default.
					animation.fps = 30;
					model.animations.add(animation);
					if (model.animState == null)
						model.animState = new AnimationState();
					// Always selects index 0, so when several range chunks appear, the first
					// animation stays selected.
					AnimationUtil.selectAnimation(model, 0);
				}

				if (this.debug)
					log("Start frame = " + startFrame + " | End frame = " + endFrame);
				break;
			}
			case 0xB009: // Current frame
			{
				int currFrame = this.reader.readInt(c);
				if (this.debug)
					log("Current frame = " + currFrame);
				break;
			}
			case 0xB002: // Object node
				readFrameChunks(model, c, hierarchy, meshInfos);
				break;
			default:
				if (this.debug)
					log("UNKNOW chunk id = " + Integer.toHexString(c.id) + " [8]");
				skipChunk(c, 10);
			}

			endChunk(chunk, c, 9);
		}

		// Link the meshes to their parents
		linkHierarchy(model, hierarchy, meshInfos);

		// If the model is animated, set meshes correct transformation
		if (this.animated)
			transformMeshes(model, meshInfos);
	}

	/**
	 * Moves every mesh whose Placement has a parent index under the mesh registered for that id,
	 * then drops top-level meshes with neither faces nor children. Meshes are visited in HashMap
	 * order, so the order of the children follows that, not file order.
	 */
	private void linkHierarchy(Model model, HashMap<Integer, Mesh> hierarchy, HashMap<Mesh, Placement> meshInfos)
	{
		// Setup sub-meshes hierarchically
		for (java.util.Map.Entry<Mesh, Placement> info : meshInfos.entrySet())
		{
			// Placements created only through setMatrix or setPivot also reach this check.
			int parentId = info.getValue().parentIndex;
			Mesh mesh = info.getKey();

			if (parentId != -1)
			{
				// A parent id that no node registered makes this lookup return null.
				Mesh parent = hierarchy.get(parentId);

				// Remove mesh if we set if as a sub-mesh
				removeMesh(model.meshes, mesh);
				parent.childs.add(mesh);
			}
		}

		// Remove unecessary $$$DUMMY objects
		for (int i = model.meshes.size() - 1; i >= 0; i--)
		{
			// Walking backwards lets removal run without skipping the next element.
			Mesh mesh = model.meshes.get(i);
			// Only top-level meshes are pruned. Empty meshes nested under a parent stay in the
			// tree.
			if (mesh.childs.size() == 0 && mesh.faces == null)
			{
				model.meshes.remove(mesh);
				if (this.debug)
					log("Removing unecessary $$$DUMMY object : " + mesh.name);
			}
		}

		if (this.debug)
		{
			if (this.debug)
				log("");
			if (this.debug)
				log("Hierarchical mesh");
			if (this.debug)
				log("-----------------");
			printMeshTree(model.meshes, 0);
		}
	}

	/**
	 * Applies transformMesh to every top-level mesh of the model and, recursively, of each linked
	 * model, using the same Placement map.
	 */
	private void transformMeshes(Model model, HashMap<Mesh, Placement> meshInfos)
	{
		// Apply vertex local transformation for final mesh
		for (Mesh mesh : model.meshes)
			transformMesh(model, null, mesh, meshInfos);

		// Process links
		for (Model link : model.links)
			transformMeshes(link, meshInfos);
	}

	/**
	 * Moves a mesh's vertices out of file space: it multiplies them by the inverse of the local
	 * matrix, then subtracts the pivot. Afterwards it clears the mesh's matrix and pivot and
	 * recurses into the children. Each vertex array shared down the tree is changed only once.
	 */
	private void transformMesh(Model model, Mesh ancestor, Mesh mesh, HashMap<Mesh, Placement> meshInfos)
	{
		// Assumes every mesh reached has a Placement entry; one without an entry would fail here.
		Matrix16f matrix = meshInfos.get(mesh).matrix;
		Vector3f pivot = meshInfos.get(mesh).pivot;

		// A child sharing its ancestor's vertex array was already transformed with the ancestor,
		// so doing it again would apply the inverse twice.
		if (mesh.vertices != null)
		{
			// Check ancestor vertices
			boolean skipTransform = (ancestor != null && ancestor.vertices == mesh.vertices);

			// If we have a matrix transform we apply it in the reverse way
			if (matrix != null && !skipTransform)
			{
				// The matrix is cloned first because inverse works on the instance. With an
				// identity matrix and pivot (1, 0, 0), vertex (3, 2, 0) ends as (2, 2, 0).
				Matrix16f matrixInv = matrix.clone().inverse();
				for (Vector3f position : mesh.vertices)
					matrixInv.multiply(position, position);
			}

			// Apply translation for animation
			if (pivot != null && !skipTransform)
			{
				for (Vector3f position : mesh.vertices)
					position.subtract(pivot);
			}
		}
		// Reset mesh matrix and pivot position
		setMatrix(meshInfos, mesh, null);
		// Cleared so that later passes or other references to this mesh do not apply the same
		// transform again. The local matrix and pivot variables still hold the values for the
		// children.
		setPivot(meshInfos, mesh, null);

		// Process each vertex of the sub-meshes
		for (Mesh child : mesh.childs)
		{
			// If the child vertices is the same as the parent we set the parent
			// information
			if (child.vertices == mesh.vertices)
			{
				// Replace all this data by the parent ones
				setMatrix(meshInfos, child, matrix);
				// Children sharing the vertex array inherit the parent's values. They then skip
				// the transform in the recursive call because their ancestor holds the same array.
				setPivot(meshInfos, child, pivot);
			}
			// Children with their own vertex arrays keep and apply their own Placement values.
			transformMesh(model, mesh, child, meshInfos);
		}
	}

	/**
	 * Reads one object node: it binds the node to a mesh, records its id, parent and pivot, and
	 * collects position, rotation and scale keys. With animation on, it converts the keys into the
	 * mesh's frames. Name handling needs the node-id chunk earlier in the same node, or the mesh
	 * is registered under -1.
	 */
	private void readFrameChunks(Model model, Chunk chunk, HashMap<Integer, Mesh> hierarchy, HashMap<Mesh, Placement> meshInfos) throws IOException
	{
		// Set by the name chunk. Later chunks in the node, such as the pivot, dummy name or
		// rotation keys, act on it.
		Mesh currentMesh = null;
		int chunkHierarchyValue = -1;
		// Key maps filled by the key readers. They become frames only once the node has been fully
		// read.
		KeyFramer keyFramer = new KeyFramer(true);

		while (chunk.offset < chunk.length)
		{
			// Next chunk
			Chunk c = this.reader.readChunk();

			// Log debug to the console
			if (this.debug)
				log("[FrameChunk] 0x" + Integer.toHexString(c.id) + " [" + c.length + "]");

			checkChunk(chunk, c, 5);

			switch (c.id)
			{
			case 0xB010: // Object name
			{
				String objName = this.reader.readString(c);

				// $$$DUMMY is not a real object
				if (objName.equals("$$$DUMMY"))
				{
					if (this.debug)
						log("New $$$DUMMY mesh");
					// A placeholder mesh without geometry. It is named by a following 0xB011
					// chunk, and linkHierarchy prunes it when it ends at the top level with no
					// children.
					currentMesh = new Mesh();
					currentMesh.name = "$$$DUMMY";
					model.meshes.add(currentMesh);
				}
				else
				{
					// We try to find if the mesh from this chunk exist
					currentMesh = findMesh(model.meshes, objName);

					// We didn't find the mesh we should have found
					if (currentMesh == null)
					{
						if (this.debug)
							log("ERROR: Mesh not found = " + objName);
						// Outside debug mode the node continues with currentMesh null; in debug
						// mode the ERROR log above has already thrown.
						skipRemaining(c);
						break;
					}

					// We generate a new instance of the mesh if it has already
					// a parent
					if (meshInfos.get(currentMesh) != null && meshInfos.get(currentMesh).parentIndex != -1)
					{
						if (this.debug)
							log("New instance of the mesh " + currentMesh.name);
						// A mesh already given a parent by an earlier node is referenced again.
						// The new top-level entry shares that mesh's geometry, material, children
						// list and matrix, so the second node gets its own Placement and frames.
						Mesh newMesh = new Mesh();
						newMesh.name = "$$$DUMMY";
						newMesh.vertices = currentMesh.vertices;
						newMesh.texCoords = currentMesh.texCoords;
						newMesh.faces = currentMesh.faces;
						newMesh.materialId = currentMesh.materialId;
						newMesh.childs = currentMesh.childs;
						setMatrix(meshInfos, newMesh, meshInfos.get(currentMesh).matrix);
						currentMesh = newMesh;
						model.meshes.add(currentMesh);
					}
					if (this.debug)
						log("Mesh found = " + currentMesh.name);
				}

				// Initialize mesh pivot
				setPivot(meshInfos, currentMesh, new Vector3f());

				// Registers the mesh under the id from the node's 0xB030 chunk, or -1 if that
				// chunk has not been seen in this node.
				hierarchy.put(chunkHierarchyValue, currentMesh);

				int flags1 = this.reader.readUShort(c);
				if (this.debug)
					log("UNKNOW short = 0x" + Integer.toHexString(flags1 & 0xFFFF));
				int flags2 = this.reader.readUShort(c);
				if (this.debug)
					log("UNKNOW short = 0x" + Integer.toHexString(flags2 & 0xFFFF));

				// Does the mesh have a parent?
				int hierarchyIndex;
				// 0xFFFF marks a root node. The mesh's Placement is then left without a parent
				// index set here.
				if ((hierarchyIndex = this.reader.readUShort(c)) != 0xFFFF)
				{
					if (this.debug)
						log("Parent id = " + hierarchyIndex);

					// TODO: Set parent here if it is being added before parent
					// is defined.
					// Add mesh and its parent (Processed later)
					if (meshInfos.get(currentMesh) != null)
						meshInfos.get(currentMesh).parentIndex = hierarchyIndex;
					else
					{
						Placement meshInfo = new Placement();
						meshInfo.parentIndex = hierarchyIndex;
						meshInfos.put(currentMesh, meshInfo);
					}
				}
				break;
			}
			case 0xB011: // Name of a dummy object
			{
				String dummyName = this.reader.readString(c);

				// Scene information stored in the name
				if (dummyName.startsWith("#"))
				{
					// Splitting on space, '#', '-' and ',' turns "#0-100,walk" into start 0, end
					// 100 and anim "walk". These values are only logged.
					StringTokenizer tokenizer = new StringTokenizer(dummyName, " #-,");
					int sceneStart = Integer.parseInt(tokenizer.nextToken());
					int sceneEnd = Integer.parseInt(tokenizer.nextToken());
					String sceneAnim = tokenizer.nextToken();
					if (this.debug)
						log("Scene info : start=" + sceneStart + ", end=" + sceneEnd + ", anim=" + sceneAnim);
				}

				// Only placeholder meshes are renamed. A new instance of a parented mesh is also
				// named $$$DUMMY, so it gets this name too.
				if (currentMesh.name.equals("$$$DUMMY"))
				{
					currentMesh.name = dummyName;
					if (this.debug)
						log("DUMMY=" + dummyName);
				}
				else if (this.debug)
					log("DUMMY not found [" + currentMesh.name + "]");
				break;
			}
			case 0xB013: // Pivot
			{
				// Read object position
				float centerX = this.reader.readFloat(c);
				float centerY = this.reader.readFloat(c);
				float centerZ = this.reader.readFloat(c);
				// Replaces the zero pivot set when the name was read. transformMesh subtracts it
				// from the vertices.
				setPivot(meshInfos, currentMesh, new Vector3f(centerX, centerY, centerZ));
				if (this.debug)
					log("Pivot point = " + centerX + ", " + centerY + ", " + centerZ);
				break;
			}
			// The bounding box is read only to consume its bytes.
			case 0xB014:
			{
				// Chunk contains 6 locations of the bound box
				this.reader.readFloat(c);
				this.reader.readFloat(c);
				this.reader.readFloat(c);
				this.reader.readFloat(c);
				this.reader.readFloat(c);
				this.reader.readFloat(c);
				break;
			}
			case 0xB020: // Position keys
				readPositionKeys(c, keyFramer);
				break;
			case 0xB021: // Rotation keys
				readRotationKeys(currentMesh, c, keyFramer);
				break;
			case 0xB022: // Scale keys
				readScaleKeys(c, keyFramer);
				break;
			// Must come before the 0xB010 chunk of the same node to take effect there.
			case 0xB030:
				// Read current object to hook to
				chunkHierarchyValue = this.reader.readUShort(c);
				if (chunkHierarchyValue == 0xFFFF)
					chunkHierarchyValue = -1;
				// Put mesh with its hierarchy number to hook them with there
				// parent later on
				if (this.debug)
					log("Hierachy id = " + chunkHierarchyValue);
				break;
			default:
				if (this.debug)
					log("UNKNOW chunk id = " + Integer.toHexString(c.id) + " [9]");
				skipChunk(c, 106);
			}

			endChunk(chunk, c, 11);
		}

		if (this.animated && currentMesh != null)
		{
			// Keys from the three maps become the mesh's list of frames; only the last node's mesh
			// gets them.
			currentMesh.frames = keyFramer.buildKeyFrame();
			// A mesh with several frames is played by frame number, so its last frame holds up to
			// the animation's end.
			for (Animation animation : model.animations)
				while (currentMesh.frames.size() > 1 && currentMesh.frames.size() <= animation.end)
					currentMesh.frames.add(currentMesh.frames.get(currentMesh.frames.size() - 1).clone());

			if (this.debug)
			{
				System.out.println("KeyFrame:");
				for (int i = 0; i < currentMesh.frames.size(); i++)
					System.out.printf(" %d\n", i);
			}
		}
	}

	/**
	 * Reads a track header (one link word, four more 16-bit words, a 32-bit key count) and then
	 * the position keys into keyFramer.posMap.
	 */
	private void readPositionKeys(Chunk chunk, KeyFramer keyFramer) throws IOException
	{
		int link = this.reader.readUShort(chunk);
		if (this.debug)
			log("Link = 0x" + Integer.toHexString(link & 0xFFFF));
		int flags1 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags1 & 0xFFFF));
		int flags2 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags2 & 0xFFFF));
		int flags3 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags3 & 0xFFFF));
		int keyFlags = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(keyFlags & 0xFFFF));

		int keyCount = this.reader.readInt(chunk);
		if (this.debug)
			log("Number of position frame=" + keyCount);

		// Each key is a frame number, a flag word, optional spline floats and then a position. The
		// optional floats must be read even though they are unused, or every later key would be
		// misaligned.
		for (int i = 0; i < keyCount; i++)
		{
			int frameNumber = this.reader.readInt(chunk);
			int flags = this.reader.readUShort(chunk);

			// Bits 0x01 to 0x10 each add one float: flags 0x0005 means tension and bias precede
			// the position.
			if ((flags & 0x0001) != 0)
			{
				float tension = this.reader.readFloat(chunk);
				if (this.debug)
					log("Tension follows=" + tension);
			}
			if ((flags & 0x0002) != 0)
			{
				float continuity = this.reader.readFloat(chunk);
				if (this.debug)
					log("Continuity follows=" + continuity);
			}
			if ((flags & 0x0004) != 0)
			{
				float bias = this.reader.readFloat(chunk);
				if (this.debug)
					log("Bias follows=" + bias);
			}
			if ((flags & 0x0008) != 0)
			{
				float easeTo = this.reader.readFloat(chunk);
				if (this.debug)
					log("Ease to follows=" + easeTo);
			}
			if ((flags & 0x0010) != 0)
			{
				float easeFrom = this.reader.readFloat(chunk);
				if (this.debug)
					log("Ease from follows=" + easeFrom);
			}
			float x = this.reader.readFloat(chunk);
			float y = this.reader.readFloat(chunk);
			float z = this.reader.readFloat(chunk);
			Vector3f v = new Vector3f(x, y, z);

			// Keyed by frame number; a repeated frame replaces the earlier key.
			keyFramer.posMap.put((float) frameNumber, v);

			if (this.debug)
				log(" Position(" + i + "/" + frameNumber + ")=" + v.getX() + ", " + v.getY() + ", " + v.getZ());
		}
	}

	/**
	 * Reads rotation keys into keyFramer.rotMap using the same track and key layout as positions.
	 * The mesh is used only in debug output.
	 */
	private void readRotationKeys(Mesh mesh, Chunk chunk, KeyFramer keyFramer) throws IOException
	{
		int link = this.reader.readUShort(chunk);
		if (this.debug)
			log("Link = 0x" + Integer.toHexString(link & 0xFFFF));
		int flags1 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags1 & 0xFFFF));
		int flags2 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags2 & 0xFFFF));
		int flags3 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags3 & 0xFFFF));
		int keyFlags = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(keyFlags & 0xFFFF));

		int keyCount = this.reader.readInt(chunk);
		if (this.debug)
			log("Number of rotation frame=" + keyCount);

		Quaternion4f last = null;

		for (int i = 0; i < keyCount; i++)
		{
			int frameNumber = this.reader.readInt(chunk);
			int flags = this.reader.readUShort(chunk);

			if ((flags & 0x0001) != 0)
			{
				float tension = this.reader.readFloat(chunk);
				if (this.debug)
					log("Tension follows=" + tension);
			}
			if ((flags & 0x0002) != 0)
			{
				float continuity = this.reader.readFloat(chunk);
				if (this.debug)
					log("Continuity follows=" + continuity);
			}
			if ((flags & 0x0004) != 0)
			{
				float bias = this.reader.readFloat(chunk);
				if (this.debug)
					log("Bias follows=" + bias);
			}
			if ((flags & 0x0008) != 0)
			{
				float easeTo = this.reader.readFloat(chunk);
				if (this.debug)
					log("Ease to follows=" + easeTo);
			}
			if ((flags & 0x0010) != 0)
			{
				float easeFrom = this.reader.readFloat(chunk);
				if (this.debug)
					log("Ease from follows=" + easeFrom);
			}
			// The angle sign is flipped before building the quaternion.
			float angle = -this.reader.readFloat(chunk);
			float axisX = this.reader.readFloat(chunk);
			float axisY = this.reader.readFloat(chunk);
			float axisZ = this.reader.readFloat(chunk);
			// Each key after the first is combined through multiply with the previous stored key.
			// Key n therefore holds the accumulated rotation of keys 0..n rather than its own
			// delta.
			Quaternion4f q = new Quaternion4f().fromAxisAngle(new Vector3f(axisX, axisY, axisZ), angle);
			// TODO this may be false
			if (last != null)
				q.multiply(last);

			if (this.debug)
				log(" [" + i + "] e = " + axisX + ", " + axisY + ", " + axisZ + " a " + angle + " [" + mesh + "]");
			if (this.debug)
				log(" [" + i + "] q = " + q.getX() + ", " + q.getY() + ", " + q.getZ() + ", " + q.getW() + " [" + mesh + "]");

			keyFramer.rotMap.put((float) frameNumber, q);

			// TODO: Handle intermediate keys
			last = q;
		}
	}

	/**
	 * Reads scale keys into keyFramer.sclMap with the same track and key layout as positions.
	 */
	private void readScaleKeys(Chunk chunk, KeyFramer keyFramer) throws IOException
	{
		int link = this.reader.readUShort(chunk);
		if (this.debug)
			log("Link = 0x" + Integer.toHexString(link & 0xFFFF));
		int flags1 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags1 & 0xFFFF));
		int flags2 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags2 & 0xFFFF));
		int flags3 = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(flags3 & 0xFFFF));
		int keyFlags = this.reader.readUShort(chunk);
		if (this.debug)
			log("UNKNOW short = 0x" + Integer.toHexString(keyFlags & 0xFFFF));

		int keyCount = this.reader.readInt(chunk);
		if (this.debug)
			log("Number of scale frame=" + keyCount);

		for (int i = 0; i < keyCount; i++)
		{
			int frameNumber = this.reader.readInt(chunk);
			int flags = this.reader.readUShort(chunk);

			if ((flags & 0x0001) != 0)
			{
				float tension = this.reader.readFloat(chunk);
				if (this.debug)
					log("Tension follows=" + tension);
			}
			if ((flags & 0x0002) != 0)
			{
				float continuity = this.reader.readFloat(chunk);
				if (this.debug)
					log("Continuity follows=" + continuity);
			}
			if ((flags & 0x0004) != 0)
			{
				float bias = this.reader.readFloat(chunk);
				if (this.debug)
					log("Bias follows=" + bias);
			}
			if ((flags & 0x0008) != 0)
			{
				float easeTo = this.reader.readFloat(chunk);
				if (this.debug)
					log("Ease to follows=" + easeTo);
			}
			if ((flags & 0x0010) != 0)
			{
				float easeFrom = this.reader.readFloat(chunk);
				if (this.debug)
					log("Ease from follows=" + easeFrom);
			}
			float x = this.reader.readFloat(chunk);
			float y = this.reader.readFloat(chunk);
			float z = this.reader.readFloat(chunk);
			Vector3f v = new Vector3f(x, y, z);

			keyFramer.sclMap.put((float) frameNumber, v);

			if (this.debug)
				log(" Scale(" + i + "/" + frameNumber + ")=" + v.getX() + ", " + v.getY() + ", " + v.getZ());
		}
	}

	/**
	 * Depth-first search by exact name; the first match in list order wins.
	 */
	private Mesh findMesh(List<Mesh> meshList, String name)
	{
		for (Mesh mesh : meshList)
		{
			// An unnamed mesh is skipped together with its whole subtree, so its children are
			// never found.
			if (mesh.name == null)
				continue;

			// Found the mesh!
			if (mesh.name.equals(name))
				return mesh;

			// Recursive find on the sub-meshes
			Mesh subMesh = findMesh(mesh.childs, name);
			if (subMesh != null)
				return subMesh;
		}

		return null;
	}

	/**
	 * Removes the mesh from this list if present. Otherwise it recurses into every child list, so
	 * the mesh is taken out wherever it sits in the tree.
	 */
	private void removeMesh(List<Mesh> meshList, Mesh mesh)
	{
		// Recursive remove mesh
		if (!meshList.remove(mesh))
			for (Mesh m : meshList)
				removeMesh(m.childs, mesh);
	}

	/**
	 * Logs the tree with one space of indent per level. Unnamed meshes and their subtrees are left
	 * out.
	 */
	private void printMeshTree(List<Mesh> meshList, int hLvl)
	{
		if (!this.debug)
			return;

		String hLvlStr = "";
		for (int i = 0; i < hLvl; i++)
			hLvlStr += " ";

		for (Mesh mesh : meshList)
		{
			if (mesh.name == null)
				continue;

			if (this.debug)
				log(hLvlStr + mesh.name);
			// Recursive call on its sub-meshes
			printMeshTree(mesh.childs, hLvl + 1);
		}
	}

	/**
	 * Stores the matrix in the mesh's Placement, creating one on first use. Passing null clears it
	 * without removing the entry.
	 */
	private static void setMatrix(HashMap<Mesh, Placement> meshInfos, Mesh mesh, Matrix16f matrix)
	{
		if (meshInfos.get(mesh) != null)
			meshInfos.get(mesh).matrix = matrix;
		else
		{
			Placement meshInfo = new Placement();
			meshInfo.matrix = matrix;
			meshInfos.put(mesh, meshInfo);
		}
	}

	/**
	 * Same as setMatrix but for the pivot. Null clears it.
	 */
	private static void setPivot(HashMap<Mesh, Placement> meshInfos, Mesh mesh, Vector3f pivot)
	{
		if (meshInfos.get(mesh) != null)
			meshInfos.get(mesh).pivot = pivot;
		else
		{
			Placement meshInfo = new Placement();
			meshInfo.pivot = pivot;
			meshInfos.put(mesh, meshInfo);
		}
	}

	/**
	 * Discards the unread rest of a chunk. The uid only tells call sites apart in the debug log.
	 */
	private void skipChunk(Chunk chunk, int uid) throws IOException
	{
		if (chunk.length - chunk.offset > 0 && this.debug)
			log("Skip " + (chunk.length-chunk.offset) + " bytes [" + uid + "]");
		skipRemaining(chunk);
	}

	/**
	 * Reads byte by byte through the chunk reader so the chunk's offset advances with each byte. A
	 * chunk that was over-read gives a negative count and skips nothing.
	 */
	private void skipRemaining(Chunk chunk) throws IOException
	{
		// Skip the chunk remaining
		int byteSkip = chunk.length - chunk.offset;
		for (int i = 0; i < byteSkip; i++)
			this.reader.readUByte(chunk);
	}

	/**
	 * Closes a child chunk and advances the parent by child.offset. Outside debug, unread bytes
	 * are skipped first; in debug, unread bytes throw through the ERROR log instead.
	 */
	private void endChunk(Chunk parent, Chunk child, int uid) throws IOException
	{
		if (child.length > child.offset && this.debug)
			log("ERROR: " + child.length + ">" + child.offset + " [" + uid + "]");

		// Skip chunk
		if (!this.debug)
			skipRemaining(child);

		// Increase the parent offset
		parent.offset += child.offset;
	}

	/**
	 * Debug-only size check. A child longer than the parent's remaining bytes throws through log.
	 */
	private void checkChunk(Chunk parent, Chunk child, int uid)
	{
		if (child.length > parent.length - parent.offset && this.debug)
			log("ERROR: " + parent.length + "-" + parent.offset + "=" + (parent.length - parent.offset) + ">" + child.length + " [" + uid + "]");
	}

	/**
	 * Prints through DebugOutput. Any message starting with ERROR also aborts the load with
	 * ModelReaderException.
	 */
	private static void log(String s)
	{
		DebugOutput.println(s);
		if (s.startsWith("ERROR"))
			throw new ModelReaderException("An error ccures while loading the model.");
	}

	/**
	 * Case-insensitive suffix test: "Ship.3ds" upper-cases to "SHIP.3DS" and matches.
	 */
	public boolean isSupported(ModelReaderSettings settings)
	{
		return settings.modelName.toUpperCase().endsWith(DS3_EXT);
	}
}
