package org.daldador.model.reader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.VertexData;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.animation.Transform;
import org.daldador.model.animation.skeleton.Joint;
import org.daldador.model.animation.skeleton.Skeleton;
import org.daldador.model.animation.skeleton.SkeletonPlugin;
import org.daldador.model.animation.skeleton.SkinnedVertex;
import org.daldador.model.animation.skeleton.Weight;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.lwo.LWOReader;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.GeometryIndexer;
import org.daldador.model.util.MaterialUtil;
import org.daldador.model.util.FastVector;

public class ChunkBuilder
{
	private Model		model;
	private String		instanceName;

	// Reconstructed model data
	public FastVector<Layer>	layers;
	public List<String>		surfaceNames;

	// Skeleton construction
	private List<BoneInfo>	bones;
	private Skeleton			skeleton;

	// ========================================================================
	// Chunk objects

	static final class PointData
	{
		NamedValue<Vector3f[]>	positions;
		NamedValue<Vector2f[]>	texCoords;
		NamedValue<Color3f[]>	colors3;
		NamedValue<Color4f[]>	colors4;

		List<NamedValue<Float[]>>	weightMaps	= new FastVector<NamedValue<Float[]>>();
	}

	static final class VertexMaps
	{
		MappedValues<Vector2f>	uvs;
		MappedValues<Float>		weights;
	}

	static final class MappedValues<T>
	{
		List<T>[]		valueLists;
		List<Integer>[]	indexLists;
	}

	static final class Polygon
	{
		int[]			vertexIndices;
		int			materialIndex;
	}

	static final class PolygonSet
	{
		GeometryType					type	= null;
		List<Polygon>				polygons	= null;

		List<PolygonTag>			tags		= new FastVector<ChunkBuilder.PolygonTag>();
	}

	static final class PolygonTag
	{
		SurfaceChunkType		type;
		List<IndexPair>	mappings;
	}

	static final class IndexPair
	{
		int	polygonIndex, tagValue;
	}

	static final class SurfaceInfo
	{
		String				surfaceName;
		Material			material;

		List<TextureMapRef>	textureMaps	= new FastVector<ChunkBuilder.TextureMapRef>();
	}

	static final class TextureMapRef
	{
		Map	map;
		int	clipIndex;
	}

	static final class NamedValue<T>
	{
		String	name;
		T			value;
	}

	static final class IndexedValues
	{
		int[]				indices;
		List<FloatValues>	values;
	}

	static final class FloatValues
	{
		float[]	floats;
	}

	static final class ClipEntry
	{
		String	name;
	}

	static final class BoneInfo
	{
		String				name;
		int				index;
		int				parentIndex, childIndex;
		NamedValue<Float[]>	weights;

		LWSBone				track;
	}

	static final class Layer
	{
		int							layerId		= -1;
		int							flags;
		String						name;
		int							parentId	= -1;
		PointData					points		= null;
		VertexMaps					vertexMaps	= null;
		List<PolygonSet>			polygonSets	= new FastVector<ChunkBuilder.PolygonSet>();
		List<SurfaceInfo>		surfaces	= new FastVector<ChunkBuilder.SurfaceInfo>();
		List<ClipEntry>			clips		= new FastVector<ChunkBuilder.ClipEntry>();
	
		List<Layer>					children		= new FastVector<ChunkBuilder.Layer>();
	}

	// ========================================================================

	public ChunkBuilder(String instanceName, Model model)
	{
		this.instanceName	= instanceName;
		this.model			= model;

		layers				= new FastVector<Layer>();
	}

	// ========================================================================

	@SuppressWarnings("unchecked")
	public final void load(LWOReader reader, AnimationData animData)
	{
		// Build the skeleton (if there is one to build)
		skeleton = buildSkeleton(reader, animData);

		// Link child layers to the parent layers
		List<Layer> allLayers = layers;
		// rootLayers starts as a copy of every layer, and each layer that gets linked to a parent
		// is removed from it, leaving only the roots. Working on a copy keeps the removals from
		// disturbing the iteration over allLayers.
		List<Layer> rootLayers = layers.clone();
		for (Iterator<Layer> layerIterator = allLayers.iterator(); layerIterator.hasNext();)
		{
			Layer child;
			if ((child = layerIterator.next()).parentId == -1)
			{
				continue;
			}

			Layer parent = null;
			for (Iterator<Layer> parentIterator = allLayers.iterator(); parentIterator.hasNext();)
			{
				Layer candidate;
				// The identity check stops a layer whose parentId equals its own layerId from
				// becoming its own child.
				if (child != (candidate = parentIterator.next()) && child.parentId == candidate.layerId)
				{
					parent = candidate;
					break;
				}
			}
			if (parent == null)
			{
				reader.debug("ERROR: Layer parent not found (" + child.parentId + ")");
				// A layer whose parent cannot be found is kept as a root.
				child.parentId = -1;
				continue;
			}
			parent.children.add(child);
			rootLayers.remove(child);
		}
		FastVector<Layer> newLayers = new FastVector<Layer>(rootLayers.size());
		// layers must point at the new list before allLayers is cleared, because allLayers is the
		// same list object as the old layers.
		for (Iterator<Layer> iterator = rootLayers.iterator(); iterator.hasNext(); newLayers.add(iterator.next()));
		layers = newLayers;
		allLayers.clear();
		rootLayers.clear();

		// Attach the clip maps to the materials
		for (Iterator<Layer> iterator = layers.iterator(); iterator.hasNext();)
		{
			Layer layer = iterator.next();
			for (Iterator<SurfaceInfo> surfaceIterator = layer.surfaces.iterator(); surfaceIterator.hasNext();)
			{
				SurfaceInfo surface = surfaceIterator.next();
				Material material = surface.material;
				for (Iterator<TextureMapRef> textureIterator = surface.textureMaps.iterator(); textureIterator.hasNext();)
				{
					TextureMapRef ref;
					// A clip index outside the layer's clip list is only logged, and its map is
					// never attached to the material.
					if ((ref = textureIterator.next()).clipIndex >= 0 && ref.clipIndex < layer.clips.size())
					{
						ref.map.mapName = layer.clips.get(ref.clipIndex).name;
						if (ref.map.mapName != null)
						{
							ref.map.mapName = MaterialUtil.mapFilename(ref.map.mapName) + (ref.map.type == Map.MapType.NORMAL ? "#DOT3#" : "");
							material.maps.put(ref.map);
						}
					}
					else
					{
						reader.debug("CLIP not found: " + ref.clipIndex);
					}
				}
				if (surface.surfaceName != null)
				{
					reader.debug("ERROR: Operation not yet supported, material '" + material.name + "' extends from '" + surface.surfaceName);
				}
				// Materials are added before any mesh is built because findMaterialIndex looks
				// surfaces up in model.materials by name.
				model.materials.add(material);
			}
		}

		// - Build model's meshes
		for (Iterator<Layer> iterator = layers.iterator(); iterator.hasNext();)
		{
			Mesh mesh;
			if ((mesh = buildMesh(reader, iterator.next())) != null)
			{
				model.meshes.add(mesh);
			}
		}

		// Correct materials names
		for (Iterator<Material> iterator = model.materials.iterator(); iterator.hasNext();)
		{
			Material material;
			int index;
			// Runs after the meshes are built, so the material lookup compared the full names. The
			// check is > 0, so only a slash after the first character strips a prefix, e.g.
			// "dir/wood" becomes "wood".
			if ((index = (material = iterator.next()).name.lastIndexOf("/")) > 0)
			{
				material.name = material.name.substring(index + 1);
			}
		}
	}

	// ========================================================================

	private Skeleton buildSkeleton(LWOReader reader, AnimationData animData)
	{
		// Search for the LWS animation data for this instance.
		LWSInstance instance = null;
		if (animData != null)
		{
			if ((instance = animData.findEndingWith(instanceName)) == null)
			{
				if (animData.entries.size() > 0)
				{
					reader.debug("ERROR: Instance not found: " + instanceName);
					if ((instance = animData.findEndingWith(".lwo")) != null)
					{
						reader.debug("Warning: Using '" + instance.name + "' instead.");
					}
				}
			}
		}

		// List the indices of all the vertices in the LWO that are used in the bones, creating joints
		HashMap<Integer, Joint> vertexJointMap = new HashMap<Integer, Joint>();
		// buildSkeleton runs before the layers are linked, so this loop still sees every layer,
		// children included.
		for (Iterator<Layer> iterator = layers.iterator(); iterator.hasNext();)
		{
			Layer layer;
			for (Iterator<PolygonSet> polyIterator = (layer = iterator.next()).polygonSets.iterator(); polyIterator.hasNext();)
			{
				PolygonSet polyset;
				if ((polyset = polyIterator.next()).type != GeometryType.BONE)
				{
					continue;
				}

				for (Iterator<Polygon> boneIterator = polyset.polygons.iterator(); boneIterator.hasNext();)
				{
					Polygon poly = boneIterator.next();
					for (int i = 0; i < poly.vertexIndices.length; i++)
					{
						int index = poly.vertexIndices[i];
						if (vertexJointMap.containsKey(index))
						{
							continue;
						}
						// This vertex is part of a bone. Create a joint for it. It is associated with the index of the vertex in the file.
						Transform transform;
						(transform = new Transform()).setPosition(layer.points.positions.value[index]);
						Joint j;
						(j = new Joint()).parent = -1;
						j.copyFrom(transform);
						// Joints are keyed by vertex index, so two bones sharing an endpoint share
						// one joint. The index refers to the positions of the layer that owns the
						// bone.
						vertexJointMap.put(index, j);
					}
				}
			}
		}
		// bones stays null here, which tells buildLayerMesh to skip skinning.
		if (vertexJointMap.size() <= 0)
		{
			// Model contains no bones.
			return null;
		}

		// Build the bind-pose joints from the collected bones
		Joint[] jointData = new Joint[vertexJointMap.size()];
		// Joint order follows HashMap iteration, not vertex order, so joint indices must always
		// come from the joint's position in jointData.
		vertexJointMap.values().toArray(jointData);

		bones = new FastVector<BoneInfo>();
		for (Iterator<Layer> iterator = layers.iterator(); iterator.hasNext();)
		{
			Layer layer;
			for (Iterator<PolygonSet> polyIterator = (layer = iterator.next()).polygonSets.iterator(); polyIterator.hasNext();)
			{
				PolygonSet polyset = polyIterator.next();

				PolygonTag boneTag = null;
				for (Iterator<PolygonTag> tagIterator = polyset.tags.iterator(); tagIterator.hasNext();)
				{
					PolygonTag tag;
					if ((tag = tagIterator.next()).type == SurfaceChunkType.BONE)
					{
						boneTag = tag;
						break;
					}
				}

				PolygonTag weightTag = null;
				for (Iterator<PolygonTag> tagIterator = polyset.tags.iterator(); tagIterator.hasNext();)
				{
					PolygonTag tag;
					if ((tag = tagIterator.next()).type == SurfaceChunkType.BNWT)
					{
						weightTag = tag;
						break;
					}
				}

				PolygonTag upTag = null;
				for (Iterator<PolygonTag> tagIterator = polyset.tags.iterator(); tagIterator.hasNext();)
				{
					PolygonTag tag;
					if ((tag = tagIterator.next()).type == SurfaceChunkType.BNUP)
					{
						upTag = tag;
						break;
					}
				}

				if (polyset.type != GeometryType.BONE)
				{
					continue;
				}

				String boneName, weightName, upText;
				int parentIndex, childIndex;

				for (int i = 0; i < polyset.polygons.size(); i++)
				{
					Polygon p;
					if ((p = (polyset.polygons.get(i))).vertexIndices.length != 2)
					{
						reader.debug("ERROR: Bone segment must be made of at least 2 vertices (" + p.vertexIndices.length + ")");
					}

					boneName = findSurfaceName(boneTag, i);
					weightName = findSurfaceName(weightTag, i);
					upText = findSurfaceName(upTag, i);

					// Get the weight map, if any, and up direction
					NamedValue<Float[]> weights = findWeightMap(layer, weightName);
					Vector3f up = null;
					try
					{
						// upText must hold three whitespace-separated floats. Null, short or
						// unparsable text throws and leaves up null.
						StringTokenizer st = new StringTokenizer(upText);
						up = new Vector3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
					}
					catch (Exception e)
					{
					}

					// Convert the vertex indices to joint indices
					Joint parentJoint = vertexJointMap.get(p.vertexIndices[0]);
					Joint childJoint = vertexJointMap.get(p.vertexIndices[1]);
					parentIndex = Arrays.asList(jointData).indexOf(parentJoint);
					childIndex = Arrays.asList(jointData).indexOf(childJoint);
					// indexOf gives -1 for a joint missing from jointData, and the check below
					// turns that into an exception.
					childJoint.parent = parentIndex;
					if (childJoint.parent == -1)
					{
						throw new ModelReaderException("Unexpected error: Joint not found.");
					}

					// Add a bone
					BoneInfo bone;
					(bone = new BoneInfo()).name = boneName;
					// bone.index counts bones across all layers. It is the fallback position used
					// to find the matching LWS bone when no name matches.
					bone.index = bones.size();
					bone.parentIndex = parentIndex;
					bone.childIndex = childIndex;
					bone.weights = weights;
					if (instance != null)
					{
						// Associate the LWO bone with the LWS bone by name if possible, else by index

						LWSBone lwsBone;
						if ((lwsBone = instance.findBone(bone.name)) == null && bone.index < instance.bones.size())
						{
							lwsBone = instance.bones.get(bone.index);
						}
						if (lwsBone != null)
						{
							// This is a two-way link. applyPose and computeBoneRotations read
							// LWSBone.lwoBone, and skip the LWS bones that are not linked here.
							lwsBone.lwoBone = bone;
							bone.track = lwsBone;

							// If the bone uses a weight map, the LWS bone must use the same one
							if (bone.weights == null)
							{
								// When the LWO bone names no weight map, the map named by the LWS
								// bone's weightMapName is used.
								bone.weights = findWeightMap(layer, lwsBone.weightMapName);
							}
							else if (bone.weights != findWeightMap(layer, lwsBone.weightMapName))
							{
								reader.debug("Warning, LWOBone weights does not match to LWSBone weights.");
							}
						}
						else
						{
							reader.debug("ERROR, bone not found: " + bone.name);
						}
					}
					bones.add(bone);
					reader.debug("LWO2Bone: " + bone.name);
				}
			}
		}

		// Create skeleton: jointData is frame 0, the static bind pose.
		Skeleton skeleton;
		(skeleton = new Skeleton()).jointsList = new Vector<Joint[]>(1);
		skeleton.jointsList.add(jointData);

		if (instance != null)
		{
			assert(animData != null);
			
			// Add the bind-pose animation.
			Animation bindPoseAnimation;
			(bindPoseAnimation = new Animation()).name = "Bind-Pose";
			bindPoseAnimation.type = Animation.AnimationType.Skeleton;
			bindPoseAnimation.start = 0;
			bindPoseAnimation.end = 0;
			// The bind pose is always animation 0 and has zero length.
			model.animations.add(bindPoseAnimation);

			int frameCount = maxKeyCount();
			reader.debug("Max keys=" + frameCount);
			int jointCount;
			if ((jointCount = jointData.length) > 0)
			{
				// The poses at the key times, sampled at each frame once all are built
				List<Joint[]> keyPoses = new FastVector<Joint[]>();
				List<Float> keyTimes = new FastVector<Float>();

				// Apply the poses to the bindpose, generating them as if they were keyframes

				float animBegin = 0.0f;
				float animEnd = 1.0f;

				// Frames 0 to indexFrame-1 read keys offset by firstKeyIndex. For example, lastKeyIndex
				// 12 and firstKeyIndex 2 give 11 frames reading keys 2 to 12.
				int indexFrame = animData.lastKeyIndex - animData.firstKeyIndex + 1;
				for (int frame = 0; frame < indexFrame; frame++)
				{
					// Add an empty joint for every joint of this frame
					Joint[] channelJoints = new Joint[jointCount];
					for (int i = 0; i < channelJoints.length; i++)
					{
						channelJoints[i] = new Joint();
					}

					// Apply each of the animated bones to the current pose
					float keyTime = 0.0f;
					for (Iterator<LWSBone> iterator = instance.rootBones.iterator(); iterator.hasNext();)
					{
						// Each top-level bone overwrites keyTime, so the key time of the last
						// bone in rootBones becomes this frame's key time.
						keyTime = applyPose(channelJoints, iterator.next(), frame, animData.firstKeyIndex);
					}

					// Add the pose as a keyframe
					keyPoses.add(channelJoints);
					keyTimes.add(keyTime);
					// With a single frame, frame 0 is the last one, so animBegin stays 0 and the
					// bind rotations are not computed.
					if (frame == indexFrame - 1)
					{
						animEnd = keyTime;
					}
					else
					{
						// The bind rotations need the frame-0 channel transforms, so they are
						// computed only after that frame has been fully posed.
						if (frame == 0)
						{
							animBegin = keyTime;
							// Fix the bind-pose rotations from the first frame
							computeBoneRotations(instance, jointData, channelJoints, frame);
						}
					}
				}

				// Add the regular animation: the frames after the bind pose, at the scene's frame
				// rate, looping back to its start.
				if (!keyPoses.isEmpty())
				{
					Animation anim;
					(anim = new Animation()).name = "Animation";
					anim.type = Animation.AnimationType.Skeleton;
					anim.fps = animData.framesPerSecond;
					anim.start = skeleton.jointsList.size();
					sampleFrames(skeleton.jointsList, keyPoses, keyTimes, animBegin, animEnd, anim.fps);
					anim.end = skeleton.jointsList.size() - 1;
					anim.loop = anim.start;
					model.animations.add(anim);
				}
			}
		}

		// Enable an animation.
		int numAnims = model.animations.size();
		if (numAnims > 0)
		{
			// The regular animation at index 1 is preferred over the bind pose whenever it exists.
			int enableIndex = numAnims > 1 ? 1 : 0;
			if (model.animState == null)
			{
				model.animState = new AnimationState();
			}
			AnimationUtil.selectAnimation(model, enableIndex);
			// The plugin poses the skeleton and skins the meshes as the animation plays.
			model.plugin = new SkeletonPlugin(model);
		}

		return skeleton;
	}

	/**
	 * Adds one Joint[] per frame at fps, from the begin to the end time; a frame between two key
	 * times blends the poses of those keys.
	 */
	private static void sampleFrames(List<Joint[]> frames, List<Joint[]> poses, List<Float> times, float begin, float end, int fps)
	{
		for (int frame = Math.round(begin * fps), k = 0; frame <= Math.round(end * fps); frame++)
		{
			float time = (float) frame / fps;
			while (k < times.size() - 1 && times.get(k + 1) <= time)
			{
				k++;
			}
			Joint[] a = poses.get(k), b = poses.get(Math.min(k + 1, poses.size() - 1));
			// A time before the first key, or past the last one, holds that key's pose.
			float t = a == b || !(time > times.get(k)) ? 0.0f : Math.min(1.0f, (time - times.get(k)) / (times.get(k + 1) - times.get(k)));
			Joint[] joints = new Joint[a.length];
			for (int i = 0; i < joints.length; i++)
			{
				joints[i] = new Joint().interpolate(a[i], b[i], t);
			}
			frames.add(joints);
		}
	}

	private float applyPose(Joint[] joints, LWSBone lwsBone, int frame, int firstKeyIndex)
	{
		BoneInfo bone = lwsBone.lwoBone;

		// The key index is shifted by firstKeyIndex, matching the frame count computed by the
		// caller.
		KeyFrame key = lwsBone.globalKeyframes.getFrame(frame + firstKeyIndex);
		// A scene bone that no model bone was linked to poses no joint; its children still do.
		if (bone == null)
		{
			for (Iterator<LWSBone> iterator = lwsBone.children.iterator(); iterator.hasNext();)
			{
				applyPose(joints, iterator.next(), frame, firstKeyIndex);
			}
			return key.time;
		}

		// Apply the key transform to the parent joint
		Joint parentJoint = joints[bone.parentIndex];
		// The parent joint's transform for this frame is replaced wholesale by the key transform.
		Transform parentTransform = null;
		(parentTransform = parentJoint).copyFrom(key.transform);

		// Link the child joint to the parent joint
		Joint childJoint = joints[bone.childIndex];
		Transform childTransform = childJoint;
		childJoint.parent = bone.parentIndex;

		// The child's position is derived only if nothing has set it yet in this frame.
		if (!childTransform.hasPosition())
		{
			// The child sits at the bone's length along -Z from the parent. With length 2, no
			// rotation and the parent at the origin, the child ends up at (0,0,-2).
			float length = -lwsBone.length;
			childTransform.setPosition(parentTransform.getPosition());
			if (parentTransform.hasQuaternion())
			{
				Vector3f v = new Vector3f(0.0f, 0.0f, length);
				parentTransform.getQuaternion().rotate(v, v);
				// Move child joint
				childTransform.setPosition(childTransform.getPosition().add(v));
			}
			else
			{
				// Move child joint
				childTransform.setPosition(childTransform.getPosition().addZ(length));
			}
		}

		// Children are posed after their parent, so they can overwrite joints the parent just set.
		for (Iterator<LWSBone> iterator = lwsBone.children.iterator(); iterator.hasNext();)
		{
			// Recursive call
			applyPose(joints, iterator.next(), frame, firstKeyIndex);
		}

		// Only this bone's own key time is returned. The times returned by the recursive calls
		// are dropped.
		return key.time;
	}

	private static void computeBoneRotations(LWSInstance instance, Joint[] joints, Joint[] poseJoints, int frame)
	{
		Vector3f ub;
		Vector3f pa;
		Vector3f pb;
		Vector3f ra;
		Vector3f rb;
		Vector3f crossVector;
		Quaternion4f q;
		Transform bindJointP;
		Transform bindJointC;
		Transform transform;

		ub = new Vector3f(0.0f, 0.0f, 1.0f);
		ra = new Vector3f();
		rb = new Vector3f();
		crossVector = new Vector3f();
		q = new Quaternion4f();
		for (Iterator<LWSBone> iterator = instance.bones.iterator(); iterator.hasNext();)
		{
			BoneInfo b = iterator.next().lwoBone;
			if (b == null)
			{
				continue;
			}
			bindJointP = joints[b.parentIndex];
			bindJointC = joints[b.childIndex];

			transform = poseJoints[b.parentIndex];
			if (transform.hasQuaternion())
			{
				pa = bindJointP.getPosition();
				pb = bindJointC.getPosition();
				// ra is derived from the +Z axis and the frame-0 rotation. rb is the unit
				// direction from the child bind position to the parent bind position.
				transform.getQuaternion().rotate(ra, ub);
				rb.copyFrom(pa).subtract(pb);
				rb.normalize();

				float angle = 0.0f;
				crossVector.crossProduct(ra, rb);

				// Float.equals compares bit patterns with NaNs collapsed, so it detects NaN where
				// angle == Float.NaN never would. A zero or NaN angle, as with coincident joints,
				// keeps the animated rotation unchanged.
				if ((angle = ra.angleOrientedFromUnitVector(rb, crossVector)) == 0.0f || new Float(angle).equals(Float.NaN))
				{
					bindJointP.setQuaternion(transform.getQuaternion());
					continue;
				}
				q.fromAxisAngle(crossVector, angle);
				bindJointP.setQuaternion(q.multiply(transform.getQuaternion()));
			}
			else
			{
				// Without a frame-0 rotation, the bind joint loses any rotation it had.
				bindJointP.setQuaternion(null);
			}
		}
	}

	private int maxKeyCount()
	{
		// Returns 0 when no bone has a track with key values.
		int most = 0;
		for (Iterator<BoneInfo> iterator = bones.iterator(); iterator.hasNext();)
		{
			BoneInfo bone;
			if ((bone = iterator.next()).track != null && (bone).track.keyframes != null)
			{
				int count = (bone).track.keyframes.frames.length;
				if (most < count)
				{
					most = count;
				}
			}
		}
		return most;
	}

	private static NamedValue<Float[]> findWeightMap(Layer layer, String name)
	{
		if (name == null)
		{
			return null;
		}

		// layer.points must be non-null. The first map whose name matches wins.
		for (Iterator<NamedValue<Float[]>> iterator = layer.points.weightMaps.iterator(); iterator.hasNext();)
		{
			NamedValue<Float[]> vmap;
			if ((vmap = iterator.next()).name.equals(name))
			{
				return vmap;
			}
		}
		return null;
	}

	// ========================================================================

	private Mesh buildMesh(LWOReader reader, Layer layer)
	{
		// A mesh is returned only if it, or some descendant, has geometry. buildChildMesh applies
		// the same rule at every level.
		Mesh mesh = buildLayerMesh(reader, layer);
		// Construct the child layers
		for (Iterator<Layer> iterator = layer.children.iterator(); iterator.hasNext();)
		{
			buildChildMesh(reader, iterator.next(), mesh);
		}

		// Only return the mesh if it has children or geometry
		return mesh.faces != null || mesh.childs.size() > 0 ? mesh : null;
	}

	private void buildChildMesh(LWOReader reader, Layer layer, Mesh parent)
	{
		Mesh m2 = buildLayerMesh(reader, layer);
		// Construct the child layers
		for (Iterator<Layer> iterator = layer.children.iterator(); iterator.hasNext();)
		{
			buildChildMesh(reader, iterator.next(), m2);
		}

		// Only add the mesh to the parent if it has geometry or children
		if (m2.faces == null && m2.childs.size() <= 0)
		{
			return;
		}
		parent.childs.add(m2);
	}

	@SuppressWarnings("unchecked")
	private Mesh buildLayerMesh(LWOReader reader, Layer layer)
	{
		Mesh m;
		(m = new Mesh()).name = layer.name;
		if (m.name == null || m.name.length() == 0)
		{
			// The fallback name is random, e.g. "object37.48...", so it differs between loads.
			m.name = "object" + (Math.random() * 100);
		}

		// Bit 0 of the layer flags hides the mesh.
		if ((layer.flags & 1) != 0)
		{
			m.setVisible(false);
		}
		Mesh mesh = m;

		// - Triangulate layers of the file
		for (Iterator<PolygonSet> iterator = layer.polygonSets.iterator(); iterator.hasNext();)
		{
			PolygonSet polygonSet;
			// Only FACE and PTCH sets are triangulated. Other types, bones included, are skipped.
			if ((polygonSet = iterator.next()).type != GeometryType.FACE && polygonSet.type != GeometryType.PTCH)
			{
				reader.debug("Ignoring layer informations: name=" + layer.name + "polyType=" + polygonSet.type);
				continue;
			}

			// Find surface names
			PolygonTag surfaceTag = null;
			for (Iterator<PolygonTag> tagIterator = polygonSet.tags.iterator(); tagIterator.hasNext();)
			{
				PolygonTag tag;
				if ((tag = tagIterator.next()).type == SurfaceChunkType.SURF)
				{
					surfaceTag = tag;
					break;
				}
			}

			// The point check sits inside the loop, so a layer without face sets needs no PNTS
			// data.
			if (layer.points == null || layer.points.positions == null)
			{
				throw new ModelReaderException("PNTS chunk not found.");
			}

			VertexData vertexData;
			(vertexData = new VertexData()).positions = layer.points.positions.value;
			int texCoordType = 0;
			List<Integer>[] uvMap = null;
			if (layer.points.texCoords != null)
			{
				// Use UV coordinates from the point data.
				texCoordType = 1;
				vertexData.texCoords = layer.points.texCoords.value;
			}
			else if (layer.vertexMaps != null && layer.vertexMaps.uvs != null)
			{
				// Use UV coordinates from the vertex maps.
				texCoordType = 2;

				// Count the number of UV coordinates.
				int uvCount = 0;
				// uvCount is an upper bound. Slots past the last distinct UV stay null after
				// deduplication.
				List<Integer>[] indexLists = layer.vertexMaps.uvs.indexLists;
				for (int i = 0; i < indexLists.length; i++)
				{
					List<Integer> list;
					if ((list = indexLists[i]) != null)
					{
						uvCount += list.size();
					}
				}

				// Allocate the UV array.
				vertexData.texCoords = new Vector2f[uvCount];

				// Flatten the per-vertex UV lists into a single array, reusing the
				// index of a UV coordinate already seen earlier in the same vertex list.
				int uvIndex = 0;
				// uvMap[v].get(k) is the flattened texCoords index of the k-th UV entry of vertex
				// v. For the list [(0,0),(1,1),(0,0)], starting at uvIndex 5, that gives [5,6,5].
				uvMap = new List[layer.vertexMaps.uvs.indexLists.length];
				for (int i = 0; i < layer.vertexMaps.uvs.valueLists.length; i++)
				{
					List<Vector2f> uvList = layer.vertexMaps.uvs.valueLists[i];
					List<Integer> indexList = layer.vertexMaps.uvs.indexLists[i];
					if (indexList != null)
					{
						for (int k = 0; k < indexList.size(); k++)
						{
							Vector2f uv = uvList.get(k);
							if (uvMap[i] == null)
							{
								uvMap[i] = new FastVector<Integer>();
							}

							// Try to find this UV coordinate in the list so far (uh oh, O(n^2) !)
							int idx = -1;
							// The search covers only this vertex's own list, so equal UVs on
							// different vertices get separate slots.
							for (int j = 0; j < k; j++)
							{
								if (uv.equals(uvList.get(j)))
								{
									idx = j;
									break;
								}
							}
							if (idx == -1)
							{
								// UV not found - add a new one at the end of all the other ones
								vertexData.texCoords[uvIndex] = uv;
								uvMap[i].add(uvIndex);
								uvIndex++;
							}
							else
							{
								// UV found - replicate it at the end
								int prevUvIndex = uvMap[i].get(idx);
								uvMap[i].add(prevUvIndex);
							}
						}
					}
				}
			}

			// Contruct triangulated mesh
			boolean hasBones = bones != null;
			int vertexCount = vertexData.positions.length;
			boolean[] vused = new boolean[vertexCount];
			GeometryIndexer.GeometryIndexed gi = new GeometryIndexer.GeometryIndexed(true);

			// - Contruct triangulated mesh
			for (int i = 0; i < polygonSet.polygons.size(); i++)
			{
				Polygon src;
				// We need a triangle fan, beginning at the first point.
				(src = polygonSet.polygons.get(i)).materialIndex = findMaterialIndex(surfaceTag, i);

				// Fan triangulation gives n-2 triangles for an n-gon, (v0, vt+1, vt+2). Polygons
				// with fewer than 3 vertices give none.
				for (int t = 0; t < src.vertexIndices.length - 2; t++)
				{
					// Grab the vertices
					int indexA = src.vertexIndices[0];
					int indexB = src.vertexIndices[t + 1];
					int indexC = src.vertexIndices[t + 2];

					GeometryIndexer.GeometryIndexed.FaceIndexed f;
					(f = new GeometryIndexer.GeometryIndexed.FaceIndexed(3)).vertices[0] = new GeometryIndexer.GeometryIndexed.VertexIndexed(indexA, -1, -1, hasBones ? indexA : -1);
					// Vertices are stored as A, C, B, which reverses the winding. The texture IDs
					// below must follow the same swap.
					f.vertices[1] = new GeometryIndexer.GeometryIndexed.VertexIndexed(indexC, -1, -1, hasBones ? indexC : -1);
					f.vertices[2] = new GeometryIndexer.GeometryIndexed.VertexIndexed(indexB, -1, -1, hasBones ? indexB : -1);

					if (texCoordType == 1)
					{
						// Add regular texture coordinates to the vertices.
						f.vertices[0].setTexCoordID(indexA);
						f.vertices[1].setTexCoordID(indexC);
						f.vertices[2].setTexCoordID(indexB);
					}
					else if (texCoordType == 2)
					{
						// Get texture coordinates from the flattened vertex map.
						List<Integer>[] polys = layer.vertexMaps.uvs.indexLists;
						// indexOf(i) locates this polygon, by its index in the polygon set, within
						// the vertex's polygon list. A vertex the map gives no UV in this polygon
						// gets -1, which leaves the face untextured.
						int uv0 = polys[indexA] == null || !polys[indexA].contains(i) ? -1 : uvMap[indexA].get(polys[indexA].indexOf(i));
						int uv1 = polys[indexB] == null || !polys[indexB].contains(i) ? -1 : uvMap[indexB].get(polys[indexB].indexOf(i));
						int uv2 = polys[indexC] == null || !polys[indexC].contains(i) ? -1 : uvMap[indexC].get(polys[indexC].indexOf(i));
						f.vertices[0].setTexCoordID(uv0);
						f.vertices[1].setTexCoordID(uv2);
						f.vertices[2].setTexCoordID(uv1);
					}

					// Mark vertices as used
					vused[indexA] = vused[indexB] = vused[indexC] = true;

					// Add the triangle to the list for the specified surface.
					gi.addFace(f, src.materialIndex);
				}
			}

			// - Construct Skin informations
			if (hasBones)
			{
				// Skinned vertices are indexed like the positions, and hold each weight's place
				// in its joint's bind-pose space.
				mesh.skinnedVertices = new SkinnedVertex[vertexCount];
				Joint[] bindJoints = skeleton.jointsList.get(0);

				for (int v = 0; v < vertexCount; v++)
				{
					// Unreferenced vertices, and vertices with no bone weights, keep a null entry
					// in skinnedVertices.
					if (!vused[v])
					{
						continue;
					}

					// Count the number of bones which affect this vertex
					int boneVertexIndex = 0;
					// This counting pass and the filling pass below must skip exactly the same
					// bones, or the allocated arrays will not match.
					for (Iterator<BoneInfo> iterator3 = bones.iterator(); iterator3.hasNext();)
					{
						BoneInfo bone;
						if ((bone = iterator3.next()).weights != null)
						{
							Float weight = bone.weights.value[v];
							if (weight != null)
							{
								boneVertexIndex++;
							}
						}
					}
					if (boneVertexIndex == 0)
					{
						continue;
					}

					// Allocate the joints for this vertex
					SkinnedVertex m_actualVertex;
					(m_actualVertex = new SkinnedVertex()).weights = new Weight[boneVertexIndex];

					// Fill in the blanks
					boneVertexIndex = 0;
					for (Iterator<BoneInfo> iterator3 = bones.iterator(); iterator3.hasNext();)
					{
						BoneInfo bone;
						Float weight;
						if ((bone = iterator3.next()).weights == null || (weight = bone.weights.value[v]) == null)
						{
							continue;
						}
						// The weight is bound to the bone's start joint.
						Weight w;
						(w = m_actualVertex.weights[boneVertexIndex] = new Weight()).jointId = bone.parentIndex;
						w.ponderation = weight;
						w.position = bindJoints[bone.parentIndex].getMatrix().clone().inverse().multiply(new Vector3f(), vertexData.positions[v]);
						boneVertexIndex++;
					}

					// Add it to the lump
					mesh.skinnedVertices[v] = m_actualVertex;
				}

				// model.skeleton is set only when bones exist.
				model.skeleton = skeleton;
			}

			// - Fill meshes with datas
			gi.fillGeometry(mesh, vertexData);
		}
		return mesh;
	}

	// ========================================================================

	private String findSurfaceName(PolygonTag surfaceTag, int i)
	{
		// The fast path assumes the mapping of polygon i is stored at position i. Otherwise the
		// mappings are scanned, and an unmapped polygon yields null. tagValue indexes
		// surfaceNames.
		PolygonTag tag = surfaceTag;
		Iterator<IndexPair> iterator = null;
		IndexPair pair;
		int j = -1;
		if (surfaceTag == null)
		{
			j = -1;
		}
		// Optimized case: the mapping of polygon i is stored at index i
		else if (tag.mappings.size() > i && (pair = tag.mappings.get(i)).polygonIndex == i)
		{
			j = (pair).tagValue;
		}
		else
		{
			// - Recover surface index
			for (iterator = tag.mappings.iterator(); iterator.hasNext();)
			{
				if ((pair = iterator.next()).polygonIndex == i)
				{
					j = pair.tagValue;
					break;
				}
			}
		}
		if (j == -1)
		{
			return null;
		}
		// - Recover surface name
		return surfaceNames.get(j);
	}

	private int findMaterialIndex(PolygonTag surfaceTag, int i)
	{
		String surfName;
		// Returns -1 when the polygon has no surface or no material has that name. The first name
		// match wins.
		if ((surfName = findSurfaceName(surfaceTag, i)) == null)
		{
			return -1;
		}
		// - find the relative material
		for (int j = 0; j < model.materials.size(); j++)
		{
			if (model.materials.get(j).name.equals(surfName))
			{
				return j;
			}
		}
		return -1;
	}
}
