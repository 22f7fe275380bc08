/*
 * Reads an MD5 model through the inherited parser and, when animation is requested, turns the
 * parsed data into a skinned, skeleton-animated Model, loading animation files from a folder. read
 * drives the work: it copies each vertex's weights into its mesh, then builds a skeleton whose
 * joint list starts with the bind-pose joints. For each requested animation file it calls
 * loadAnimation, which opens the file into the shared reader field, parses it with readHeader and
 * its block sub-readers, and checks the result with isComplete. addAnimation then appends one
 * joint array per frame to that list, plus an Animation whose start and end index into it. A parse
 * failure drops only that animation; the rest of the read goes on.
 */
package org.daldador.model.reader.md5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.daldador.io.Stream;
import org.daldador.math.InlineMath;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.animation.skeleton.Skeleton;
import org.daldador.model.animation.skeleton.SkeletonPlugin;
import org.daldador.model.animation.skeleton.SkinnedVertex;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.FloatArray;
import org.daldador.model.reader.Md5Animation;
import org.daldador.model.reader.Md5BaseFrame;
import org.daldador.model.reader.Md5Hierarchy;
import org.daldador.model.reader.Md5Mesh;
import org.daldador.model.reader.Md5Vertex;
import org.daldador.model.reader.MD5ModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.reader.Weight;
import org.daldador.model.util.AnimationUtil;
import org.daldador.visibility.BoundingBox;

/**
 * Uses the inherited md5Model, reader field, DEBUG flag and printDebug; read runs the inherited
 * read first so that md5Model and the model's meshes exist.
 */
public class MD5Reader extends MD5ModelReader implements ModelReader
{
	@Override
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		// Everything below pairs md5Model.meshes[i] with model.meshes.get(i) by position, hence
		// the count check.
		super.read(model, settings);

		//MD5Model datas to Model datas
		if(md5Model.meshes.length != model.meshes.size())
			throw new ModelReaderException("Unexpected error: MD5Model & Model have a different number of mesh.");

		// Static models stop here, still dropping md5Model and running post-processing, as the
		// animated path does at its end.
		if(!settings.animated)
		{
			//No need of md5Model anymore
			md5Model = null;

			//PostProcess
			settings.postProcess.postProcess(model);
			return;
		}


		//Create bind-pose joints
		Joint[] bindJoints = md5Model.joints;


		//Skin vertices
		for(int id = 0; id < md5Model.meshes.length; id++)
		{
			// Meshes are paired by index and must also share a name, so a reordered list throws
			// rather than skinning the wrong mesh.
			Md5Mesh md = md5Model.meshes[id];
			Mesh m = model.meshes.get(id);

			//Check datas
			if(!md.name.equals(m.name)) throw new ModelReaderException("Unexpected error: MD5Mesh & Mesh have a different name.");
			// The count comes from the Mesh but indexes md.vertices, so the MD5 mesh must hold at
			// least as many vertices.
			int numVertices = m.vertices.length;

			//Set skinned vertices: each weight keeps its offset, the vertex in its joint's space
			m.skinnedVertices = new SkinnedVertex[numVertices];
			for(int k = 0; k < numVertices; k++)
			{
				Md5Vertex vd = md.vertices[k];
				SkinnedVertex sv = new SkinnedVertex();
				sv.weights = new org.daldador.model.animation.skeleton.Weight[vd.weightCount];
				for(int l = 0; l < vd.weightCount; l++)
				{
					// A vertex's weights are a contiguous run in the mesh weight array:
					// firstWeight 4 with weightCount 3 uses weights 4, 5 and 6.
					Weight weight = md.weights[vd.firstWeight + l];
					sv.weights[l] = new org.daldador.model.animation.skeleton.Weight();
					sv.weights[l].jointId = weight.jointIndex;
					sv.weights[l].ponderation = weight.weight;
					sv.weights[l].position = weight.offset;
				}
				m.skinnedVertices[k] = sv;
			}
		}


		//No need of md5Model anymore
		md5Model = null;


		Skeleton skeleton = new Skeleton();
		// Each element of jointsList is one pose, and animation start and end values index into
		// it; element 0 is the bind pose, which is why Bind-Pose starts and ends at 0.
		skeleton.jointsList = new Vector<Joint[]>(2);
		skeleton.jointsList.add(bindJoints);
		model.skeleton = skeleton;
		model.plugin = new SkeletonPlugin(model);

		//Bind-Pose anim
		Animation bindPoseAnimation = new Animation();
		bindPoseAnimation.name = "Bind-Pose";
		bindPoseAnimation.start = 0;
		bindPoseAnimation.end = 0;
		bindPoseAnimation.type = Animation.AnimationType.Skeleton;
		model.animations.add(bindPoseAnimation);


		//Load animation
		Md5Animation maniDefault;
		// The default animation is loaded only when a name is given; a file that fails to load or
		// validate is skipped without error, as are failing extra animations.
		if(settings.animationName != null && (maniDefault = loadAnimation(model, settings.animationFolder, settings.animationName)) != null)  addAnimation(model, maniDefault, skeleton);

		//Load extra animation
		if(settings.animationExtraNames != null)
		{
			for(String animationExtraName : settings.animationExtraNames)
			{
				Md5Animation maniExtra;
				if((maniExtra = loadAnimation(model, settings.animationFolder, animationExtraName)) != null)  addAnimation(model, maniExtra, skeleton);
			}
		}


		if(model.animState == null) model.animState = new AnimationState();
		// Selects the entry at index 1 once the list holds more than one entry; when the list was
		// empty before this method, that is the first loaded animation, since Bind-Pose sits at
		// index 0.
		if(model.animations.size() > 1)
		{
			AnimationUtil.selectAnimation(model, 1);
		}

		//PostProcess
		settings.postProcess.postProcess(model);
	}

	private Md5Animation loadAnimation(Model model, String folder, String animationName)
	{
		// When the model has media info, the animation folder is added once to its texture paths
		// before the file is opened.
		if(model.medias != null && !model.medias.texturePaths.contains(folder)) model.medias.texturePaths.add(folder);

		Md5Animation animation;
		try
		{
			// The stream is stored in the shared reader field that readHeader and the block
			// readers take lines from; the finally block closes it and clears the field even when
			// parsing throws.
			reader = new BufferedReader(new InputStreamReader(new Stream(folder, animationName).openStream()));
			try
			{
				animation = readHeader();
			}
			finally
			{
				reader.close();
				reader = null;
			}
		}
		catch(IOException | NumberFormatException | NoSuchElementException e)
		{
			// IO errors, bad numbers and missing tokens, including the IOExceptions from
			// readCount, checkIndex and an unterminated block, leave this animation absent instead
			// of failing the model.
			return null;
		}

		if(animation == null || !isComplete(animation)) return null;
		animation.name = animationName;
		// The name loses everything from its last dot: walk.md5anim becomes walk and a.b.c becomes
		// a.b.
		if(animationName.contains(".")) animation.name = animationName.substring(0, animationName.lastIndexOf("."));
		return animation;
	}

	/**
	 * Checks the arrays and indices that addAnimation reads, so that its reads of frame values,
	 * base frames and parents stay in range.
	 */
	private static boolean isComplete(Md5Animation animation)
	{
		if(animation.frames == null || animation.hierarchy == null || animation.baseFrame == null) return false;
		// addAnimation takes frameRate as the fps and indexes baseFrame by joint, so a zero rate or a
		// base frame shorter than the hierarchy is rejected here rather than failing later.
		if(animation.frameRate <= 0 || animation.baseFrame.length < animation.hierarchy.length) return false;
		// With no joints, no per-frame values are read, so frame contents need no check.
		if(animation.hierarchy.length == 0) return true;

		// Takes the shortest frame's value count, so one bound check per joint covers every frame;
		// frames left null because their block never appeared fail here.
		int minValues = Integer.MAX_VALUE;
		for(FloatArray frame : animation.frames)
		{
			if(frame == null || frame.values == null) return false;
			minValues = Math.min(minValues, frame.values.length);
		}
		for(int j = 0; j < animation.hierarchy.length; j++)
		{
			Md5Hierarchy h = animation.hierarchy[j];
			if(h == null || animation.baseFrame[j] == null) return false;
			if(h.parent < -1 || h.parent >= animation.hierarchy.length) return false;
			// Counts the component flags in the low six bits: flags 57 sets bits 1, 8, 16 and 32,
			// so a joint with startIndex 6 reads values 6 to 9 and needs minValues of at least 10.
			// The sum is taken in long so a huge startIndex cannot wrap.
			long end = (long)h.startIndex + Integer.bitCount(h.flags & 63);
			// With no frames, minValues stays at Integer.MAX_VALUE and no values are read, so the
			// range check is skipped.
			if(animation.frames.length > 0 && (h.startIndex < 0 || end > minValues)) return false;
		}
		return true;
	}

	/**
	 * A negative count becomes an IOException before it is used as an array length; a non-numeric
	 * or missing token throws NumberFormatException or NoSuchElementException, which loadAnimation
	 * also catches.
	 */
	private static int readCount(StringTokenizer tokens) throws IOException
	{
		int count = Integer.parseInt(tokens.nextToken());
		if(count < 0) throw new IOException("Invalid count: " + count);
		return count;
	}

	/**
	 * A null array means its size keyword has not been read yet, so, for example, a hierarchy
	 * block before numJoints is rejected here.
	 */
	private static void checkIndex(int index, Object[] array) throws IOException
	{
		if(array == null || index < 0 || index >= array.length) throw new IOException("Invalid index: " + index);
	}


	/**
	 * Returns null when the stream has no lines, when the first non-blank line does not start with
	 * MD5Version, or when the version is not 10; otherwise returns whatever was filled in, for
	 * isComplete to judge.
	 */
	private Md5Animation readHeader() throws IOException
	{
		StringTokenizer tokens = null;
		String line;

		while((line = reader.readLine()) != null)
		{
			tokens = new StringTokenizer(line);
			if(tokens.hasMoreTokens())
			{
				String s = tokens.nextToken();
				if(!"MD5Version".equals(s)) return null;//Not a valid MD5 anim file

				int version = Integer.parseInt(tokens.nextToken());
				if(DEBUG) printDebug("Version=" + version);
				if(version != 10) return null;//Only version 10 is supported
				break;
			}
		}
		// A file of only blank lines gets past this with an empty tokenizer and yields an empty
		// animation, which isComplete rejects.
		if(tokens == null) return null;//Empty file

		Md5Animation animation = new Md5Animation();

		// blocs tracks brace depth; tokens after the version number are parsed too, because tokens
		// still points into the header line.
		int blocs = 0;
		while(true)
		{
			while(tokens.hasMoreTokens())
			{
				String token = tokens.nextToken();
				// A // token ends the line, so the rest of it is treated as a comment.
				if(token.equals("//"))
					break;

				if(token.equals("{"))
					blocs++;
				else if(token.equals("}"))
				{
					blocs--;
					// An unmatched closing brace ends parsing early with what has been read so
					// far.
					if(blocs < 0)
					{
						if(DEBUG) printDebug("Reading problem");
						return animation;
					}
				}
				// Keywords count only at depth 0; each block keyword passes the tokenizer, just
				// after the keyword, to a sub-reader that counts the block's own opening brace, so
				// this loop never sees that block's braces.
				if(blocs == 0)
				{

					if("commandline".equals(token))
					{
						// The command-line token is consumed and logged but not kept.
						String s = tokens.nextToken();
						if(DEBUG) printDebug("Command=" + s);
					}
					else if("numFrames".equals(token))
					{
						int nbFrames = readCount(tokens);
						animation.frames = new FloatArray[nbFrames];
						animation.bounds = new BoundingBox[nbFrames];
						if(DEBUG) printDebug("NbFrames=" + nbFrames);
					}

					else if("baseframe".equals(token))
					{
						// Each sub-reader returns the tokenizer positioned after its closing brace
						// so the rest of that line is still parsed; a file that ends inside the
						// block throws an IOException, which drops the animation.
						tokens = readBaseFrame(animation, tokens);
					}
					else if("frame".equals(token))
					{
						FloatArray frame = new FloatArray();
						// The array is sized by numAnimatedComponents as read so far, so that
						// count must come before any frame block; a frame seen first gets zero
						// slots and fails on its first value.
						frame.values = new float[animation.numAnimatedComponents];
						tokens = readFrame(animation, frame, tokens);
					}
					else if("numJoints".equals(token))
					{
						int nbHierarchies = readCount(tokens);
						// hierarchy and baseFrame get the same length, one entry per joint.
						animation.hierarchy = new Md5Hierarchy[nbHierarchies];
						animation.baseFrame = new Md5BaseFrame[nbHierarchies];
						if(DEBUG) printDebug("NbHierarchy=" + nbHierarchies);
					}
					else if("frameRate".equals(token))
					{
						// No range check here; isComplete rejects a zero or negative rate.
						animation.frameRate = Integer.parseInt(tokens.nextToken());
						if(DEBUG) printDebug("FrameRate=" + animation.frameRate);
					}
					else if("numAnimatedComponents".equals(token))
					{
						animation.numAnimatedComponents = readCount(tokens);
						if(DEBUG) printDebug("NbAnimatedComponents=" + animation.numAnimatedComponents);
					}

					else if("hierarchy".equals(token))
					{
						tokens = readHierarchy(animation, tokens);
					}
					else if("bounds".equals(token))
					{
						if(DEBUG) printDebug("Bouding boxes");
						tokens = readBounds(animation, tokens);
					}
				}
			}
			line = reader.readLine();
			if(line != null) tokens = new StringTokenizer(line);
			else break;
		}

		return animation;
	}

	/**
	 * Each depth-1 line names a joint and gives its parent index, flags and start index; entries
	 * fill hierarchy slots in file order, so a joint's index is its position in the block.
	 */
	private StringTokenizer readHierarchy(Md5Animation animation, StringTokenizer tokens) throws IOException
	{
		int id = 0;
		int blocs = 0;

		while(true)
		{
			while(tokens.hasMoreTokens())
			{
				String token = tokens.nextToken();
				if(token.equals("//"))
					break;

				if(token.equals("{"))
				{
					blocs++;
					continue;
				}
				else if(token.equals("}"))
				{
					blocs--;
					if(blocs <= 0)
					{
						if(blocs < 0 && DEBUG) printDebug("Reading problem");
						return tokens;
					}
					continue;
				}
				// Deeper tokens are skipped, and the continue after each brace keeps braces from
				// being read as joint names.
				if(blocs != 1) continue;

				Md5Hierarchy h = new Md5Hierarchy();

				//Joint name
				if(DEBUG) printDebug("Hierarchy info :");
				// Quotes are removed from the name; the next three tokens must follow it on the
				// same line.
				h.name = token.replace("\"", "");
				if(DEBUG) printDebug(" name=" + h.name);
				//Parent
				h.parent = Integer.parseInt(tokens.nextToken());
				if(DEBUG) printDebug(" parent=" + h.parent);
				//Flags
				h.flags = Integer.parseInt(tokens.nextToken());
				if(DEBUG) printDebug(" flags=" + h.flags);
				//startIndex
				h.startIndex = Integer.parseInt(tokens.nextToken());
				if(DEBUG) printDebug(" startIndex=" + h.startIndex);

				// More joints than numJoints declared throw here.
				checkIndex(id, animation.hierarchy);
				animation.hierarchy[id] = h;
				id++;
			}

			String line = reader.readLine();
			if(line != null) tokens = new StringTokenizer(line);
			else
			{
				if(DEBUG) printDebug("Reading problem");
				break;
			}
		}
		throw new IOException("End of file inside a block");
	}

	/**
	 * Each depth-1 entry has the form ( x y z ) ( x y z ), the minimum and maximum corners of one
	 * frame's box, stored in file order.
	 */
	private StringTokenizer readBounds(Md5Animation animation, StringTokenizer tokens) throws IOException
	{
		int id = 0;
		int blocs = 0;

		while(true)
		{
			while(tokens.hasMoreTokens())
			{
				String token = tokens.nextToken();
				if(token.equals("//"))
					break;

				if(token.equals("{"))
					blocs++;
				else if(token.equals("}"))
				{
					blocs--;
					if(blocs <= 0)
					{
						if(blocs < 0 && DEBUG) printDebug("Reading problem");
						return tokens;
					}
				}
				if(blocs != 1) continue;

				if(token.equals("("))
				{
					if(DEBUG) printDebug(" BoundingBox(" + id + ")");

					float x1 = Float.parseFloat(tokens.nextToken());
					float y1 = Float.parseFloat(tokens.nextToken());
					float z1 = Float.parseFloat(tokens.nextToken());
					// Axes are remapped on the way in, (x, y, z) becoming (x, z, -y): a file
					// corner of (1, 2, 3) is stored as (1, 3, -2).
					Vector3f min = new Vector3f(x1, z1, -y1);
					// Skips the ) closing the first triple and the ( opening the second.
					tokens.nextToken();
					tokens.nextToken();

					float x2 = Float.parseFloat(tokens.nextToken());
					float y2 = Float.parseFloat(tokens.nextToken());
					float z2 = Float.parseFloat(tokens.nextToken());
					Vector3f max = new Vector3f(x2, z2, -y2);
					tokens.nextToken();

					checkIndex(id, animation.bounds);
					animation.bounds[id] = new BoundingBox(min, max);
					id++;
				}
			}

			String line = reader.readLine();
			if(line != null) tokens = new StringTokenizer(line);
			else
			{
				if(DEBUG) printDebug("Reading problem");
				break;
			}
		}
		throw new IOException("End of file inside a block");
	}

	/**
	 * Each depth-1 entry is ( px py pz ) ( qx qy qz ): a joint position and the x, y and z parts
	 * of a unit quaternion, stored in baseFrame slots in file order.
	 */
	private StringTokenizer readBaseFrame(Md5Animation animation, StringTokenizer tokens) throws IOException
	{
		if(DEBUG) printDebug("BaseFrame info :");
		int id = 0;
		int blocs = 0;

		while(true)
		{
			while(tokens.hasMoreTokens())
			{
				String token = tokens.nextToken();
				if(token.equals("//"))
					break;

				if(token.equals("{"))
					blocs++;
				else if(token.equals("}"))
				{
					blocs--;
					if(blocs <= 0)
					{
						if(blocs < 0 && DEBUG) printDebug("Reading problem");
						return tokens;
					}
				}
				if(blocs != 1) continue;

				if(token.equals("("))
				{
					//POSITION
					float x = Float.parseFloat(tokens.nextToken());
					float y = Float.parseFloat(tokens.nextToken());
					float z = Float.parseFloat(tokens.nextToken());
					Vector3f position = new Vector3f(x, y, z);

					if(DEBUG) printDebug(" Position(" + id + ") = " + position.getX() + ", " + position.getY() + ", " + position.getZ());

					//SEP
					tokens.nextToken();
					tokens.nextToken();

					//Quaternion
					x = Float.parseFloat(tokens.nextToken());
					y = Float.parseFloat(tokens.nextToken());
					z = Float.parseFloat(tokens.nextToken());
					float w_square = 1 - x * x - y * y - z * z;
					// w is rebuilt for unit length using the negative root: x 0.6, y 0, z 0 gives
					// w squared 0.64 and w -0.8; a w squared at or below zero gives w 0.
					float w = w_square <= 0f ? 0f : -InlineMath.sqrt(w_square);

					if(DEBUG) printDebug(" Quaternion(" + id + ") = " + x + ", " + y + ", " + z + ", " + w);

					Quaternion4f quaternion4f = new Quaternion4f(x, y, z, w);

					//Close this struct
					tokens.nextToken();

					// More entries than numJoints declared throw here.
					checkIndex(id, animation.baseFrame);
					animation.baseFrame[id] = new Md5BaseFrame();
					animation.baseFrame[id].position = position;
					animation.baseFrame[id].orientation = quaternion4f;
					id++;
				}
			}

			String line = reader.readLine();
			if(line != null) tokens = new StringTokenizer(line);
			else
			{
				if(DEBUG) printDebug("Reading problem");
				break;
			}
		}
		throw new IOException("End of file inside a block");
	}


	/**
	 * The frame number follows the frame keyword, on the same line or the next, and picks the
	 * frames slot, a repeated number replacing the earlier frame; each depth-1 token after it is a
	 * float appended to frame.values.
	 */
	private StringTokenizer readFrame(Md5Animation animation, FloatArray frame, StringTokenizer tokens) throws IOException
	{
		int id = 0;
		int blocs = 0;
		int valueCount = 0;

		if(tokens.hasMoreTokens())
		{
			id = Integer.parseInt(tokens.nextToken());
			checkIndex(id, animation.frames);
			animation.frames[id] = frame;
			if(DEBUG) printDebug("Frame " + id);
		}
		else id = -1;

		while(true)
		{
			while(tokens.hasMoreTokens())
			{
				String token = tokens.nextToken();
				if(token.equals("//"))
					break;

				// id -1 means the number was not on the keyword's line, so the first token on a
				// later line is taken as the number.
				if(id == -1)
				{
					id = Integer.parseInt(token);
					checkIndex(id, animation.frames);
					animation.frames[id] = frame;
					if(DEBUG) printDebug("Frame " + id);
				}
				else
				{
					if(token.equals("{"))
					{
						blocs++;
						continue;
					}
					else if(token.equals("}"))
					{
						blocs--;
						if(blocs <= 0)
						{
							if(blocs < 0 && DEBUG) printDebug("Reading problem");
							return tokens;
						}
						continue;
					}
					if(blocs != 1) continue;

					// Values beyond numAnimatedComponents throw; fewer leave the remaining slots
					// at zero.
					if(valueCount >= frame.values.length) throw new IOException("Too many values in frame " + id);
					frame.values[valueCount++] = Float.parseFloat(token);
				}
			}

			String line = reader.readLine();
			if(line != null) tokens = new StringTokenizer(line);
			else
			{
				if(DEBUG) printDebug("Reading problem");
				break;
			}
		}
		throw new IOException("End of file inside a block");
	}


	private static void addAnimation(Model model, Md5Animation animation, Skeleton skeleton)
	{
		//Animation
		Animation anim = new Animation();
		anim.name = animation.name;
		// The frames follow the ones already in the skeleton's joint list (frame 0 the bind pose).
		anim.start = skeleton.jointsList.size();
		// With only the bind pose present, a 30-frame animation gets start 1 and end 30, and the
		// next one added starts at 31; with zero frames, end falls one below start and no arrays
		// are added.
		anim.end = anim.start + animation.frames.length - 1;
		anim.loop = anim.start;
		anim.fps = animation.frameRate;
		anim.type = Animation.AnimationType.Skeleton;
		model.animations.add(anim);

		//Animate
		Vector3f tPosition = new Vector3f();
		Quaternion4f tOrientation = new Quaternion4f();

		for(int id = 0; id < animation.frames.length; id++)
		{
			FloatArray farray = animation.frames[id];
			//Skeleton: one joint array per frame
			Joint[] joints = new Joint[animation.hierarchy.length];
			for(int i = 0; i < animation.hierarchy.length; i++) joints[i] = new Joint();

			for(int j = 0; j < animation.hierarchy.length; j++)
			{
				Joint joint = joints[j];
				Md5Hierarchy h = animation.hierarchy[j];

				// Each joint starts from its base-frame pose; flagged components are then
				// overwritten from the frame values.
				tPosition.copyFrom(animation.baseFrame[j].position);
				tOrientation.copyFrom(animation.baseFrame[j].orientation);

				// left counts the values consumed from startIndex, in the order position x, y, z,
				// then orientation x, y, z: flags 9 (bits 1 and 8) takes position x from
				// startIndex and orientation x from startIndex plus 1.
				int left = 0;
				if((h.flags & 1) == 1) tPosition.setX(farray.values[h.startIndex + left++]);
				if((h.flags & 2) == 2) tPosition.setY(farray.values[h.startIndex + left++]);
				if((h.flags & 4) == 4) tPosition.setZ(farray.values[h.startIndex + left++]);

				float x = tOrientation.getX();
				float y = tOrientation.getY();
				float z = tOrientation.getZ();
				float w = tOrientation.getW();

				if((h.flags & 8) == 8) x = farray.values[h.startIndex + left++];
				if((h.flags & 16) == 16) y = farray.values[h.startIndex + left++];
				if((h.flags & 32) == 32) z = farray.values[h.startIndex + left++];

				// w is also recomputed when only position values were read; then x, y and z still
				// equal the base frame's, so w comes out as the base-frame w.
				if(left > 0)
				{
					float w_square = 1 - x * x - y * y - z * z;
					w = w_square <= 0f ? 0f : -InlineMath.sqrt(w_square);
				}

				tOrientation.set(x, y, z, w);

				joint.setPosition(tPosition);
				joint.setQuaternion(tOrientation);
				// Parent indices come from the hierarchy; -1 marks a root, which keeps its values
				// as read.
				joint.parent = h.parent;
			}

			// Joint transforms are read relative to their parent and converted to absolute only after
			// the whole frame has been filled in; a parent comes before its children.
			for(Joint joint : joints) if(joint.parent != -1) joint.copyFrom(joints[joint.parent].clone().multiply(joint));
			skeleton.jointsList.add(joints);
		}
	}

}
