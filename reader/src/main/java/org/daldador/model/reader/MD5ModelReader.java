package org.daldador.model.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.daldador.io.Stream;
import org.daldador.io.log.DebugOutput;
import org.daldador.math.InlineMath;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Transform;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.util.FastVector;
import org.daldador.model.util.MaterialUtil;

/**
 * 
 * Md5 model file reader
 * <table cellspacing=2 cellpadding=5 border=1>
 * <tr>
 * <td>
 * <b>Md5 version 10 implemented  -- </b><font color="#FF0000">NO ANIMATION SUPPORT</font>
 * </td>
 * </tr>
 * </table>
 * 
 */
public class MD5ModelReader implements ModelReader
{
	public static final String MD5_EXT = "MD5MESH";
	
	protected transient BufferedReader reader;
	protected transient boolean DEBUG = false;
	
	protected Md5Model md5Model;

	/**
	 * Reads the whole file into an Md5Model first, then converts it; the stream is closed before
	 * conversion, so buildModel never touches the reader.
	 */
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String modelPath = settings.modelFolder;
		String modelName = settings.modelName;
		
		model.name = modelName;
		if(model.medias != null)
			model.medias.texturePaths.add(modelPath);//Add as texture path
		
		DEBUG = settings.debug;
		
		Stream stream = new Stream(modelPath, modelName);	
		reader = new BufferedReader(new InputStreamReader(stream.openStream()));
		// readHeader returns null when there is no non-blank line, the first one is not "MD5Version"
		// or the version is not 10, which becomes the exception below.
		try
		{
			md5Model = readHeader();
		}
		finally
		{
			reader.close();
			reader = null;
		}
		
		if(md5Model == null)
			throw new ModelReaderException("Unable to read MD5 version");

		buildModel(model, md5Model);
	}

	private Md5Model readHeader() throws IOException
	{
		String data;
		StringTokenizer tokenizer = null;

		// Check version
		while((data = reader.readLine()) != null)
		{
			tokenizer = new StringTokenizer(data);

			if (!tokenizer.hasMoreTokens())
				continue;
				
			// Only the first non-blank line is checked; any other leading token rejects the file.
			if("MD5Version".equals(tokenizer.nextToken()))
			{
				int version = Integer.parseInt(tokenizer.nextToken());
				if (DEBUG)
					printDebug("Version=" + version);
				if(version != 10)
				{
					return null;
				}
				break;
			}
			else
			{
				return null;//No md5 model file				
			}
		}
		if(data == null)
			return null;// No version line at all
	
		// The tokenizer still holds the rest of the version line, so parsing resumes mid-line
		// rather than at the next line.
		Md5Model model = new Md5Model();
		int i_mesh = 0;// mesh index
		int numBrackets = 0;// Number of brackets recognized
	
		// We have loaded first data
		while(true)
		{
			// A "//" token drops the rest of the line, so comments may follow data on the same
			// line.
			if(!tokenizer.hasMoreTokens() || (data = tokenizer.nextToken()).equals("//"))// End of line or comments
			{
				// Go to next line
				data = reader.readLine();
				if(data != null)
				{
					tokenizer = new StringTokenizer(data);
					continue;
				}
				else
				{
					// No more lines
					return model;
				}
			}
			
			if(data.equals("{"))
			{
				numBrackets++;
				continue;
			}
			else if(data.equals("}"))
			{
				numBrackets--;
				if(numBrackets < 0)
				{
					if (DEBUG)
						printDebug("ERROR: Non closing bracket");
					return model;
				}
				continue;
			}
			
			// Top-level keywords are only recognised at depth 0; tokens inside unknown blocks are
			// skipped.
			if(numBrackets != 0)
				continue;

			// We are not in a bracket
			if("commandline".equals(data))
			{
				// nextToken("") returns the rest of the line as one token, so the quoted command
				// may contain spaces.
				String command = tokenizer.nextToken("").trim().replace("\"", "");
				if(DEBUG)
					printDebug("Command="+command);
				continue;
			}
			if("numJoints".equals(data))
			{
				int numJoints = Integer.parseInt(tokenizer.nextToken());//Get number of joints
				model.joints = new Joint[numJoints];//Create joints with the wanted size
				if(DEBUG)
					printDebug("NbJoints="+numJoints);
				continue;
			}
			if("joints".equals(data))
			{
				// readJoints consumes the whole joints block, including its closing bracket, and
				// hands back the tokenizer positioned after it.
				tokenizer = readJoints(model, tokenizer);			
				continue;
			}
			if("numMeshes".equals(data))
			{
				int numMeshes = Integer.parseInt(tokenizer.nextToken());//Get number of meshes
				model.meshes = new Md5Mesh[numMeshes];//Create meshes with the wanted size
				if(DEBUG)
					printDebug("NbMeshes="+numMeshes);
				continue;
			}
			if("mesh".equals(data))
			{
				Md5Mesh mesh = new Md5Mesh();

				// Meshes without a "numtris" entry are not stored, so later slots of model.meshes
				// stay null and buildModel would fail on them.
				tokenizer = readMesh(mesh, tokenizer);
				// If we have read a mesh, add it
				if(mesh.faces != null)
				{
					// Requires "numMeshes" to appear before the first mesh, otherwise meshes is
					// null.
					model.meshes[i_mesh] = mesh;
					i_mesh++;
				}
			}
		}
	}

	/**
	 * Each joint line is: "name" parent ( x y z ) ( qx qy qz ), with the parentheses as separate
	 * tokens that are skipped.
	 */
	private StringTokenizer readJoints(Md5Model model, StringTokenizer tokenizer) throws IOException
	{
		String data;
		Joint joint;
		int numBrackets = 0;// Number of brackets recognized
		int i_joint = 0;// index joint

		while(true)
		{
			if(!tokenizer.hasMoreTokens() || (data = tokenizer.nextToken()).equals("//"))// End of line or comments
			{
				// Go to next line
				data = reader.readLine();
				if(data != null)
				{
					tokenizer = new StringTokenizer(data);
					continue;
				}
				else
				{
					if(DEBUG)
						printDebug("Reading problem");
					return null;
				}
			}
			
			if(data.equals("{"))	{ numBrackets++; continue; }
			if(data.equals("}"))
			{
				numBrackets--;
				if(numBrackets > 0)
				{
					continue;
				}
				else
				{
					if(numBrackets < 0)
					{
						if(DEBUG)
							printDebug("ERROR: Non closing bracket");
					}

					return tokenizer;
				}
			}

			// Only lines directly inside the joints block are parsed as joints.
			if(numBrackets != 1)
				continue;
			
			// We are in the joints bracket
			joint = new Joint();
			Transform t0 = joint;
			String name = data.replace("\"", "");
			joint.parent = Integer.parseInt(tokenizer.nextToken());
			// Skips "(".
			tokenizer.nextToken();
			t0.setPosition(t0.getPosition().set(Float.parseFloat(tokenizer.nextToken()), Float.parseFloat(tokenizer.nextToken()),
											  Float.parseFloat(tokenizer.nextToken())));
			// Skips ")" and the "(" of the orientation.
			tokenizer.nextToken();
			tokenizer.nextToken();
			
			final float qx = Float.parseFloat(tokenizer.nextToken());
			final float qy = Float.parseFloat(tokenizer.nextToken());
			final float qz = Float.parseFloat(tokenizer.nextToken());
			// The file stores only x, y, z of a unit quaternion; w is rebuilt from 1 - x² - y² -
			// z², e.g. (0.6, 0, 0) gives w = -0.8. Negative rounding results clamp to 0.
			float qw = 1 - qx * qx - qy * qy - qz * qz;
			qw = qw <= 0 ? 0 : -InlineMath.sqrt(qw);
			t0.setQuaternion(t0.getQuaternion().set(qx, qy, qz, qw));

			// Skips the closing ")".
			tokenizer.nextToken();
			if(DEBUG)
			{
				printDebug("Joint info :");
				printDebug(" name="+name);
				printDebug(" parent="+joint.parent);
				printDebug(" position="+t0.getPosition());
				printDebug(" "+t0.getQuaternion());
			}
			
			// Requires "numJoints" before "joints", and no more joints than declared.
			model.joints[i_joint] = joint;// Save joint
			i_joint++; // Next joint will have this offset in joint table
		}
	}

	private StringTokenizer readMesh(Md5Mesh md5Mesh, StringTokenizer tokenizer)	throws IOException
	{
		String data;
		int numBrackets = 0;// Number of brackets recognized
		if(DEBUG)
			printDebug("Mesh info :");

		while(true)
		{
			if(!tokenizer.hasMoreTokens() || (data = tokenizer.nextToken()).equals("//"))// End of line or comments
			{
				// Go to next line
				data = reader.readLine();
				if(data != null)
				{
					tokenizer = new StringTokenizer(data);
					continue;
				}
				else
				{
					if(DEBUG)
						printDebug("Reading problem");
					return null;
				}
			}
			
			if(data.equals("{"))
			{
				numBrackets++;
				continue;
			}
			else if(data.equals("}"))
			{
				numBrackets--;
				if(numBrackets > 0)
				{
					continue;
				}
				else
				{
					if(numBrackets < 0)
					{
						if(DEBUG)
							printDebug("ERROR: Non closing bracket");
					}

					return tokenizer;
				}
			}

			if(numBrackets != 1)
				continue;
			
			// We are in a mesh bracket
			if(data.equals("shader"))
			{
				// The shader is taken as the rest of the line, then cut after the last "/", so
				// "models/a/b" becomes "b".
				md5Mesh.materialName = MaterialUtil.materialName(tokenizer.nextToken(""));
				md5Mesh.materialName = md5Mesh.materialName.substring(md5Mesh.materialName.lastIndexOf("/")+1);
				if(DEBUG)
					printDebug(" shader="+md5Mesh.materialName);
				continue;
			}

			if(data.equals("numverts"))
			{
				int nbVerts = Integer.parseInt(tokenizer.nextToken());//Get number of vertices
				md5Mesh.vertices = new Md5Vertex[nbVerts];// Number of vertices
				if(DEBUG)
					printDebug(" nbVerts="+nbVerts);
				continue;
			}

			if(data.equals("vert"))
			{
				Md5Vertex v = new Md5Vertex();
				int i_vert = Integer.parseInt(tokenizer.nextToken());// Number of vertex

				tokenizer.nextToken();
				// V is flipped (1 - v) to change the texture origin between top-left and
				// bottom-left.
				v.texCoord = new Vector2f(Float.parseFloat(tokenizer.nextToken()), 1 - Float.parseFloat(tokenizer.nextToken()));
				tokenizer.nextToken();
				v.firstWeight = Integer.parseInt(tokenizer.nextToken());
				v.weightCount = Integer.parseInt(tokenizer.nextToken());
				// Vertices are stored by their own index, so they may appear in any order but must
				// follow "numverts".
				md5Mesh.vertices[i_vert] = v;// Add the vertex to the table
				continue;
			}// End of vert section
			if(data.equals("numtris"))
			{
				int nbTris = Integer.parseInt(tokenizer.nextToken());// Get number of triangles
				md5Mesh.faces = new Face[nbTris];// Number of triangles
				if(DEBUG)
					printDebug(" nbTris="+nbTris);
				continue;
			}
			if(data.equals("tri"))
			{
				Face f = new Face();// Create a triangle
				int i_tri = Integer.parseInt(tokenizer.nextToken());// Get offset
				int v1 = Integer.parseInt(tokenizer.nextToken()), v2 = Integer.parseInt(tokenizer.nextToken()), v3 = Integer.parseInt(tokenizer.nextToken());

				// Set indices
				f.vertexId[0] = v1;
				// The second and third indices are swapped to reverse the winding order.
				f.vertexId[1] = v3;
				f.vertexId[2] = v2;
				f.texCoordsId = f.vertexId;
				md5Mesh.faces[i_tri] = f;// Add the triangle to the table
				continue;
			}// End of tri section

			if(data.equals("numweights"))
			{
				int numWeights = Integer.parseInt(tokenizer.nextToken());// Number of weights
				md5Mesh.weights = new Weight[numWeights];// Number of weights
				if(DEBUG)
					printDebug(" nbWeights="+numWeights);
				continue;
			}
			if(data.equals("weight"))
			{
				Weight w = new Weight();
				int i_weight = Integer.parseInt(tokenizer.nextToken());

				w.jointIndex = Integer.parseInt(tokenizer.nextToken());
				w.weight = Float.parseFloat(tokenizer.nextToken());
				// Skips "(" before the offset; the ")" after it is skipped below.
				tokenizer.nextToken();
				w.offset = new Vector3f(Float.parseFloat(tokenizer.nextToken()), Float.parseFloat(tokenizer.nextToken()),
											  Float.parseFloat(tokenizer.nextToken()));
				tokenizer.nextToken();
				md5Mesh.weights[i_weight] = w;
				continue;
			}// End of weight section
		}
	}

	/**
	 * Builds bind-pose positions: each vertex is the weighted sum of its weights' offsets, each
	 * transformed by its joint's bind pose.
	 */
	private static void buildModel(Model model, Md5Model md5Model)
	{
		// First, convert meshes
		for(int i_mesh = 0; i_mesh < md5Model.meshes.length; i_mesh++)
		{
			Md5Mesh md5Mesh = md5Model.meshes[i_mesh];
			md5Mesh.name = "Mesh"+(i_mesh+1);
			Mesh mesh = new Mesh();
			mesh.name = md5Mesh.name;
			mesh.vertices = new Vector3f[md5Mesh.vertices.length];
			mesh.texCoords = new Vector2f[md5Mesh.vertices.length];
			
			for(int i_vertex = 0; i_vertex < md5Mesh.vertices.length; i_vertex++)
			{
				Md5Vertex v = md5Mesh.vertices[i_vertex];
				Vector3f vertexPosition = new Vector3f(); 
				// Update vertex position

				for(int j = 0; j < v.weightCount; j++)
				{
					// Weights for a vertex are contiguous, from firstWeight to firstWeight +
					// weightCount - 1.
					Weight w = md5Mesh.weights[v.firstWeight + j];// Get weight
					Joint j_bone = md5Model.joints[w.jointIndex];

					// Get joint transform of the bind pose

					// update vector position
					Vector3f updatedWeightPosition = new Vector3f();
					j_bone.multiply(updatedWeightPosition, w.offset);
					updatedWeightPosition.multiply(w.weight);
					vertexPosition.add(updatedWeightPosition);
				}// End of j weightCount loop

				// Now we have the vertex transformed, save it
				mesh.vertices[i_vertex] = vertexPosition;
				mesh.texCoords[i_vertex] = v.texCoord;
			}// End of i_vertex vertices loop
			
			
			mesh.faces = md5Mesh.faces;

			// find material
			boolean found = false;
			// Meshes sharing a shader name reuse one material instead of adding duplicates.
			for(int i = 0; i < model.materials.size(); i++)
			{
				Material material = model.materials.get(i);
				if(material.name.equals(md5Mesh.materialName))
				{
					mesh.materialId = i;
					found = true;
					break;
				}
			}
			if(!found)
			{
				// The new material gets four texture maps named after the shader with the suffixes
				// _d, _local, _h and _s.
				Material mat = new Material();
				mat.name = md5Mesh.materialName;
	
				Map t = new Map();
				t.type = Map.MapType.DIFFUSE;
				t.mapName = md5Mesh.materialName + "_d.tga";
				mat.maps.put(t);
				
				t = new Map();
				t.type = Map.MapType.NORMAL;
				t.mapName = md5Mesh.materialName + "_local.tga";
				mat.maps.put(t);

				t = new Map();
				t.type = Map.MapType.HEIGHT;
				t.mapName = md5Mesh.materialName + "_h.tga";
				mat.maps.put(t);

				t = new Map();
				t.type = Map.MapType.SPECULAR;
				t.mapName = md5Mesh.materialName + "_s.tga";
				mat.maps.put(t);
	
				model.materials.add(mat);
				mesh.materialId = model.materials.size()-1;
			}		
			model.meshes.add(mesh);
		}// End of mesh transformation loop
		
		//zup2yup !
		Transform transf = new Transform();
		// Rotates -π/2 about X so the Z-up model becomes Y-up.
		transf.setQuaternion(new Quaternion4f().fromAxisAngle(Vector3f.axisX, (float) -Math.PI / 2));
		model.frames = new FastVector<Transform>(1);
		model.frames.add(transf);
	}

	/**
	 * Messages starting with "ERROR" abort loading, but only when debug output is on.
	 */
	protected void printDebug(String msg)
	{
		DebugOutput.println(msg);
		if(msg.startsWith("ERROR"))
			throw new ModelReaderException("An error ccures while loading the model.");
	}

	public boolean isSupported(ModelReaderSettings settings)
	{
		// Matches by name suffix only, case-insensitive, e.g. "x.md5mesh".
		String ext = settings.modelName;
		ext = ext.toUpperCase();
		return ext.endsWith(MD5_EXT);
	}
}
