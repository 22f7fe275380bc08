/*
 * Reads Quake 3 style MD3 files into Model trees, either as one plain model or as a character made
 * of head, upper and lower parts plus an optional weapon. For a character, each part is read by
 * loadMd3 into its own child Model, and the tags of each part are kept in tagFrames while the read
 * runs. Skin files and the animation config are then applied. attachTag turns those tags into
 * per-frame transforms that hang upper under lower, head under upper, and the weapon under upper.
 * Parsing state such as header, reader, skins, texCoords, triangles and vertices lives in
 * inherited fields, so one instance reads one file at a time.
 */
package org.daldador.model.reader.md3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.daldador.io.ByteInputStream;
import org.daldador.io.Stream;
import org.daldador.io.log.ErrorOutput;
import org.daldador.math.InlineMath;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.engine.ModelEngine;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.reader.MD3Format;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.FastVector;
import org.daldador.model.util.MaterialUtil;
import org.daldador.model.util.SearchUtil;

public class MD3Reader extends MD3Format	implements ModelReader
{
	public static final String MD3_EXT = "MD3";
	
	/**
	 * Maps each part read during a character load to its tags, indexed as [frame][tag]. It is null
	 * outside a character read, so readSurfaces keeps no tags then.
	 */
	private HashMap<Model, Tag[][]> tagFrames;
	/**
	 * Copied from the settings on each read; it decides whether meshes and tag transforms keep
	 * every frame or only frame 0.
	 */
	private boolean animated = false;
	
	public MD3Reader()
	{
	}
	
	/**
	 * A character read loads three part files whose names are built from the settings, attaches
	 * the parts by tag, and optionally adds a weapon. Any other read loads settings.modelName
	 * straight into model. Both paths end with the settings' post-process.
	 */
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		animated = settings.animated;
		if(settings.character)
		{
			ModelReaderSettings s = settings;
			MD3Reader loader = this;
			
			String modelfolder = Stream.appendsSeparator(s.modelFolder);
			String skinExt, meshe, quality, skin;
			// Splits the model name into base and extension, defaulting to md3. For example,
			// "foo.md3" gives base "foo" and then "foo_" below, so the lower file becomes "foo_" +
			// LOWER + quality + ".md3".
			String modelExt = new Stream(meshe = s.modelName).extensionOf();
			if(modelExt.equals("")) modelExt = "md3";
			else meshe = meshe.substring(0, meshe.lastIndexOf("."));
			skinExt = new Stream(skin = s.skinName).extensionOf();
			if(skinExt.equals("")) skinExt = "skin";
			else skin = skin.substring(0, skin.lastIndexOf("."));
	
			// The underscore separators are added only to non-empty pieces, so an empty base,
			// quality or skin adds no stray "_".
			if(!meshe.equals("")) meshe += "_";
			quality = s.qualityName;
			if(quality == null) quality = "";
			else if(!quality.equals("")) quality = "_" + quality;
			if(skin == null) skin = "";
			else if(!skin.equals("")) skin = "_" + skin;
	
			String 	lowerModel = meshe + LOWER + quality + "."	+ modelExt,
					upperModel = meshe + UPPER + quality + "."	+ modelExt,
					headModel = meshe +  HEAD 	+ quality + "." 	+ modelExt,
	
			lowerSkin = modelfolder + meshe + LOWER 	+ skin + "." 	+ skinExt,
			upperSkin = modelfolder + meshe + UPPER 	+ skin + "." 	+ skinExt,
					headSkin = modelfolder + meshe + HEAD 	+ skin + "." 	+ skinExt;
	
			model.name = null;
			// With no base name, the character is named after the last segment of the model
			// folder. The trim and the slash search handle both separator kinds, and "Character"
			// is the fallback when nothing is left.
			if(meshe.equals(""))
			{
				String dirFileName = Stream.removeLastSeparator(s.modelFolder).trim();
				int lastSlash = InlineMath.max(dirFileName.lastIndexOf("/"), dirFileName.lastIndexOf("\\"));
				if(lastSlash >= 0) dirFileName = dirFileName.substring(lastSlash + 1).trim();
				if(dirFileName.length() > 0) model.name = dirFileName;
				
				if(model.name == null) model.name = "Character";
			} 
			else model.name = meshe;
	
			if(model.medias != null) model.medias.texturePaths.add(modelfolder);
	
			model.setCullBackFace(true);
	
			Model head 	= new Model(model.medias);	head.name 	= HEAD;
			Model upper = new Model(model.medias);	upper.name 	= UPPER;
			Model lower = new Model(model.medias);	lower.name 	= LOWER;
	
			// Must be set before the loadMd3 calls, because readSurfaces stores each part's tags
			// here only when the map is non-null.
			loader.tagFrames = new HashMap<Model, Tag[][]>();
	
			if(!loader.loadMd3(model, head, modelfolder, headModel))				throw new ModelReaderException("Unable to load the head model");
			if(!loader.loadMd3(model, upper, modelfolder, upperModel))				throw new ModelReaderException("Unable to load the upper model");
			if(!loader.loadMd3(model, lower, modelfolder, lowerModel))				throw new ModelReaderException("Unable to load the lower model");
	
			// Skins run after all three loadMd3 calls, since they look up meshes by name in each
			// part's mesh list.
			if(!applySkinFile(model, lower, lowerSkin, quality))			throw new ModelReaderException("Unable to load the lower model");
			if(!applySkinFile(model, upper, upperSkin, quality))			throw new ModelReaderException("Unable to load the upper model");
			if(!applySkinFile(model, head, headSkin, quality))				throw new ModelReaderException("Unable to load the head model");
	
			if(loader.animated)
			{
				// The config is assumed to sit in the model folder next to the parts and to share
				// their base-name prefix.
				loadAnimationConfig(upper, lower, modelfolder + meshe + "animation.cfg");
			}
			
			// Builds the chain lower -> upper -> head, and only lower is linked to the root model,
			// so the root reaches the other parts through lower.
			loader.attachTag(lower, upper, TAG_TORSO);
			loader.attachTag(upper, head, TAG_HEAD);
			model.addLink(lower);
			// loadMd3 and applySkinFile add materials to the root's list, and the parts share that
			// same list so their materialId values index into it.
			lower.materials = model.materials;
			upper.materials = model.materials;
			head.materials = model.materials;
			// Replaces any root frames with one fixed rotation of -PI/2 about X, applied to the
			// whole character.
			if(ModelEngine.READER_MD3_SWAPPOSITION)
			{
				// Rotate -90 degrees around the X axis
				Transform data = new Transform();
				data.setQuaternion(new Quaternion4f().fromAxisAngle(Vector3f.axisX, (float) -Math.PI / 2));
				model.frames = new FastVector<Transform>();
				model.frames.add(data);
			}
			
			// Must run before tagFrames is cleared, since the weapon is attached through upper's
			// tags.
			Model weapon = loader.loadWeapon(model, s.weaponFolder, s.weaponName);
			
			loader.tagFrames = null;
			
			if(loader.animated)
			{
				// These names must match names read from animation.cfg, or the calls return false
				// and leave the selection made by loadAnimationConfig in place.
				MD3Reader.setLegsAnimation(model, MD3Animation.LEGS_IDLE);
				MD3Reader.setTorsoAnimation(model, MD3Animation.TORSO_STAND);
			}
		}
		else
		{
			ModelReaderSettings s = settings;
			MD3Reader loader = this;
			
			String modelfolder = s.modelFolder;
			String meshe;
			meshe = s.modelName;
			model.name = meshe;
	
			if(model.medias != null) model.medias.texturePaths.add(modelfolder);
	
			model.setCullBackFace(true);
	
			// Here tagFrames is null, so the model's tags are not kept and no parts are attached.
			if(!loader.loadMd3(model, model, modelfolder, meshe))					throw new ModelReaderException("Unable to load the model");
			
			if(ModelEngine.READER_MD3_SWAPPOSITION)
			{
				// Rotate -90 degrees around the X axis
				Transform data = new Transform();
				data.setQuaternion(new Quaternion4f().fromAxisAngle(Vector3f.axisX, (float) -Math.PI / 2));
				model.frames = new FastVector<Transform>();
				model.frames.add(data);
			}
		}

		settings.postProcess.postProcess(model);
	}
	
	/**
	 * Loads the weapon into a child named WEAPON that shares the owner's material list, gives it
	 * materials from a .shader file with the same base name, and hangs it on upper's weapon tag.
	 */
	private Model loadWeapon(Model dst, String weaponFolder, String weaponName) throws IOException
	{
		// A missing folder or name means the character has no weapon, and null is returned.
		if(weaponFolder == null || weaponName == null) return null;
		
		Model owner = dst;
		String weaponfolder = Stream.appendsSeparator(weaponFolder);
		if(owner.medias != null)	owner.medias.texturePaths.add(weaponfolder);
						
		String ext = new Stream(weaponName).extensionOf();
		String name = weaponName;
		if(ext.equals(""))	ext = "md3";
		else name = name.substring(0, name.lastIndexOf("."));
		
		Model weapon = new Model(owner.medias);	weapon.name = WEAPON;
		weapon.materials = owner.materials;
		
		if(!loadMd3(owner, weapon, weaponfolder, name + "." + ext))	throw new ModelReaderException("Unable to load the weapon model");
		// A missing or unreadable shader file is logged at low level and does not stop the load,
		// so the weapon keeps whatever materials loadMd3 gave it.
		try
		{
			MD3Reader.applyShaderFile(owner, weapon, weaponfolder + name + ".shader");
		}
		catch(IOException e)
		{
			ErrorOutput.println(ErrorOutput.ErrorLevel.Low, "Unable to load the SHADER file!");
		}
		
		attachTag(MD3Reader.getUpper(owner), weapon, TAG_WEAPON);
		
		return weapon;
	}
	
	// Load animation configuration file
	private static boolean loadAnimationConfig(Model _upper, Model _lower, String animconfig) throws IOException
	{
		// Each data line holds first frame, frame count, looping frames and fps, then one skipped
		// token, then the name. A short line or a non-numeric token throws out of this method.
		BufferedReader br = new BufferedReader(new InputStreamReader((new Stream(animconfig)).openStream()));
		// Entries are stored in file order, so the ordinal lookups below only work when the lines
		// follow the MD3Animation declaration order.
		Animation animations[] = new Animation[MD3Animation.values().length];
		int animnum = 0;
		String line = null;
		int offsetlower = 0;
		
		try
		{
			while((line = br.readLine()) != null) 
			{
				// Skips blank lines and any line not starting with a digit, such as comments and
				// header keywords.
				if(line.length() == 0 || !Character.isDigit(line.charAt(0))) continue;
			
				StringTokenizer st = new StringTokenizer(line);
				int from = Integer.parseInt(st.nextToken());
				int range = Integer.parseInt(st.nextToken());
				int loop = Integer.parseInt(st.nextToken());
				int speed = Integer.parseInt(st.nextToken());
				st.nextToken();
			
				Animation animationConfig = new Animation();
				animationConfig.type = Animation.AnimationType.KeyFrame_Md3;
				animations[animnum] = animationConfig;
				animationConfig.name = st.nextToken();
				animationConfig.start = from;
				// The end frame is inclusive: from=90 with range=8 gives frames 90 to 97.
				animationConfig.end = (from + range - 1);
				animationConfig.fps = (speed);
				// The section is chosen from the text of the whole line, so BOTH goes to both
				// parts, TORSO to upper and LEGS to lower. A line matching none is still stored in
				// the array.
				if(line.indexOf("BOTH") >= 0)
				{
					_upper.animations.add(animationConfig);
					_lower.animations.add(animationConfig); 
				}
				else if(line.indexOf("TORSO") >= 0)
				{
					_upper.animations.add(animationConfig);
				}
				else if(line.indexOf("LEGS") >= 0)
				{
					// Legs frames in the config count past the torso-only frames, but the lower
					// file lacks those frames. The gap, the start of LEGS_WALKCR minus the start
					// of TORSO_GESTURE, is worked out once at the first LEGS line and subtracted
					// from every legs entry.
					if(offsetlower == 0)
						offsetlower = animations[MD3Animation.LEGS_WALKCR.ordinal()].start - animations[MD3Animation.TORSO_GESTURE.ordinal()].start;
					animationConfig.start -= offsetlower;
					animationConfig.end -= offsetlower;
					_lower.animations.add(animationConfig);
				}
				// loop is the number of trailing frames that repeat. With 0 the loop point is the
				// end frame. A value of range or more restarts at start, with a warning when it is
				// more. Otherwise, for example end=97 and loop=4, the loop starts at 94.
				if(loop == 0) 
					animationConfig.loop = animationConfig.end;
				else if(loop >= range)
				{
					if(loop > range)
					{
						ErrorOutput.printf(ErrorOutput.ErrorLevel.Low, "Invalid animation loop", new Object[0]);
					}
					animationConfig.loop = (animationConfig.start);
				}
				else
					animationConfig.loop = (animationConfig.end - loop + 1);
			
				animnum++;
			}
		}
		finally
		{
			br.close();
		}
		
		// Each part that got any animation starts on its first one, creating the state if needed.
		if(_lower.animations.size() > 0) 
		{
			if(_lower.animState == null) _lower.animState = new AnimationState();
			AnimationUtil.selectAnimation(_lower, 0);
		}
		if(_upper.animations.size() > 0) 
		{
			if(_upper.animState == null) _upper.animState = new AnimationState();
			AnimationUtil.selectAnimation(_upper, 0);
		}
		
		return true;
	}
	
	/**
	 * Finds the named tag in frame 0 of the parent's tags, links child under the parent, and
	 * appends one transform per frame, or only frame 0 when not animated. Only the first match is
	 * used, and an unknown name changes nothing.
	 */
	private void attachTag(Model model, Model child, String name)
	{
		if(model == null) return;
		
		Tag[][] tags = tagFrames.get(model);
		for(int j = 0; j < tags[0].length; j++)
		{
			if(!tags[0][j].name.equals(name)) continue;
			
			model.addLink(child);

			final int frameCount = animated ? tags.length : 1;
			// Existing child frames are kept and the tag transforms are appended after them.
			if(child.frames == null)	child.frames = (new FastVector<Transform>(frameCount));
			
			for(int i = 0; i < frameCount; i++)
			{
				Transform data = (new Transform());
				data.setPosition(tags[i][j].position);
				data.setQuaternion(tags[i][j].rotation);
				child.frames.add(data);
			}
			break;
		}
	}
	
	/**
	 * Picks the upper-part animation whose name equals the enum's toString. It returns false when
	 * there is no upper part or no such animation.
	 */
	public static boolean setTorsoAnimation(Model model, MD3Animation animation)
	{
		Model upper = getUpper(model);
		if(upper == null) return false;
		
		for(int i = 0; i < upper.animations.size(); i++)
		{
			Animation data = upper.animations.get(i);
			
			if(data.name.equals(animation.toString()))
			{
				if(upper.animState == null) upper.animState = new AnimationState();
				AnimationUtil.selectAnimation(upper, i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same lookup as setTorsoAnimation, but on the lower part.
	 */
	public static boolean setLegsAnimation(Model model, MD3Animation animation)
	{
		Model lower = getLower(model);
		if(lower == null) return false;
		
		for(int i = 0; i < lower.animations.size(); i++)
		{
			Animation data = lower.animations.get(i);
			
			if(data.name.equals(animation.toString()))
			{
				if(lower.animState == null) lower.animState = new AnimationState();
				AnimationUtil.selectAnimation(lower, i);
				return true;
			}
		}
		return false;
	}
	
	// Read the .md3 file
	private boolean loadMd3(Model owner, Model model, String folder, String filename) throws IOException
	{
		//Open md3 file
		reader = (new ByteInputStream(new Stream(folder, filename), ByteOrder.LITTLE_ENDIAN));
		// The header and surface readers read from this shared reader field, so it must be open
		// before the Header is built.
		reader.open();
		
		try
		{
			// Read header
			header = new Header();
		
			// Check MD3 file version
			if(!header.ident.equals("IDP3") || header.version != 15)
			{
				ErrorOutput.println(ErrorOutput.ErrorLevel.Low, "Invalid file format (Version not 15): " + filename + "!");
				return false;
			}

			// Read surfaces
			readSurfaces(owner, model);
			// Returns false only for a wrong ident or version. Read errors propagate after
			// cleanUp.
			return true;
		}
		finally
		{
			cleanUp();
		}
	}
	
	// Read frames, tags and surfaces
	private void readSurfaces(Model owner, Model model) throws IOException
	{
		// Frames, then tags, then surfaces are read in file order, so the reader stays positioned
		// for each section in turn.
		int i, j;
		{
			final Frame frames[] = new Frame[header.numFrames];
			for(i = 0; i < header.numFrames; i++) 
				frames[i] = (new Frame());
		}
		
		// Filled frame by frame with tags inner, which matches the [frame][tag] indexing that
		// attachTag uses.
		Tag[][] tags = new Tag[header.numFrames][header.numTags];
		for(i = 0; i < header.numFrames; i++)
		{
			for(j = 0; j < header.numTags; j++)
				tags[i][j] = new Tag();
		}
		if(tagFrames != null) tagFrames.put(model, tags);
		
		// This is the start of the first surface. Each surface's ofs* fields count from the start
		// of that surface, and ofsEnd steps to the next one.
		long offset = reader.tell();
		
		for(i = 0; i < header.numSurfaces; i++)
		{
			// Seek on surface
			reader.seek(offset);
			
			// Read surface
			Surface surface = new Surface();	skins = new Shader[surface.numShaders];	texCoords = new Vector2f[surface.numVerts];	vertices = new FrameVertices[surface.numFrames];
			
			for(j = 0; j < surface.numShaders; j++)
			{
				skins[j] = new Shader();
			}
			// Read triangles
			reader.seek(offset + surface.ofsTriangles);	triangles = (new Triangles(surface.numTriangles));
			// Read texture coordinates
			reader.seek(offset + surface.ofsTexCoords);
			for(j = 0; j < surface.numVerts; j++)
				texCoords[j] = readVector2f();
			// Read the vertices of each frame
			reader.seek(offset + surface.ofsVertices);
			for(j = 0; j < surface.numFrames; j++)
				vertices[j] = (new FrameVertices(surface.numVerts));

			// Passes the surface data through the skins, texCoords, triangles and vertices fields.
			// convertSurfaceToMesh nulls them afterwards, so each surface gets fresh arrays.
			convertSurfaceToMesh(owner, model, surface);
			
			// Calculate offset to the next surface
			offset += surface.ofsEnd;
		}
		header = null;
	}
	
	/**
	 * Builds one Mesh per surface. When animated with several frames it is a FRAMES mesh with one
	 * child per frame, and otherwise it holds frame 0's geometry itself. All frames share the one
	 * texCoords array and face list.
	 */
	private void convertSurfaceToMesh(Model owner, Model model, Surface surface)
	{
		// Negates V in place. texCoords is shared by every frame mesh, so this runs only once per
		// surface.
		for(int i=0; i<texCoords.length; i++)
			texCoords[i].multiplyY(-1f);
		
		Mesh mesh = new Mesh();
		mesh.name = surface.name;
		model.meshes.add(mesh);
		
		final int frameCount = animated ? header.numFrames : 1;
		
		for(int i = 0; i < frameCount; i++)
		{
			Mesh vertexData = new Mesh();
			vertexData.vertices = vertices[i].positions;
			vertexData.texCoords = (texCoords);
			vertexData.faces = triangles.faces;

			// Frames after 0 copy the material chosen while handling frame 0.
			if(i > 0)
			{
				vertexData.materialId = mesh.materialId;
				mesh.childs.add(vertexData);
			}
			else
			{
				if(animated && frameCount > 1)
				{
					mesh.type = Mesh.MeshType.FRAMES;
					mesh.childs.add(vertexData);
				}
				else
				{
					mesh.vertices = vertexData.vertices;
					mesh.texCoords = vertexData.texCoords;
					mesh.faces = vertexData.faces;
				}
				
				// A material comes from the first shader only when its name contains a path
				// separator. Otherwise the mesh keeps its default materialId until a skin or
				// shader file sets one.
				if(skins.length > 0 && (skins[0].name.contains("/")))
				{
					Material mat = new Material();
					mat.name = MaterialUtil.materialName(skins[0].name, true, true);
						 
					Map map = new Map();
					map.mapName = MaterialUtil.mapFilename(skins[0].name);
					map.type = Map.MapType.DIFFUSE;
					mat.maps.put(map);
					
					// Reuses an equal material already in the owner's list, so parts that use the
					// same texture share one index.
					int materialID = owner.materials.indexOf(mat);
					if(materialID < 0)
					{
						materialID = owner.materials.size();
						owner.materials.add(mat);
					}
					mesh.materialId = materialID;
					// At frame 0 only frame 0's child exists. Later frames get the id through the
					// i > 0 branch.
					for(Mesh frame : mesh.childs) frame.materialId = materialID;
				}
			}
		}
		
		// Clean up
		skins = null;
		texCoords = null;
		triangles = null;
		vertices = null;
	}
	
	/**
	 * Each line reads "surfaceName,path/texture". The first mesh of part whose name matches,
	 * either exactly or with the quality suffix removed (for example "_1"), gets a diffuse
	 * material named from the text after the last "/".
	 */
	private static boolean applySkinFile(Model model, Model part, String path, String qualityName) throws IOException
	{
		if(path == null) return false;
		
		BufferedReader br = new BufferedReader(new InputStreamReader((new Stream(path)).openStream()));
		String line = null;
		
		while((line = br.readLine()) != null)
		{
			line = line.trim();
			int comma = line.indexOf(",");
			
			// Skips lines with no comma, or with an empty name before it.
			if(comma <= 0) continue;
			
			String name = line.substring(0, comma).trim();
			for(Iterator iterator = part.meshes.iterator(); iterator.hasNext();)
			{
				Mesh surface = (Mesh)iterator.next();
				if(surface.name.equals(name) || surface.name.replace(qualityName, "").equals(name))
			    {
			    	String texname = line.substring(line.lastIndexOf("/") + 1);
			    	
			    	Material mat = new Material();
					Map map = new Map();
					map.mapName = MaterialUtil.mapFilename(texname);
					map.type = Map.MapType.DIFFUSE;
					mat.maps.put(map);
	
					mat.name = MaterialUtil.materialName(map.mapName, true, true);
			    	
			    	int materialID = 0;
			    	// Equal materials are shared by index, as in convertSurfaceToMesh.
			    	if(model.materials.contains(mat))
			    	{
			    		materialID = model.materials.indexOf(mat);
			    	}
			    	else
			    	{
			    		materialID = model.materials.size();
			    		model.materials.add(mat);
			    	}
			    	surface.materialId = materialID;
			    	for(Mesh frame : surface.childs) frame.materialId = materialID;
			    	break;
			    }
			}
		}
		br.close();
		// Returns false only for a null path. A missing file throws from openStream.
		return true;
	}
	
	/**
	 * Gives the weapon's meshes, in order, one diffuse material per line of the shader file,
	 * deduplicated against the shared material list.
	 */
	private static boolean applyShaderFile(Model model, Model weapon, String file) throws IOException
	{
		if(file == null) return false;
		
		BufferedReader br = new BufferedReader(new InputStreamReader((new Stream(file)).openStream()));
		int currentSurfaceNum = 0;
		String line = null;
		
		try
		{
			// A line past the last surface, such as a trailing blank one, has no surface to go to.
			while(currentSurfaceNum < weapon.meshes.size() && (line = br.readLine()) != null) 
			{
				Material mat = new Material();
				Map map = new Map();
				map.mapName = MaterialUtil.mapFilename(line);
				map.type = Map.MapType.DIFFUSE;
				mat.maps.put(map);

				mat.name = MaterialUtil.materialName(line, true, true);

				Mesh mesh = weapon.meshes.get(currentSurfaceNum);
			
				int materialID = 0;
		    	if(model.materials.contains(mat))
		    	{
		    		materialID = model.materials.indexOf(mat);
		    	}
		    	else
		    	{
		    		materialID = model.materials.size();
		    		model.materials.add(mat);
		    	}
		    	mesh.materialId = materialID;
		    	for(Mesh frame : mesh.childs) frame.materialId = materialID;
			
				// Reading stops once every mesh has a material, even if lines remain. Extra meshes
				// keep their materials when the file is shorter.
				currentSurfaceNum++;
			}
		}
		finally
		{
			br.close();
		}
		return true;
	}
	
	/**
	 * Each part getter searches the model tree by part name and may return null when the part is
	 * absent.
	 */
	public static Model getHead(Model model)
	{
		return SearchUtil.getModel(model, HEAD);
	}
	
	public static Model getUpper(Model model)
	{
		return SearchUtil.getModel(model, UPPER);
	}
	
	public static Model getLower(Model model)
	{
		return SearchUtil.getModel(model, LOWER);
	}
	
	public static Model getWeapon(Model model)
	{
		return SearchUtil.getModel(model, WEAPON);
	}
	
	public boolean isSupported(ModelReaderSettings settings)
	{
		// Case-insensitive suffix test on the model name, so "head.md3" and "HEAD.MD3" both pass.
		return settings.modelName.toUpperCase().endsWith(MD3_EXT);
	}
}
