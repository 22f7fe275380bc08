/*
 * Parses an ASE model, read as a stream of tokens, into a Model: material blocks become Material
 * entries, and each *GEOMOBJECT becomes a Mesh, nested under an earlier mesh whose name matches
 * its parent name. read opens a FileTokenizer held in a field, and every private reader pulls
 * tokens from it in turn, so each one starts just after its block keyword and counts braces until
 * that block closes. The material list is read first and records a (material, sub-material) key
 * for each material's index in model.materials. That map then resolves each mesh's material
 * reference, and the geometry gathered per *MESH block is written into the mesh when the block
 * closes.
 */
package org.daldador.model.reader.ase;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.daldador.io.FileTokenizer;
import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.VertexData;
import org.daldador.model.material.Map;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.GeometryIndexer;
import org.daldador.model.util.GeometryIndexer.GeometryIndexed;
import org.daldador.model.util.MaterialUtil;

/**
 * Reads models whose name ends in ASE; isSupported is the check for that.
 */
public class ASEReader implements ModelReader
{
	public static final String	ASE_EXT	= "ASE";
	/**
	 * Holds the open tokenizer only while read runs, and every reader method uses it. Calls to
	 * read on one instance must therefore not overlap.
	 */
	private FileTokenizer		tokenizer;
	

	public ASEReader()
	{

	}
	

	/**
	 * Adds the model folder as a texture path and parses the file. The tokenizer is then closed
	 * and cleared even when parsing throws, and post-processing runs only after a successful
	 * parse.
	 */
	@Override
	public void read(final Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String modelFolder = settings.modelFolder;
		String modelName = settings.modelName;
		model.name = modelName;
		if(model.medias != null)
			model.medias.texturePaths.add(modelFolder);
		
		Stream stream = new Stream(modelFolder, modelName);
		tokenizer = new FileTokenizer(stream);
		tokenizer.open();
		
		try
		{
			// The tokenizer must stay open for the whole parse, because each reader continues from
			// where the previous one stopped.
			readObjects(model);
		}
		finally
		{
			tokenizer.close();
			tokenizer = null;
		}
		
		// Runs after the tokenizer is closed, so post-processing sees only the finished model.
		settings.postProcess.postProcess(model);
	}
	

	private void readObjects(final Model model) throws IOException
	{
		HashMap<Integer[], Integer> materialIDMap = null;
		// Skips every token up to the material list. When there is none, this loop consumes the
		// whole file.
		while(tokenizer.hasMoreTokens())
		{
			if("*MATERIAL_LIST".equals(tokenizer.nextToken()))
				break;
		}
		
		HashMap<Integer[], Integer> materialMap = new HashMap<Integer[], Integer>();
		// The "{" after *MATERIAL_LIST raises depth to 1. Each *MATERIAL block is consumed whole
		// by readMaterial, so only the list's closing "}" brings depth back to 0.
		for(int depth = 0; tokenizer.hasMoreTokens();)
		{
			final String token = tokenizer.nextToken();
			
			if("*MATERIAL".equals(token))
			{
				int materialID = readInt();
				readMaterial(model, materialMap, materialID, -1);
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					// materialIDMap is set only when the list closes. It stays null when there is
					// no list, and assignMaterial then uses the raw reference.
					materialIDMap = materialMap;
					break;
				}
			}
		}
		
		// Without a material list the search above has read the whole file, so the objects are
		// read from its start.
		if(materialIDMap == null)
			tokenizer.open();
		
		Mesh mesh;
		Mesh parent;
		while(tokenizer.hasMoreTokens())
		{
			StringBuffer parent_name = new StringBuffer();
			// A null result means no further *GEOMOBJECT was found. The remaining tokens are used
			// up, so the loop ends.
			if((mesh = readGeomObject(parent_name, materialIDMap)) == null)
			{
				continue;
			}
			
			// Only meshes read earlier can be parents. With no match, the mesh is kept at the top
			// level instead of being dropped.
			if(parent_name.length() > 0)
			{
				if((parent = findMesh(model.meshes, parent_name.toString())) != null)
				{
					parent.childs.add(mesh);
				}
				else
				{
					model.meshes.add(mesh);
				}
			}
			else
			{
				model.meshes.add(mesh);
			}
		}
		
	}
	

	/**
	 * Depth-first search through meshes and their childs, returning the first mesh whose name
	 * equals the given one.
	 */
	private Mesh findMesh(final List<Mesh> meshes, final String name)
	{
		Mesh found;
		for(Mesh mesh : meshes)
		{
			if(name.equals(mesh.name))
				return mesh;
			
			if((found = findMesh(mesh.childs, name)) != null)
				return found;
		}
		return null;
	}
	

	/**
	 * Reads one material block, recursing for each *SUBMATERIAL under the same materialID. A
	 * sub-material reaches model.materials before its parent, since the parent is added only when
	 * its own block closes.
	 */
	private void readMaterial(final Model model, final HashMap<Integer[], Integer> materialMap, final int materialID, final int subMaterialID)
			throws IOException
	{
		String token;
		Material material = new Material();
		for(int depth = 0; tokenizer.hasMoreTokens();)
		{
			token = tokenizer.nextToken();
			if(token.equals("*MATERIAL_NAME"))
			{
				material.name = MaterialUtil.materialName(readString());
			}
			else if(token.equals("*MATERIAL_AMBIENT"))
			{
				material.ambient = new Color3f(readFloat(), readFloat(), readFloat());
			}
			else if(token.equals("*MATERIAL_DIFFUSE"))
			{
				material.diffuse = new Color4f(readFloat(), readFloat(), readFloat(), 1.0f);
			}
			else if(token.equals("*MATERIAL_SPECULAR"))
			{
				material.specular = new Color3f(readFloat(), readFloat(), readFloat());
			}
			else if(token.equals("*MATERIAL_SHINE"))
			{
				// Only the shine strength is used for the shininess
			}
			else if(token.equals("*MATERIAL_SHINESTRENGTH"))
			{
				// Maps the strength onto a 0..128 scale, for example 0.5 becomes 64.
				material.setShininess(readFloat() * 128.0f);
			}
			else if(token.equals("*MATERIAL_TRANSPARENCY"))
			{
				material.transparency = readFloat();
			}
			else if(token.equals("*MAP_DIFFUSE"))
			{
				Map map = readMap();
				if(map.mapName != null)
				{
					map.type = MapType.DIFFUSE;
					material.maps.put(map);
				}
			}
			else if(token.equals("*MAP_BUMP"))
			{
				Map map = readMap();
				if(map.mapName != null)
				{
					map.type = MapType.NORMAL;
					// Appends the #DOT3# suffix to the name of a bump map stored as a normal map.
					map.mapName = map.mapName + "#DOT3#";
					material.maps.put(map);
				}
			}
			else if(token.equals("*MAP_REFLECT"))
			{
				Map map = readMap();
				if(map.mapName != null)
				{
					map.type = MapType.REFLECT;
					material.maps.put(map);
				}
			}
			else if(token.equals("*MAP_OPACITY"))
			{
				Map map = readMap();
				// Unlike the other map kinds, an opacity map is stored even without a bitmap name.
				map.type = MapType.OPACITY;
				material.maps.put(map);
			}
			else if(token.equals("*SUBMATERIAL"))
			{
				int smatID = readInt();
				readMaterial(model, materialMap, materialID, smatID);
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					// Alpha is set from the transparency, for example 0.25 gives alpha 0.75.
					// Reading order does not matter, because this runs at the closing brace.
					material.diffuse.setA(1.0f - material.transparency);
					// The key is the pair (materialID, subMaterialID), with -1 for a top-level
					// material. The value is the index the material gets in model.materials.
					materialMap.put(new Integer[] { materialID, subMaterialID }, model.materials.size());
					model.materials.add(material);
					return;
				}
			}
		}
		
	}
	

	/**
	 * Reads a map block: the bitmap file name, the amount, and the UV tiling and offset. It
	 * returns at the closing brace, or at the end of the tokens.
	 */
	private Map readMap() throws IOException
	{
		String token;
		Map map = new Map();
		for(int depth = 0; tokenizer.hasMoreTokens();)
		{
			token = tokenizer.nextToken();
			if(token.equals("*BITMAP"))
			{
				map.mapName = MaterialUtil.mapFilename(readString());
			}
			else if(token.equals("*MAP_AMOUNT"))
			{
				map.amount = readFloat();
			}
			else if(token.equals("*MAP_AMOUNT"))
			{
				String amount = tokenizer.nextToken();
				if(!amount.equalsIgnoreCase("Spherical"))
					DebugOutput.printf("Reflection map type=%d not supported !\n", amount);
			}
			else if(token.equals("*UVW_U_TILING"))
			{
				map.uTile = readFloat();
			}
			else if(token.equals("*UVW_V_TILING"))
			{
				map.vTile = readFloat();
			}
			else if(token.equals("*UVW_U_OFFSET"))
			{
				map.uOffset = readFloat();
			}
			else if(token.equals("*UVW_V_OFFSET"))
			{
				map.vOffset = readFloat();
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					return map;
				}
			}
		}
		return map;
	}
	

	/**
	 * Scans forward to the next *GEOMOBJECT and reads its block. A *NODE_PARENT name is appended
	 * to parent_name for the caller. The result is null when no *GEOMOBJECT remains.
	 */
	private Mesh readGeomObject(StringBuffer parent_name, final HashMap<Integer[], Integer> materialIDMap) throws IOException
	{
		Mesh mesh = null;
		while(tokenizer.hasMoreTokens())
		{
			if("*GEOMOBJECT".equals(tokenizer.nextToken()))
			{
				mesh = new Mesh();
				break;
			}
		}
		
		String token;
		int materialID = 0;
		for(int depth = 0; mesh != null && tokenizer.hasMoreTokens();)
		{
			token = tokenizer.nextToken();
			if(token.equals("*NODE_NAME"))
			{
				mesh.name = readString();
			}
			if(token.equals("*NODE_PARENT"))
			{
				parent_name.append(readString());
			}
			else if(token.equals("*NODE_TM"))
			{
				readTransform(mesh);
			}
			else if(token.equals("*MESH"))
			{
				readMesh(mesh);
			}
			else if(token.equals("*MATERIAL_REF"))
			{
				materialID = readInt();
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					// Material matching runs only after the whole object has been read, so the
					// *MESH geometry is already stored on the mesh.
					assignMaterial(mesh, materialID, materialIDMap);
					return mesh;
				}
			}
		}
		
		return null;
	}
	

	/**
	 * With a material map, the mesh and its direct childs are resolved through matchMaterial.
	 * Without one, the mesh just takes the *MATERIAL_REF value, which is 0 when none was read.
	 */
	private static void assignMaterial(final Mesh mesh, final int materialID, final HashMap<Integer[], Integer> materialIDMap)
	{
		if(materialIDMap != null)
		{
			matchMaterial(mesh, materialID, materialIDMap);
			for(Mesh child : mesh.childs)
			{
				matchMaterial(child, materialID, materialIDMap);
			}
		}
		else
		{
			mesh.materialId = materialID;
		}
	}
	

	/**
	 * Treats the mesh's current materialId as a sub-material id under materialID and replaces it
	 * with the model material index. For example, reference 2 with materialId 1 looks up key (2,
	 * 1) and falls back to (2, -1).
	 */
	private static void matchMaterial(final Mesh mesh, final int materialID, final HashMap<Integer[], Integer> materialIDMap)
	{
		Set<Entry<Integer[], Integer>> entrySet = materialIDMap.entrySet();
		for(Entry<Integer[], Integer> entry : entrySet)
		{
			// Keys are arrays, so the search compares their elements instead of doing a map
			// lookup.
			if(entry.getKey()[0] == materialID && entry.getKey()[1] == mesh.materialId)
			{
				mesh.materialId = entry.getValue();
				return;
			}
		}
		for(Entry<Integer[], Integer> entry : entrySet)
		{
			if(entry.getKey()[0] == materialID && entry.getKey()[1] == -1)
			{
				mesh.materialId = entry.getValue();
				return;
			}
		}
		
		// When neither key matches, materialId is left unchanged and the miss is only logged.
		DebugOutput.printf("Material map not found for %s (%d)\n", mesh.toString(), mesh.materialId);
	}
	

	/**
	 * Consumes the *NODE_TM block so its tokens are not read as object fields. The mesh is not
	 * changed.
	 */
	private void readTransform(final Mesh mesh) throws IOException
	{
		String token;
		for(int depth = 0; mesh != null && tokenizer.hasMoreTokens();)
		{
			token = tokenizer.nextToken();
			if(token.equals("*TM_POS"))
			{
				Vector3f pos = new Vector3f(readFloat(), readFloat(), readFloat());
			}
			else if(token.equals("*TM_ROTAXIS"))
			{
				Vector3f rotation_axis = new Vector3f(readFloat(), readFloat(), readFloat());
			}
			else if(token.equals("*TM_ROTANGLE"))
			{
				float rotation_angle = readFloat();
			}
			else if(token.equals("*TM_SCALE"))
			{
				Vector3f scale = new Vector3f(readFloat(), readFloat(), readFloat());
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					return;
				}
			}
		}
	}
	

	/**
	 * Reads one *MESH block into a fresh VertexData and GeometryIndexed. The arrays are sized from
	 * the declared counts, and the lists and faces are then filled by readMeshData.
	 */
	private void readMesh(final Mesh mesh) throws IOException
	{
		String token;
		
		VertexData vertexData = new VertexData();
		// Each face's material id goes into this collector as the face is added.
		GeometryIndexer.GeometryIndexed indexedGeometry = new GeometryIndexer.GeometryIndexed(true);
		
		int vertex_count;
		int texvert_count = 0;
		for(int depth = 0; mesh != null && tokenizer.hasMoreTokens();)
		{
			token = tokenizer.nextToken();
			if(token.equals("*MESH_NUMVERTEX"))
			{
				vertex_count = readInt();
				if(vertex_count > 0)
					vertexData.positions = new Vector3f[vertex_count];
			}
			else if(token.equals("*MESH_NUMFACES"))
			{
				// The face count is skipped, faces are added as they are read
				readInt();
			}
			else if(token.equals("*MESH_NUMTVERTEX"))
			{
				texvert_count = readInt();
				if(texvert_count > 0)
					vertexData.texCoords = new Vector2f[texvert_count];
			}
			else if(token.equals("*MESH_VERTEX_LIST"))
			{
				readMeshData(vertexData, indexedGeometry, "*MESH_VERTEX");
			}
			else if(token.equals("*MESH_TVERTLIST"))
			{
				readMeshData(vertexData, indexedGeometry, "*MESH_TVERT");
			}
			else if(token.equals("*MESH_FACE_LIST"))
			{
				readMeshData(vertexData, indexedGeometry, "*MESH_FACE");
			}
			else if(token.equals("*MESH_TFACELIST"))
			{
				readMeshData(vertexData, indexedGeometry, "*MESH_TFACE");
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					break;
				}
			}
		}
		
		// Runs even when the block ends early, so the mesh gets whatever was read.
		indexedGeometry.fillGeometry(mesh, vertexData);
	}
	

	/**
	 * Reads the entries of one list block. data names the entry keyword, and any other keyword
	 * inside the block is ignored.
	 */
	private void readMeshData(final VertexData vertexData, final GeometryIndexed indexedGeometry, final String data) throws IOException
	{
		String token;
		GeometryIndexed.FaceIndexed face;
		for(int depth = 0; tokenizer.hasMoreTokens();)
		{
			token = tokenizer.nextToken();
			if(token.equals(data))
			{
				if(data.equals("*MESH_VERTEX"))
				{
					int index;
					index = readInt();
					Vector3f position = new Vector3f();
					position.setX(readFloat());
					// Swaps the axes: the file's second coordinate becomes negated Z and its third
					// becomes Y. For example, (1, 2, 3) is stored as (1, 3, -2).
					position.setZ(-readFloat());
					position.setY(readFloat());
					if(vertexData.positions != null && index >= 0 && index < vertexData.positions.length)
					{
						vertexData.positions[index] = position;
					}
					else
					{
						DebugOutput.printf("Vertex index %d out of range\n", index);
					}
				}
				else if(data.equals("*MESH_TVERT"))
				{
					int index = readInt();
					Vector2f texCoord = new Vector2f(readFloat(), readFloat());
					if(vertexData.texCoords != null && index >= 0 && index < vertexData.texCoords.length)
					{
						vertexData.texCoords[index] = texCoord;
					}
					else
					{
						DebugOutput.printf("Texture vertex index %d out of range\n", index);
					}
				}
				else if(data.equals("*MESH_FACE"))
				{
					readFace(indexedGeometry);
				}
				else if(data.equals("*MESH_TFACE"))
				{
					// Looks up the face by the id that readFace stored, then sets the three
					// texture vertex ids. The face list must therefore be read before the texture
					// face list.
					face = indexedGeometry.getFaceFromFaceID(readInt());
					face.vertices[0].setTexCoordID(readInt());
					face.vertices[1].setTexCoordID(readInt());
					face.vertices[2].setTexCoordID(readInt());
				}
			}
			else if(token.equals("{"))
			{
				depth++;
			}
			else if(token.equals("}"))
			{
				depth--;
				if(depth <= 0)
				{
					if(depth < 0)
					{
						DebugOutput.println("Reading problem");
					}
					break;
				}
			}
		}
		
	}
	

	/**
	 * Parses a face entry of the form "0: A: 1 B: 2 C: 3 ...", then reads ahead to the face's
	 * *MESH_MTLID and adds the face with that material, or -1 if none is found.
	 */
	private void readFace(final GeometryIndexed indexedGeometry) throws IOException
	{
		// The face id token carries a trailing colon, so "12:" gives 12.
		int faceID = Integer.parseInt(tokenizer.nextToken().replace(":", ""));
		GeometryIndexer.GeometryIndexed.FaceIndexed face = new GeometryIndexer.GeometryIndexed.FaceIndexed(3);
		
		// Skips the label token in front of each corner index ("A:", "B:", "C:"). The other three
		// ids of each corner start at -1.
		tokenizer.nextToken();
		face.vertices[0] = new GeometryIndexer.GeometryIndexed.VertexIndexed(readInt(), -1, -1, -1);
		tokenizer.nextToken();
		face.vertices[1] = new GeometryIndexer.GeometryIndexed.VertexIndexed(readInt(), -1, -1, -1);
		tokenizer.nextToken();
		face.vertices[2] = new GeometryIndexer.GeometryIndexed.VertexIndexed(readInt(), -1, -1, -1);
		
		face.faceID = faceID;
		
		int materialID = -1;
		// Skips the tokens between the corners and the material id of the face.
		while(tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if(token.equals("*MESH_MTLID"))
			{
				if(tokenizer.hasMoreTokens())
				{
					materialID = readInt();
					break;
				}
			}
		}
		
		indexedGeometry.addFace(face, materialID);
	}
	

	private final float readFloat() throws IOException
	{
		return Float.parseFloat(tokenizer.nextToken());
	}
	

	private final int readInt() throws IOException
	{
		return Integer.parseInt(tokenizer.nextToken());
	}
	

	/**
	 * Returns a bare token as it is, or joins the tokens of a quoted string with single spaces and
	 * strips the quotes. For example, "my and box" give my box.
	 */
	private final String readString() throws IOException
	{
		String string = tokenizer.nextToken();
		if(string.startsWith("\""))
		{
			string = string.substring(1);
			while(!string.endsWith("\""))
				string += " " + tokenizer.nextToken();
			return string.substring(0, string.length() - 1);
		}
		return string;
	}
	

	/**
	 * Compares the file name's ending case-insensitively, so scene.ase is accepted.
	 */
	@Override
	public boolean isSupported(ModelReaderSettings settings)
	{
		return settings.modelName.toUpperCase().endsWith(ASE_EXT);
	}
}
