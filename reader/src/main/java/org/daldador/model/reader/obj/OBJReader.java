/*
 * Reads a Wavefront OBJ text file line by line into a Model. read opens the stream and hands it to
 * parseLines. parseLines gathers positions and texture coordinates into shared lists and sends
 * each face line into a GeometryIndexed keyed by the current group or object name. mtllib, usemtl
 * and usemap lines change the material index used by the faces that follow. Once the file ends,
 * buildMeshes turns each named geometry into a Mesh. The lists and the geometry map are instance
 * fields, so one reader holds state for only one model at a time.
 */
package org.daldador.model.reader.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.daldador.io.Stream;
import org.daldador.io.log.ErrorOutput;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.VertexData;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.MtlReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.GeometryIndexer.GeometryIndexed;
import org.daldador.model.util.GeometryIndexer.GeometryIndexed.FaceIndexed;
import org.daldador.model.util.GeometryIndexer.GeometryIndexed.VertexIndexed;
import org.daldador.model.util.MaterialUtil;
import org.daldador.model.util.FastVector;

public class OBJReader implements ModelReader
{
	// Objects
	private final List<Vector3f> vertices = new FastVector(3 * 250);
	private final List<Vector2f> texCoords = new FastVector(3 * 250);
	/**
	 * Keyed by group name, so faces from separated blocks with the same g or o name merge into one
	 * geometry and one mesh.
	 */
	private final HashMap<String, GeometryIndexed> geometries = new HashMap<String, GeometryIndexed>();
	private String folder = null;
	/**
	 * Starts as the file name without its extension, so faces before any g or o line go to a
	 * geometry named after the file.
	 */
	private String groupName = null;

	private BufferedReader reader = null;

	/** OBJ's extension */
	public final static String OBJ_EXT = "OBJ";

	/**
	 * Constructor
	 */
	public OBJReader()
	{
		super();
	}

	/**
	 * Reads the OBJ model file and converts it to a standard format.
	 * @throws ModelReaderException if model can't be loaded here problem
	 */
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String modelName = settings.modelName;
		this.folder = settings.modelFolder;
		this.groupName = settings.modelName;
		try
		{
			// With no dot, lastIndexOf gives -1 and substring throws; the catch keeps the full
			// name. For example "ship.obj" gives "ship", and "ship" stays "ship".
			this.groupName = this.groupName.substring(0, this.groupName.lastIndexOf("."));
		}
		catch(Exception ex)
		{
		}

		model.name = modelName;
		if(model.medias != null)
			model.medias.texturePaths.add(folder);
		this.reader = new BufferedReader(new InputStreamReader(new Stream(folder, modelName).openStream()));

		try
		{
			parseLines(model);
		}
		finally
		{
			reader.close();
			reader = null;
			// Cleared after each read because these are fields, so a next read starts afresh.
			vertices.clear();
			texCoords.clear();
			geometries.clear();
		}

		settings.postProcess.postProcess(model);
	}

	private void parseLines(Model model) throws IOException
	{
		int materialID = -1;

		String line;
		while((line = this.reader.readLine()) != null)
		{
			// "vn" lines also enter this branch but match neither token, so normals are never
			// stored.
			if(line.startsWith("v"))
			{
				StringTokenizer stringTokenizer = new StringTokenizer(line);
				String nextToken = stringTokenizer.nextToken();
				if(nextToken.equals("v"))
				{
					Vector3f vertex =
							new Vector3f(Float.parseFloat(stringTokenizer.nextToken()),
									Float.parseFloat(stringTokenizer.nextToken()),
									Float.parseFloat(stringTokenizer.nextToken()));
					this.vertices.add(vertex);
				}
				else if(nextToken.equals("vt"))
				{
					Vector2f texCoord =
							new Vector2f(Float.parseFloat(stringTokenizer.nextToken()),
									Float.parseFloat(stringTokenizer.nextToken()));
					this.texCoords.add(texCoord);
				}
			}
			else if(line.startsWith("f"))
			{
				if(groupName == null)
				{
					throw new ModelReaderException("Error #366");
				}
				//initialise group geometry
				GeometryIndexed currentGeometry = geometries.get(groupName);
				if(currentGeometry == null)
				{
					currentGeometry = new GeometryIndexed(true);
					geometries.put(groupName, currentGeometry);
				}
				// A face line with too few tokens makes the tokenizer throw; the line is skipped,
				// parsing goes on, and any triangles already added from that line are kept.
				try
				{
					parseFace(line, currentGeometry, materialID);
				}
				catch(NoSuchElementException ex)
				{
					ex.printStackTrace();
				}
			}
			else if(line.startsWith("g") || line.startsWith("o"))
			{
				//new geometry start
				StringTokenizer stringTokenizer = new StringTokenizer(line);
				stringTokenizer.nextToken();
				// A bare g or o line with no name keeps the previous group.
				if(stringTokenizer.hasMoreTokens())
					this.groupName = stringTokenizer.nextToken();
			}
			else if(line.startsWith("mtllib"))
			{
				//material library
				StringTokenizer stringTokenizer = new StringTokenizer(line);
				stringTokenizer.nextToken();
				// Passing an empty delimiter set returns the rest of the line with its leading
				// space, so file names containing spaces survive; trim removes the padding.
				String filename = stringTokenizer.nextToken("").trim(); //remaining part of line
				// Absolute paths or paths with a ".." segment are skipped without any message, so
				// the library is only looked up under the model folder.
				if(!isWithinModelFolder(filename))
				{
					continue;
				}
				// Any failure while reading the library is ignored and loading goes on; usemtl
				// names that are then not found give material -1.
				try
				{
					MtlReader mtlReader = new MtlReader();
					Stream stream = new Stream(folder, filename);
					try(BufferedReader mtlInput = new BufferedReader(new InputStreamReader(stream.openStream())))
					{
						mtlReader.readMaterials(model, mtlInput);
					}
				}
				catch(Exception ex)
				{
				}
			}
			else if(line.startsWith("usemtl"))
			{
				// Reset first, so an unknown or missing name yields -1 instead of keeping the
				// previous material.
				materialID = -1; //initialise material ID
				StringTokenizer stringTokenizer = new StringTokenizer(line);
				stringTokenizer.nextToken();
				if(stringTokenizer.hasMoreTokens())
				{
					String materialName = stringTokenizer.nextToken();
					// Linear search by name; with duplicate names the lowest index wins.
					for(int i = 0; i < model.materials.size(); i++)
					{
						Material material = model.materials.get(i);
						if(material.name.equals(materialName))
						{
							materialID = i;
							break;
						}
					}
				}
			}
			else if(line.startsWith("usemap"))
			{
				// usemap needs a current material; it switches materialID to a variant of that
				// material carrying the given diffuse map.
				if(materialID == -1)
					continue;
				Material originalMaterial = model.materials.get(materialID);
				if(originalMaterial == null)
					continue;
				StringTokenizer stringTokenizer = new StringTokenizer(line);
				stringTokenizer.nextToken();
				String mapName = MaterialUtil.mapFilename(stringTokenizer.nextToken());
				if(!mapName.equals("off") && !mapName.equals("(null)"))
				{
					Map diffuseMap = originalMaterial.maps.get(Map.MapType.DIFFUSE);
					// A new variant is only built when the map differs from the current diffuse
					// map. contains and indexOf rely on Material's equals to find an existing
					// matching variant before appending a clone.
					if(diffuseMap == null || !diffuseMap.mapName.equals(mapName))
					{
						Map map = new Map();
						map.mapName = mapName;
						map.type = Map.MapType.DIFFUSE;

						Material newMaterial = originalMaterial.clone();
						newMaterial.maps.put(map);
						if(model.materials.contains(newMaterial))
						{
							materialID = model.materials.indexOf(newMaterial);
						}
						else
						{
							// Taken before add, so it is exactly the index the new clone lands at.
							materialID = model.materials.size();
							model.materials.add(newMaterial);
						}
					}
				}
				//Remove map
				else
				{
					Map map = originalMaterial.maps.get(Map.MapType.DIFFUSE);
					if(map != null)
					{
						ErrorOutput.println(ErrorOutput.ErrorLevel.Low, "NOT YET IMPLEMENTED [Material=" + originalMaterial.name + ", map=" + map.mapName + "]");
						//TODO remove map
					}
				}
			}
		}

		buildMeshes(model);
	}

	private static boolean isWithinModelFolder(String filename)
	{
		// File.isAbsolute also catches platform forms such as drive-letter paths that the slash
		// checks miss.
		if(filename.startsWith("/") || filename.startsWith("\\") || new java.io.File(filename).isAbsolute())
			return false;
		// Splits on both slash kinds, so "x/../y.mtl" and "..\y.mtl" are rejected while a segment
		// like "a..b" is not.
		for(String part : filename.split("[/\\\\]"))
		{
			if(part.equals(".."))
				return false;
		}
		return true;
	}

	private void parseFace(String line, GeometryIndexed currentGeometry, int materialID) throws NoSuchElementException
	{
		StringTokenizer stringTokenizer = new StringTokenizer(line);
		stringTokenizer.nextToken();
		// Without slashes the face has only positions, as in "f 1 2 3". OBJ indices start at 1, so
		// 1 is subtracted, and the other slots are filled with -1.
		if(!line.contains("/"))
		{
			FaceIndexed newFace;

			newFace = new FaceIndexed(3);
			newFace.vertices[0] = new VertexIndexed(Integer.parseInt(stringTokenizer.nextToken()) - 1, -1, -1, -1);
			// A face with one or two indices is dropped without adding anything.
			if(!stringTokenizer.hasMoreTokens())
				return;
			newFace.vertices[1] = new VertexIndexed(Integer.parseInt(stringTokenizer.nextToken()) - 1, -1, -1, -1);
			if(!stringTokenizer.hasMoreTokens())
				return;
			newFace.vertices[2] = new VertexIndexed(Integer.parseInt(stringTokenizer.nextToken()) - 1, -1, -1, -1);
			currentGeometry.addFace(newFace, materialID);
			// Remaining vertices are triangulated as a fan around the first vertex
			FaceIndexed firstFace = newFace;
			FaceIndexed lastFace = newFace;
			// Example: "f 1 2 3 4 5" yields triangles (0,1,2), (0,2,3) and (0,3,4).
			while(stringTokenizer.hasMoreTokens())
			{
				newFace = new FaceIndexed(3);
				newFace.vertices[0] = new VertexIndexed(firstFace.vertices[0].getPositionID(), -1, -1, -1);
				newFace.vertices[1] = new VertexIndexed(lastFace.vertices[2].getPositionID(), -1, -1, -1);
				newFace.vertices[2] = new VertexIndexed(Integer.parseInt(stringTokenizer.nextToken()) - 1, -1, -1, -1);
				currentGeometry.addFace(newFace, materialID);
				lastFace = newFace;
			}
			return;
		}

		FaceIndexed currentFace;
		// Checked over the whole line: any "//" marks the v//vn form, whose second token would be
		// a normal, not a texture index.
		boolean mayHaveTexture = !(line.indexOf("//") != -1);
		boolean hasTexture = false;
		StringTokenizer vertexTokenizer;
		currentFace = new FaceIndexed(3);
		for(int i = 0; i < 3; i++)
		{
			// Slash and space are both delimiters and runs of slashes collapse, so "5/7/2" gives
			// tokens 5, 7, 2: position 4 and texture 6.
			vertexTokenizer = new StringTokenizer(stringTokenizer.nextToken(), " /");
			currentFace.vertices[i] = new VertexIndexed(Integer.parseInt(vertexTokenizer.nextToken()) - 1, -1, -1, -1);
			if(mayHaveTexture)
			{
				if(vertexTokenizer.hasMoreTokens())
				{
					// Texture coordinates are only used if the first vertex has one
					if(i == 0 || hasTexture)
					{
						currentFace.vertices[i].setTexCoordID(Integer.parseInt(vertexTokenizer.nextToken()) - 1);
						hasTexture = true;
					}
					else
					{
						// The texture token is still consumed so that it is not later mistaken for
						// the normal.
						vertexTokenizer.nextToken();
					}
				}
			}
			// The normal index is read and discarded.
			if(vertexTokenizer.hasMoreTokens())
				vertexTokenizer.nextToken();
			// Fewer than three vertex tokens ends the method before addFace, so the line adds no
			// triangle.
			if(i < 2 && !stringTokenizer.hasMoreTokens())
				return;
		}
		currentGeometry.addFace(currentFace, materialID);
		// Remaining vertices are triangulated as a fan around the first vertex
		FaceIndexed firstFace = currentFace;
		FaceIndexed lastFace = currentFace;
		while(stringTokenizer.hasMoreTokens())
		{
			currentFace = new FaceIndexed(3);
			// Fan vertices copy position and texture from the first and previous triangles. For
			// example "f 1/1 2/2 3/3 4/4" gives a second triangle of 0/0, 2/2 and 3/3.
			currentFace.vertices[0] = new VertexIndexed(firstFace.vertices[0].getPositionID(), firstFace.vertices[0].getTexCoordID(), -1, -1);
			currentFace.vertices[1] = new VertexIndexed(lastFace.vertices[2].getPositionID(), lastFace.vertices[2].getTexCoordID(), -1, -1);
			StringTokenizer vertexTokenizer2 = new StringTokenizer(stringTokenizer.nextToken(), " /");
			currentFace.vertices[2] = new VertexIndexed(Integer.parseInt(vertexTokenizer2.nextToken()) - 1, -1, -1, -1);
			if(mayHaveTexture && vertexTokenizer2.hasMoreTokens())
			{
				if(hasTexture)
				{
					currentFace.vertices[2].setTexCoordID(Integer.parseInt(vertexTokenizer2.nextToken()) - 1);
				}
				else
				{
					vertexTokenizer2.nextToken();
				}
			}
			if(vertexTokenizer2.hasMoreTokens())
				vertexTokenizer2.nextToken();
			currentGeometry.addFace(currentFace, materialID);
			lastFace = currentFace;
		}
	}

	private void buildMeshes(Model model)
	{
		// One VertexData holding every position and texture coordinate in the file is shared by
		// all meshes, since face indices are global.
		VertexData vGroup = new VertexData();
		if(this.vertices.size() > 0)
		{
			vGroup.positions = new Vector3f[this.vertices.size()];
			this.vertices.toArray(vGroup.positions);
		}
		if(this.texCoords.size() > 0)
		{
			vGroup.texCoords = new Vector2f[this.texCoords.size()];
			this.texCoords.toArray(vGroup.texCoords);
		}

		// Without any positions no mesh is built, even if faces were parsed.
		if(vGroup.positions == null)
			return;

		// HashMap iteration order decides the order of the meshes, which need not match the file.
		for(java.util.Map.Entry<String, GeometryIndexed> entry : geometries.entrySet())
		{
			String name = entry.getKey();
			GeometryIndexed geometry = entry.getValue();
			Mesh mesh = new Mesh();
			mesh.name = name;
			geometry.fillGeometry(mesh, vGroup);
			model.meshes.add(mesh);
		}
	}

	public boolean isSupported(ModelReaderSettings settings)
	{
		// A case-insensitive suffix test: "Car.obj" passes, and the dot itself is not checked.
		return (settings.modelName.toUpperCase().endsWith(OBJ_EXT));
	}
}
