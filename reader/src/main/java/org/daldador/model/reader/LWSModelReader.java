/*
 * Parses an animation scene from a stream of token blocks into an AnimationData. It first finds
 * the scene header, then reads the frame settings, the object and null instances, their bones,
 * their parent ids and their motion keys. After reading, it links instances and bones into trees
 * by parent id and collects pairs of flexing bones as muscles. Every motion is then resampled onto
 * one merged, sorted timeline. For each time index it composes global transforms down the instance
 * trees and then the bone trees, and it solves unkeyed muscles by intersecting spheres. The
 * instance and bone counters are reset only in the constructor, so a second read call continues
 * the numbering.
 */
package org.daldador.model.reader;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.daldador.math.Circle;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Sphere;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Transform;
import org.daldador.model.reader.AnimationStream.LWSBlock;
import org.daldador.model.reader.AnimationStream.LWSChunkToken;
import org.daldador.model.reader.lwo.LWOReader;
import org.daldador.model.util.FastVector;

public class LWSModelReader
{
	/**
	 * The reader is used only for debug output; the stream is shared by readScene and readKeys,
	 * which both advance it.
	 */
	public LWSModelReader(LWOReader reader, AnimationStream chunks)
	{
		this.reader = reader;
		this.chunks = chunks;
		
		instanceIndex = -1;// latest instance read
		boneIndex = -1;// latest bone read in the current instance
	}
	
	/**
	 * Skips blocks until a single-line block whose token is LWSC. Multi-line blocks are passed
	 * over, and other single-line tokens are only logged. Without that header the stream is
	 * rejected; after it, readScene parses the rest of the stream into a new AnimationData.
	 */
	public final AnimationData read()
	{
		boolean scene = false;
		LWSBlock scr = null;
		while((scr = chunks.readBlock()) != null)
		{
			if(scr.size() != 1)
				continue;
			switch (scr.getLine(0).type)
			{
				case LWSC:
					scene = true;
					break;
				default:
					reader.debug(scr.getLine(0).type.toString() + " (" + scr.getLine(0).key + ")");
					continue;
			}
			if(scene)
				break;
		}
		if(!scene)
			throw new ModelReaderException("LWS file format not supported.");
		
		final AnimationData data = new AnimationData();
		readScene(data);
		return data;
	}
	
	private void readScene(AnimationData data)
	{
		LWSInstance instance = null;
		LWSBone bone = null;
		LWSChunkToken v = null;
		LWSBlock scr = null;
		// Only single-line blocks are handled here. Envelope blocks are taken from the stream by
		// readKeys right after a motion header, so this loop does not see them.
		while((scr = chunks.readBlock()) != null)
		{
			if(scr.size() != 1)
				continue;
			v = scr.getLine(0);
			switch (v.type)
			{
				case PreviewFirstFrame:
					data.previewFirstFrame = Integer.parseInt(v.value);
					break;
				case PreviewLastFrame:
					data.previewLastFrame = Integer.parseInt(v.value);
					break;
				case FramesPerSecond:
					data.framesPerSecond = Integer.parseInt(v.value);
					break;
				case LoadObjectLayer:
					instanceIndex++;
					
					// The first token of the value is skipped and the second becomes the instance
					// name. A value with fewer than two tokens makes nextToken throw
					// NoSuchElementException.
					final StringTokenizer tok = new StringTokenizer(v.value);
					tok.nextToken();
					instance = new LWSInstance();
					// sourceIndex is the 0-based running count shared by object layers and nulls,
					// and it is the number that parent ids and linkInstances match against.
					instance.sourceIndex = instanceIndex;
					instance.name = tok.nextToken();
					data.entries.add(instance);
					
					// A new instance closes the current bone, so later parent lines apply to the
					// instance; its bones are numbered from 0, as the parent ids number them.
					bone = null;
					boneIndex = -1;
					
					reader.debug("Instance: " + instance.name);
					break;
				case ObjectMotion:
					if(instance == null)
						throw new ModelReaderException("Instance not found.");
					// A second motion block replaces the first; only a debug line marks it.
					if(instance.keyframes != null)
						reader.debug("ERROR: KeyFrame already found for the instance=" + instance.name);
					instance.keyframes = readKeys(scr);
					break;
				case ParentItem:
					if(bone == null)
					{
						if(instance == null)
							throw new ModelReaderException("Instance not found.");
						
						// The hex value carries flags. With bit 28 set, the low 28 bits name the
						// parent instance, so "10000003" gives parentIndex 3; any other value
						// leaves the instance as a root.
						final int parentId = Integer.parseInt(v.value, 16);
						if((parentId & (1 << 28)) != 0)
							instance.parentIndex = parentId & 0xfffffff;
						else
						{
							instance.parentIndex = -1;
							reader.debug("Unknown parent id for the instance: " + instance.name);
						}
					}
					else
					{
						// For a bone, bit 28 is tested first and means it hangs directly from
						// instance (low 28 bits) with no parent bone. Bit 30 packs the parent bone
						// in bits 16 to 27 and the owner instance in the low 16 bits, so
						// "40010002" gives parent bone 1 in instance 2.
						final int parentIndex = Integer.parseInt(v.value, 16);
						if((parentIndex & (1 << 28)) != 0)
						{
							bone.ownerIndex = parentIndex & 0xfffffff;
							bone.parentIndex = -1;
						}
						else if((parentIndex & (1 << 30)) != 0)
						{
							final int boneParent = (parentIndex & 0x0fff0000) >> 16;
							bone.ownerIndex = parentIndex & 0xffff;
							bone.parentIndex = boneParent;
						}
						else
						{
							bone.ownerIndex = -1;
							bone.parentIndex = -1;
							reader.debug("Unknown parent id for the bone: " + bone.name);
						}
					}
					break;
				case AddBone:
					if(instance == null)
						throw new ModelReaderException("Instance not found.");
					
					// The bone index is 0-based within its instance and is what linkBones matches
					// a bit-30 parent id against.
					boneIndex++;
					
					bone = new LWSBone();
					bone.index = boneIndex;
					instance.bones.add(bone);
					break;
				case BoneName:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					bone.name = v.value;
					reader.debug("LWSBone: " + bone.name);
					break;
				case BoneRestPosition:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					parseVector(v.value);
					break;
				case BoneRestDirection:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					parseVector(v.value);
					break;
				case BoneRestLength:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					// This length is later the sphere radius when muscles are solved.
					bone.length = Float.parseFloat(v.value);
					break;
				case BoneWeightMapName:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					bone.weightMapName = v.value;
					break;
				case BoneMotion:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					bone.keyframes = readKeys(scr);
					break;
				case GoalObject:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					if(bone.constraint != null)
						throw new ModelReaderException("Multiple bone constraint not supported.");
					final BoneConstraint c = new BoneConstraint();
					c.scene = data;
					// The goal number counts entries from 1, so "3" points at data.entries.get(2).
					// It is looked up only during propagation, so the goal may appear later in the
					// file.
					c.index = Integer.parseInt(v.value) - 1;
					bone.constraint = c;
					break;
				case BoneMuscleFlex:
					if(bone == null)
						throw new ModelReaderException("Bone not found.");
					bone.muscleFlex = true;
					break;
				case AddNullObject:
					// Nulls share the instance counter, so objects and nulls are numbered together
					// in file order.
					instanceIndex++;
					
					// Unlike LoadObjectLayer, the first token here is the name itself.
					final StringTokenizer nul = new StringTokenizer(v.value);
					instance = new LWSInstance();
					instance.sourceIndex = instanceIndex;
					instance.name = nul.nextToken();
					data.entries.add(instance);
					
					bone = null;
					boneIndex = -1;
					
					reader.debug("Instance: " + instance.name);
					break;
				default:
					break;
			}
		}
		
		// Linking builds the children and root lists that findMuscles and buildFrameTimes walk,
		// and the muscles must exist before buildFrameTimes solves them.
		linkInstances(data);
		findMuscles(data);
		buildFrameTimes(data);
	}
	
	/**
	 * Consumes the blocks after a motion header straight from the stream: NumChannels, then for
	 * each channel a Channel index block and a multi-line envelope block. An envelope holds
	 * Envelope, then an INTEGER line whose key gives the key count, then one line per key: value,
	 * time, one skipped token and six floats into params. Samples go into one of nine lists by
	 * channel index, so an index outside 0..8 throws, and KeyFrameSet.fromSamples combines the
	 * lists.
	 */
	private KeyFrameSet readKeys(LWSBlock scr)
	{
		LWSChunkToken v = scr.getLine(0);
		if(v.type != LWSTokenType.ObjectMotion && v.type != LWSTokenType.BoneMotion)
			throw new ModelReaderException("Wrong key chunk.");
		
		scr = chunks.readBlock();
		
		v = scr.getLine(0);
		if(v.type != LWSTokenType.NumChannels)
			throw new ModelReaderException("Wrong key chunk.");
		final int n = Integer.parseInt(v.value);
		// This only warns: fewer channels leave some lists empty, and an index past 8 still fails
		// at the add.
		if(n != 9)
			reader.debug("WARNING: 9 channels expected.");
		@SuppressWarnings("unchecked")
		final List<ChannelSample>[] channels = new List[9];
		for(int i = 0; i < channels.length; i++)
			channels[i] = new FastVector<ChannelSample>();
		for(int i = 0; i < n; i++)
		{
			scr = chunks.readBlock();
			v = scr.getLine(0);
			if(v.type != LWSTokenType.Channel)
				throw new ModelReaderException("A channel chunk is expected.");
			
			final int channelIndex = Integer.parseInt(v.value);
			
			scr = chunks.readBlock();
			if(scr.size() <= 1)
				throw new ModelReaderException("A multiple block line is expected.");
			int j = 0;
			v = scr.getLine(j++);
			if(v.type != LWSTokenType.Envelope)
				throw new ModelReaderException("Envelope chunk expected");
			v = scr.getLine(j++);
			if(v.type != LWSTokenType.INTEGER)
				throw new ModelReaderException("Integer chunk expected");
			
			// The key count is read from the key field of the line, not from its value.
			final int keyNumber = Integer.parseInt(v.key);
			
			for(int k = 0; k < keyNumber; k++)
			{
				v = scr.getLine(j++);
				final StringTokenizer tok = new StringTokenizer(v.value);
				
				final ChannelSample sample = new ChannelSample();
				sample.value = Float.parseFloat(tok.nextToken());
				sample.time = Float.parseFloat(tok.nextToken());
				tok.nextToken();
				sample.params = new float[6];
				for(int p = 0; p < sample.params.length; p++)
					sample.params[p] = Float.parseFloat(tok.nextToken());
				
				channels[channelIndex].add(sample);
			}
		}
		
		return KeyFrameSet.fromSamples(channels);
	}
	
	/**
	 * Expects three whitespace-separated floats; fewer makes nextToken throw.
	 */
	private static Vector3f parseVector(String string)
	{
		final StringTokenizer tok = new StringTokenizer(string);
		return new Vector3f(Float.parseFloat(tok.nextToken()), Float.parseFloat(tok.nextToken()),
				Float.parseFloat(tok.nextToken()));
	}
	
	/**
	 * Every instance starts as a root. Each one whose parentIndex matches another's sourceIndex
	 * moves into that instance's children and leaves rootEntries. The lookup is a linear scan, so
	 * linking is quadratic in the instance count, and an unmatched parent is logged while the
	 * instance stays a root. Bones are linked per instance afterwards.
	 */
	private void linkInstances(AnimationData scene)
	{
		scene.rootEntries = scene.entries.clone();
		
		for(final Iterator<LWSInstance> l1 = scene.entries.iterator(); l1.hasNext();)
		{
			final LWSInstance li = l1.next();
			
			if(li.parentIndex != -1)
			{
				for(final Iterator<LWSInstance> l2 = scene.entries.iterator();; )
				{
					if(!l2.hasNext())
					{
						reader.debug("ERROR: LWSBone parent not found.");
						break;
					}
					
					final LWSInstance ln = l2.next();
					if(li.parentIndex == ln.sourceIndex)
					{
						assert li != ln;
						ln.children.add(li);
						scene.rootEntries.remove(li);
						break;
					}
				}
			}
		}
		
		for(final LWSInstance i : scene.entries)
			linkBones(i);
	}
	
	/**
	 * Bones are linked the same way, matching parentIndex against bone index within this instance.
	 * Bones with parentIndex -1, hung straight from the instance, stay in rootBones.
	 */
	private void linkBones(LWSInstance instance)
	{
		instance.rootBones = instance.bones.clone();
		
		for(final Iterator<LWSBone> l1 = instance.bones.iterator(); l1.hasNext();)
		{
			final LWSBone li = l1.next();
			
			// Only bones whose owner id equals this instance's sourceIndex are linked; any other
			// bone stays a root in rootBones.
			if(li.ownerIndex != instance.sourceIndex)
			{
				reader.debug("ERROR: LWSBone isntance id (" + li.ownerIndex + ") not match with: " + instance.sourceIndex);
				continue;
			}
			
			if(li.parentIndex != -1)
			{
				for(final Iterator<LWSBone> l2 = instance.bones.iterator();; )
				{
					if(!l2.hasNext())
					{
						reader.debug("ERROR: LWSBone parent not found.");
						break;
					}
					final LWSBone ln = l2.next();
					
					if(li.parentIndex == ln.index)
					{
						assert li != ln;
						ln.children.add(li);
						instance.rootBones.remove(li);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Visits each instance's bones from its root bones down through their children.
	 */
	private void findMuscles(AnimationData data)
	{
		for(final Iterator<LWSInstance> l = data.entries.iterator(); l.hasNext();)
		{
			final LWSInstance instance = l.next();
			for(final Iterator<LWSBone> lb = instance.rootBones.iterator(); lb.hasNext(); )
			{
				final LWSBone bone = lb.next();
				addMuscles(data, instance, bone);
			}
		}
	}
	
	/**
	 * Each parent and child pair where both bones flex becomes a muscle, so a flexing chain A, B,
	 * C gives A-B and B-C. Recursion goes through all children either way, so flexing pairs below
	 * non-flexing bones are still found.
	 */
	private void addMuscles(AnimationData data, LWSInstance instance, LWSBone bone)
	{
		if(bone.muscleFlex)
		{
			for(final Iterator<LWSBone> lc = bone.children.iterator(); lc.hasNext(); )
			{
				final LWSBone child = lc.next();
				
				if(child.muscleFlex)
				{
					final Muscle range = new Muscle();
					range.start = bone;
					range.end = child;
					// A muscle is keyed only when both bones have more than one key; only unkeyed
					// ranges are solved below.
					if(bone.keyframes.frames.length != 1 && child.keyframes.frames.length != 1)
						range.keyed = true;
					else
						range.keyed = false;
					
					instance.muscles.add(range);
				}
				
				addMuscles(data, instance, child);
			}
		}
		else
		{
			for(final Iterator<LWSBone> lc = bone.children.iterator(); lc.hasNext(); )
			{
				final LWSBone child = lc.next();
				addMuscles(data, instance, child);
			}
		}
	}
	
	/**
	 * Merges the key times of all instances and bones into one ascending list; duplicates are
	 * dropped only on exact Float equality. It maps the preview range to key indexes and resamples
	 * every motion onto the list. Per time index it then composes instance transforms, bone
	 * transforms and muscle corrections in that order, because bones start from their instance's
	 * global transform and muscles read the bones' global transforms.
	 */
	private void buildFrameTimes(AnimationData data)
	{
		final float eps = 0.001f;
		
		final List<Float> frames = new FastVector<Float>();
		for(final Iterator<LWSInstance> l1 = data.entries.iterator(); l1.hasNext();)
		{
			final LWSInstance instance = l1.next();
			
			if(instance.keyframes != null)
				for(final KeyFrame sample : instance.keyframes.frames)
					if(!frames.contains(sample.time))
						frames.add(sample.time);
			
			for(final Iterator<LWSBone> lb = instance.bones.iterator(); lb.hasNext(); )
			{
				final LWSBone bone = lb.next();
				if(bone.keyframes != null)
					for(final KeyFrame sample : bone.keyframes.frames)
						if(!frames.contains(sample.time))
							frames.add(sample.time);
			}
		}
		Collections.sort(frames, new Comparator()
		{
			public final int compare(Object a, Object b)
			{
				final Float fa = (Float) a;
				final Float fb = (Float) b;
				
				return Float.compare(fa, fb);
			}
		});
		final List<Float> sorted = frames;
		
		data.firstKeyIndex = 0;
		data.lastKeyIndex = sorted.size() - 1;
		
		// With zero fps the range stays at the whole list, and an empty list gives lastKeyIndex
		// -1.
		if(data.framesPerSecond != 0)
		{
			// Preview frames are turned into seconds: frame 15 at 30 fps gives 0.5.
			final float first_frame = (float) data.previewFirstFrame / data.framesPerSecond;
			final float last_frame = (float) data.previewLastFrame / data.framesPerSecond;
			
			for(int i = 0; i < sorted.size(); i++)
			{
				// Takes the first key that lies no more than eps before the start. With times 0,
				// 0.5, 1.0 and start 0.5, index 1 is picked.
				if(first_frame - sorted.get(i) < eps)
				{
					data.firstKeyIndex = i;
					break;
				}
			}
			// The end is searched only when the start index is above 0. On the same list, an end
			// of 1.0 gives index 2, the last time not past the end by eps or more.
			if(data.firstKeyIndex != 0)
			{
				for(int i = sorted.size() - 1; i >= 0; i--)
				{
					if(sorted.get(i) - last_frame < eps)
					{
						data.lastKeyIndex = i;
						break;
					}
				}
				
			}
		}
		for(final LWSInstance instance : data.entries)
		{
			resampleKeys(instance, sorted);
			for(final LWSBone bone : instance.bones)
			{
				resampleKeys(bone, sorted);
			}
		}
		
		// Instance globals for every time are built before any bone, because a bone constraint
		// copies any entry's global transform at that index.
		for(int t = 0; t < sorted.size(); t++)
		{
			for(final LWSInstance instance : data.rootEntries)
				propagateInstanceTransform(instance, t, null);
		}
		
		for(int t = 0; t < sorted.size(); t++)
		{
			for(final Iterator<LWSInstance> l1 = data.entries.iterator(); l1.hasNext();)
			{
				final LWSInstance instance = l1.next();
				
				for(final Iterator<LWSBone> lb = instance.rootBones.iterator(); lb.hasNext(); )
				{
					final LWSBone bone = lb.next();
					// Root bones start from the instance's global transform at the same index,
					// which may be null.
					propagateBoneTransform(bone, t, instance.globalKeyframes.getFrame(t).transform);
				}
				for(final Iterator<Muscle> lc = instance.muscles.iterator(); lc.hasNext(); )
				{
					final Muscle range = lc.next();
					LWSBone b = null;
					
					final int t_ = t;
					final Muscle muscle = range;
					{
						// Keyed muscles keep their resampled motion; only unkeyed ones are solved
						// here.
						if(!muscle.keyed)
						{
							// The end bone's first child marks the far end of the two-bone chain.
							if(muscle.end.children.size() > 0)
								b = muscle.end.children.get(0);
							else
								throw new RuntimeException("Muscle: bone child missing.");
							
							final Transform t1 = muscle.start.globalKeyframes.getFrame(t_).transform;
							final Transform t2 = muscle.end.globalKeyframes.getFrame(t_).transform;
							final Transform t3 = b.globalKeyframes.getFrame(t_).transform;
							
							final Vector3f p1 = t1.getPosition();
							final Vector3f p2 = t2.getPosition();
							final Vector3f p3 = t3.getPosition();
							
							final float r1 = muscle.start.length;
							final float r2 = muscle.end.length;
							
							Circle c = null;
							{
								// The circle holds the points that lie start length from p1 and
								// end length from p3, where the joint can sit with both bone
								// lengths kept.
								final Sphere s1 = new Sphere(p1, r1);
								final Sphere s2 = new Sphere(p3, r2);
								
								c = s1.intersection(s2);
							}
							Vector3f cp = null;
							{
								// The joint r is the circle's projection of a point found from p1
								// and the direction toward the current joint p2.
								cp = c.createPlane().projection(p1, p2.clone().subtract(p1));
							}
							
							final Vector3f r = c.projection(cp);
							
							// The start bone's Z axis as currently rotated; an1 is the angle about
							// X that turns it onto d1.
							final Vector3f ZUp = t1.getQuaternion().rotate(new Vector3f(), Vector3f.axisZ);
							
							final Vector3f d1 = p1.clone().subtract(r);
							d1.normalize();
							final Vector3f X = new Vector3f().crossProduct(ZUp, d1);
							final float an1 = ZUp.angleOrientedFromUnitVector(d1, X);
							
							final Vector3f ZUp2 = t2.getQuaternion().rotate(new Vector3f(), Vector3f.axisZ);
							
							final Vector3f d2 = r.clone().subtract(p3);
							d2.normalize();
							final Vector3f X2 = ZUp.crossProduct(ZUp2, d2);
							final float an2 = ZUp2.angleOrientedFromUnitVector(d2, X2);
							
							// The correction is multiplied onto the existing orientation and
							// skipped for a zero angle; t1 and t2 are changed in place through
							// their setters.
							if(an1 != 0.0f)
							{
								final Quaternion4f q = new Quaternion4f().fromAxisAngle(X, an1);
								if(t1.hasQuaternion())
									t1.setQuaternion(q.multiply(t1.getQuaternion()));
								else
									t1.setQuaternion(q);
							}
							// The end bone is moved onto the solved joint before its own rotation
							// is corrected.
							t2.setPosition(r);
							if(an2 != 0.0f)
							{
								final Quaternion4f q = new Quaternion4f().fromAxisAngle(X2, an2);
								if(t2.hasQuaternion())
									t2.setQuaternion(q.multiply(t2.getQuaternion()));
								else
									t2.setQuaternion(q);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Composes one time index. Parent times local when the local key has a matrix; a clone of the
	 * local for roots; a clone of the parent when the local has no matrix. A root with no local
	 * matrix gets null, and its children then take their own local. Recurses depth-first with the
	 * result as parent.
	 */
	private void propagateInstanceTransform(LWSInstance instance, int index, Transform parent)
	{
		final KeyFrame k = instance.keyframes.getFrame(index);
		Transform p = null;
		if(k.transform.hasMatrix())
		{
			if(parent != null)
				p = parent.clone().multiply(k.transform);
			else
				p = k.transform.clone();
		}
		else
		{
			if(parent != null)
				p = parent.clone();
		}
		
		final KeyFrame r = new KeyFrame();
		r.time = k.time;
		r.setTransform(p);
		
		// Keys are written by index, so globalKeyframes must already be sized to the merged timeline by
		// resampleKeys.
		instance.globalKeyframes.frames[index] = r;
		
		for(final Iterator<LWSInstance> l1 = instance.children.iterator(); l1.hasNext();)
		{
			final LWSInstance child = l1.next();
			propagateInstanceTransform(child, index, p);
		}
	}
	
	/**
	 * Composes like the instance version, but a goal constraint then overwrites the result with a
	 * copy of the goal instance's global transform at the same index, and the children inherit the
	 * overwritten one.
	 */
	private void propagateBoneTransform(LWSBone bone, int index, Transform parent)
	{
		final KeyFrame k = bone.keyframes.getFrame(index);
		Transform p = null;
		if(k.transform.hasMatrix())
		{
			if(parent != null)
				p = parent.clone().multiply(k.transform);
			else
				p = k.transform.clone();
		}
		else
		{
			if(parent != null)
				p = parent.clone();
		}
		
		final KeyFrame r = new KeyFrame();
		r.time = k.time;
		if(bone.constraint != null)
		{
			final BoneConstraint c = bone.constraint;
			p.copyFrom(c.scene.entries.get(c.index).globalKeyframes.getFrame(index).transform
					.clone());
		}
		r.setTransform(p);
		
		bone.globalKeyframes.frames[index] = r;
		
		for(final Iterator<LWSBone> l1 = bone.children.iterator(); l1.hasNext();)
		{
			final LWSBone child = l1.next();
			propagateBoneTransform(child, index, p);
		}
	}
	
	/**
	 * Gives the item a fresh global set with one slot per merged time, then resamples its local
	 * keys to that count. For each target time, range moves to the last source key whose time is
	 * at most the target, starting from the previous range since the times ascend. Source times 0,
	 * 1, 2 and target 0.5 pick keys 0 and 1 with coef 0.5.
	 */
	private static void resampleKeys(MotionTarget entity, List<Float> keyTimes)
	{
		entity.globalKeyframes = new KeyFrameSet(keyTimes.size());
		
		// An item with no motion block keeps one empty key: it stays at its parent's place.
		if(entity.keyframes == null)
		{
			entity.keyframes = new KeyFrameSet(1);
			entity.keyframes.frames[0] = new KeyFrame();
		}
		final KeyFrameSet ks = entity.keyframes;
		final int n = ks.frames.length;
		// When the counts already match, the source keys are kept unchanged.
		if(n != keyTimes.size())
		{
			final KeyFrame[] res = new KeyFrame[keyTimes.size()];
			
			int range = 0;
			for(int i = 0; i < res.length; i++)
			{
				final KeyFrame key = new KeyFrame();
				key.time = keyTimes.get(i);
				
				for(int k = range; k < n; k++)
				{
					if(ks.getFrame(k).time > key.time)
						break;
					range = k;
				}
				
				// When range is the last key, getFrame(range + 1) is expected to yield the same key,
				// which the identity test below treats as a hold rather than an interpolation.
				final KeyFrame k1 = ks.getFrame(range), k2 = ks.getFrame(range + 1);
				if(k1 == k2)
				{
					key.transform = k1.transform.clone();
				}
				else
				{
					final float coef = (key.time - k1.time) / (k2.time - k1.time);
					if(key.transform == null)
						key.transform = new Transform();
					key.transform.interpolate(k1.transform, k2.transform, coef);
				}
				res[i] = key;
			}
			// The resampled keys replace the source keys in place, so later getFrame(t) calls on
			// source index the merged timeline.
			ks.frames = res;
		}
	}
	
	private final LWOReader reader;
	private final AnimationStream chunks;
	/**
	 * Running 0-based counters; -1 means nothing read yet.
	 */
	private int instanceIndex;
	private int boneIndex;
}
