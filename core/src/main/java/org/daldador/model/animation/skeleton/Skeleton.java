/*
 * Skins meshes from keyframed joint poses. jointsList holds one Joint array per frame.
 * computeSkeleton must run first: it blends the current and next frames from the model's
 * AnimationState into the joints buffer. computeModel then turns each joint into a matrix and, in
 * CPU mode, rebuilds every skinned vertex and normal as a weighted sum of joint-transformed
 * weights.
 */
package org.daldador.model.animation.skeleton;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.List;
import java.util.Vector;

import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.AnimationState;

public class Skeleton implements Serializable, Cloneable, Remote
{
	public SkeletonUpdateMode skeletonMode = null;

	public Vector<Bone> boneHierarchy = null;
	/**
	 * Indexed by frame number; all frames are read with the joint count of frame 0.
	 */
	public Vector<Joint[]> jointsList = null;

	/**
	 * Reused working buffers; being transient, they are rebuilt after deserialization.
	 */
	private transient Joint[] joints = null;
	private transient Matrix16f[] matrices = null;


	public Skeleton()
	{
		this.skeletonMode = SkeletonUpdateMode.CPU;
	}

	public Skeleton clone()
	{
		Skeleton s = new Skeleton();
		s.skeletonMode = skeletonMode;
		s.boneHierarchy = (boneHierarchy == null) ? null : (Vector<Bone>)boneHierarchy.clone();
		s.jointsList = (jointsList == null) ? null : (Vector<Joint[]>)jointsList.clone();

		return s;
	}

	public Skeleton copyFrom(Skeleton other)
	{
		skeletonMode = other.skeletonMode;
		boneHierarchy = other.boneHierarchy;
		jointsList = other.jointsList;

		return this;
	}

	public void computeSkeleton(Model model)
	{
		int current = 0;
		int next = 0;
		float t = 0.0f;

		AnimationState animState = model.animState;
		if(animState != null)
		{
			current = animState.getCurrent();
			next = animState.getNext();
			t = animState.t;
		}

		// Requires jointsList to hold at least one frame, since frame 0 sets the buffer size.
		if(joints == null || joints.length != jointsList.get(0).length)
		{
			joints = new Joint[jointsList.get(0).length];
			for(int i=0;i<joints.length;i++) joints[i] = new Joint();
		}

		Joint[] currentJoints = jointsList.get(current);
		// With no AnimationState, both indices stay 0 and frame 0 is copied as is.
		if(current == next)
		{
			for(int i=0;i<joints.length;i++)
				joints[i].copyFrom(currentJoints[i]);

		}
		else
		{
			Joint[] nextJoints = jointsList.get(next);
			for(int i=0;i<joints.length;i++)
				joints[i].interpolate(currentJoints[i], nextJoints[i], t);
		}
	}

	public int computeModel(Model model)
	{
		if (joints == null)
			throw new RuntimeException("Skeleton not initialized, call computeSkeleton first.");

		Skeleton skeleton = this;

		if (skeleton.matrices == null || skeleton.matrices.length < skeleton.joints.length)
		{
			skeleton.matrices = new Matrix16f[skeleton.joints.length];
			for (int i = 0; i < skeleton.joints.length; ++i)
				skeleton.matrices[i] = new Matrix16f();
		}

		for (int i = 0; i < skeleton.joints.length; ++i)
			skeleton.joints[i].copyMatrix(skeleton.matrices[i]);

		// In GPU mode the result is the joint count and the matrices are kept; in CPU mode it is
		// the number of skinned meshes updated, and the matrices are dropped and rebuilt on the
		// next call.
		int result = skeleton.joints.length;
		if (skeletonMode == SkeletonUpdateMode.CPU)
		{
			result = updateMeshes(model, model.meshes);
			skeleton.matrices = null;
		}
		return result;
	}

	/**
	 * Recurses into child meshes, so the count covers the whole subtree, and each level with
	 * updates calls modelUpdated.
	 */
	private int updateMeshes(Model model, List<Mesh> meshes)
	{
		final Vector3f tmp = new Vector3f();
		int count = 0;
		for (Mesh mesh : meshes)
		{
			if (mesh.skinnedVertices != null)
			{
				SkinnedVertex[] skinnedVertices = mesh.skinnedVertices;
				boolean hasNormalPointer = (mesh.normals != null && mesh.normals.length == mesh.skinnedVertices.length);
				for (int i = 0; i < skinnedVertices.length; ++i)
				{
					SkinnedVertex skinnedVertex = skinnedVertices[i];
					if (skinnedVertex == null) continue;

					// Vertices are rebuilt in place from zero; a null skinned entry leaves its
					// vertex untouched.
					Vector3f vertex = mesh.vertices[i].setZero();
					// A vertex that no face of this mesh uses may have no normal.
					Vector3f normal = hasNormalPointer && mesh.normals[i] != null ? mesh.normals[i].setZero() : null;
					for (Weight weight : skinnedVertex.weights)
					{
						Matrix16f mat = matrices[weight.jointId];
						vertex.add(mat.multiply(tmp, weight.position).multiply(weight.ponderation));
						if (normal != null)
						{
							normal.add(mat.transform(tmp, weight.normal).multiply(weight.ponderation));
						}
					}
				}
				mesh.meshUpdated();
				count++;
			}
			// Child meshes are visited even when the parent mesh has no skinned vertices.
			count += updateMeshes(model, mesh.childs);
		}
		if (count > 0)
		{
			model.modelUpdated();
		}
		return count;
	}

	public Joint[] getJoints()
	{
		return joints;
	}

	public enum SkeletonUpdateMode
	{
		CPU,
		GPU,
	}
}
