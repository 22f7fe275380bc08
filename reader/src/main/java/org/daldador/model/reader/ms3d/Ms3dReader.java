package org.daldador.model.reader.ms3d;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.daldador.io.ByteInputStream;
import org.daldador.io.Stream;
import org.daldador.math.InlineMath;
import org.daldador.math.Matrix16f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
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
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.MS3DModelReader;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.AnimationUtil;

/**
 * An importer for MilkShape-3D ".ms3d" model files.
 */
public class Ms3dReader implements ModelReader
{
	/** MilkShape-3D's extension */
	public final static String MS3D_EXT = "MS3D";

	private ByteInputStream input = null;

	/**
	 * Constructor
	 */
	public Ms3dReader()
	{
		super();
	}

	/**
	 * Reads the model given in parameter and converts data in a standard format
	 * @throws ModelReaderException if model can't be loaded here problem
	 */
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String modelFolder = settings.modelFolder;
		String modelName = settings.modelName;
		//
		model.name = modelName;
		if(model.medias != null)
			model.medias.texturePaths.add(modelFolder);
		this.input = new ByteInputStream(new Stream(modelFolder, modelName));
		MS3DModelReader modelData;
		try
		{
			input.open();
			modelData = new MS3DModelReader(input);
		}
		finally
		{
			input.close();
			input = null;
		}

		convert(model, modelData);

		settings.postProcess.postProcess(model);
	}

	public void convert(Model model, MS3DModelReader externalModel)
	{
		int jointCount = externalModel.joints.length;
		int vertexCount = externalModel.vertices.length;
		int groupCount = externalModel.groups.length;
		int materialCount = externalModel.materials.length;

		/***************************************************************
		 * SKELETON
		 **************************************************************/
		Skeleton skeleton = null;
		// Length of the longest joint key list; it sizes the "Skeleton" animation and picks the
		// default animation below.
		int maxKeyCount = 0;
		if(jointCount > 0)
		{
			/** Preprocess values */
			// Connect joints together and find a parent index for all joints for
			// fast access
			MS3DModelReader.Ms3dJoint srcJoint;
			// Resolves each joint's parent name to an array index and stores it in the joint's
			// index field. A parent name that matches no other joint leaves index untouched; a
			// null parent name sets it to -1 (root).
			for(MS3DModelReader.Ms3dJoint j : externalModel.joints)
			{
				srcJoint = j;
				if(srcJoint.parentName != null)
				{
					for(int idx = 0; idx < jointCount; idx++)
					{
						MS3DModelReader.Ms3dJoint cmpIt = externalModel.joints[idx];
						// Skips self-comparison so a joint naming itself as parent is not linked
						// to itself.
						if(srcJoint != cmpIt)
						{
							if(srcJoint.parentName.equals(cmpIt.name))
							{
								srcJoint.index = idx;
								break;
							}
						}
					}
				}
				else srcJoint.index = -1;
			}

			// Create bind-pose base-data using the untransformed joint-data
			Joint[] bindPoseData = new Joint[jointCount];
			// For each joint:
			for(int idx = 0; idx < externalModel.joints.length; idx++)
			{
				srcJoint = externalModel.joints[idx];
				Joint joint = new Joint();
				joint.parent = srcJoint.index;

				// Bind pose is built in array order and reads the parent's already-built entry, so
				// parents must come before their children in the joint array.
				Transform transform = new Transform();
				// Combine the parent's bind-pose transform with this joint's transform
				if(joint.parent != -1)
					transform.copyFrom(bindPoseData[joint.parent])
					.multiply(srcJoint.transform);
				else
					transform.copyFrom(srcJoint.transform);
				joint.copyFrom(transform);

				bindPoseData[idx] = joint;
			}

			// Joints may have different key counts; the longest one decides the animation length,
			// e.g. counts 3 and 5 give maxKeyCount 5, and a shorter joint holds its last key.
			for(MS3DModelReader.Ms3dJoint j : externalModel.joints)
				maxKeyCount = InlineMath.max(maxKeyCount, j.keyFrame.size());
			// For each joint but now incorporating frame data, one joint array per frame.
			Joint[][] animatedData = new Joint[maxKeyCount][jointCount];
			// For each joint:
			for(int idx = 0; idx < externalModel.joints.length; idx++)
			{
				srcJoint = externalModel.joints[idx];
				Joint joint = new Joint();
				joint.parent = srcJoint.index;

				// Frame kidx of a child reads frame kidx of its parent, so the parent must precede
				// it in the array.
				List keys = srcJoint.keyFrame;
				int keyCount = keys.size();
				Transform keyData;
				Transform transform;
				// For every frame:
				for(int kidx = 0; kidx < maxKeyCount; kidx++)
				{
					keyData = (Transform)keys.get(Math.min(kidx, keyCount - 1));
					transform = new Transform();
					// Combine the parent's transform at this frame with this joint's
					// transform and the relative frame-transform
					if(joint.parent != -1)
					{
						// World transform per frame = parent's frame transform * joint's local
						// transform * key's relative transform.
						transform.copyFrom(animatedData[kidx][joint.parent])
						.multiply(srcJoint.transform).multiply(keyData);
					}
					else
					{
						transform.copyFrom(srcJoint.transform).multiply(keyData);
					}
					joint.copyFrom(transform);
					animatedData[kidx][idx] = joint.clone();
				}
			}

			// Create final skeleton with all joints in [bindpose + animatedPose]
			skeleton = new Skeleton();
			// Index 0 of jointsList holds the bind pose, matching the "Bind-Pose" animation added
			// first to model.animations.
			skeleton.jointsList = new Vector<Joint[]>(1);
			skeleton.jointsList.add(bindPoseData);
			// create bind-pose animation
			Animation bindPoseAnimation = new Animation();
			bindPoseAnimation.name = "Bind-Pose";
			bindPoseAnimation.start = 0;
			bindPoseAnimation.end = 0;
			bindPoseAnimation.type = Animation.AnimationType.Skeleton;
			model.animations.add(bindPoseAnimation);

			// create animation
			if(maxKeyCount > 0)
			{
				// One joint array per frame, after the bind pose.
				for(int idx = 0; idx < maxKeyCount; idx++)
				{
					skeleton.jointsList.add(animatedData[idx]);
				}
				Animation animation = new Animation();
				animation.name = "Skeleton";
				animation.start = 1;
				// Frame 0 is the bind pose, so 5 frames give end 5; loop is set to the last frame too.
				animation.end = maxKeyCount;
				animation.loop = animation.end;
				animation.fps = (int)externalModel.animation.fps;
				animation.type = Animation.AnimationType.Skeleton;
				model.animations.add(animation);
			}

			// default animation index
			int idxAnimation = (maxKeyCount > 1) ? 1 : 0;
			if(model.animState == null) model.animState = new AnimationState();
			AnimationUtil.selectAnimation(model, idxAnimation);
		}

		/***************************************************************
		 * MESHES
		 **************************************************************/
		// Collect vertices (all vertices are stored in external model).
		Vector3f[] vertices = new Vector3f[vertexCount];
		for(int idx = 0; idx < vertexCount; idx++)
			vertices[idx] = externalModel.vertices[idx].position;

		// For each group
		int idxMesh = 0;
		model.meshes.setSize(groupCount);
		for(MS3DModelReader.Group group : externalModel.groups)
		{
			int triangleCount = group.triangleCount;
			// Create new mesh to represent this group
			Mesh mesh = new Mesh();
			mesh.name = group.name;
			// A material index of 255 means the group has no material, stored as -1.
			if(group.materialIndex == 255)
				mesh.materialId = -1;
			else mesh.materialId = group.materialIndex;

			// Fill geometry information
			Face[] faces = new Face[triangleCount];
			MS3DModelReader.Triangle triangle;
			Face face;
			for(int idx = 0; idx < triangleCount; idx++)
			{
				// Group triangle indices point into the model-wide triangle array.
				triangle = externalModel.triangles[group.triangleIndices[idx]];
				face = new Face();
				face.vertexId[0] = triangle.vertexIndices[0];
				face.vertexId[1] = triangle.vertexIndices[1];
				face.vertexId[2] = triangle.vertexIndices[2];
				faces[idx] = face;
			}

			mesh.faces = faces;
			mesh.vertices = vertices;

			//
			model.meshes.set(idxMesh++, mesh);
		}

		/***************************************************************
		 * SKIN
		 **************************************************************/
		// Generate SkinnedVertex[] vector from vertices
		if(jointCount > 0)
		{
			SkinnedVertex skinVertex;
			SkinnedVertex[] skinVertices = new SkinnedVertex[vertexCount];
			for(int idx = 0; idx < vertexCount; idx++)
			{
				MS3DModelReader.Vertex srcVertex = externalModel.vertices[idx];
				// Count vals:
				int cnt = 0;
				for(int boneId : srcVertex.boneIds)
					if(boneId != -1)
						cnt++;
				// Generate normal skin vertex from external vertex
				skinVertex = new SkinnedVertex();
				skinVertex.weights = new Weight[cnt];
				int jdx = 0;
				for(int idx2 = 0; idx2 < srcVertex.boneIds.length; idx2++)
				{
					int boneId = srcVertex.boneIds[idx2];
					int weight = srcVertex.boneWeights[idx2];
					if(boneId != -1)
					{
						skinVertex.weights[jdx] = new Weight();
						skinVertex.weights[jdx].jointId = boneId;
						// Weights are stored as integer percentages, so 100 becomes 1.0 and 35
						// becomes 0.35.
						skinVertex.weights[jdx].ponderation = (float)weight / 100.0f;
						// The position is kept in the joint's bind-pose space.
						skinVertex.weights[jdx].position = skeleton.jointsList.get(0)[boneId].copyMatrix(new Matrix16f()).inverse().multiply(new Vector3f(), vertices[idx]);
						jdx++;
					}
				}
				// A vertex bound to no joint is not skinned and keeps its position.
				if(cnt > 0) skinVertices[idx] = skinVertex;
			}

			model.skeleton = skeleton;
			model.plugin = new SkeletonPlugin(model);

			// apply same skinned vertices on each mesh of the model
			for(Iterator iterator = model.meshes.iterator(); iterator.hasNext();)
			{
				Mesh mesh = (Mesh)iterator.next();
				mesh.skinnedVertices = skinVertices;
			}
		}

		/***************************************************************
		 * MATERIALS
		 **************************************************************/
		int idxMaterial = 0;
		model.materials.setSize(materialCount);
		Material material;
		for(MS3DModelReader.Ms3dMaterial material2 : externalModel.materials)
		{
			material = new Material();

			// Simply copy all colors and stuff.
			material.name = new String(material2.name); // copy to be safe.
			material.ambient = material2.ambient.toColor3f();
			// Diffuse alpha carries the file's transparency value, while the material's
			// transparency field stores its complement: 0.25 becomes 0.75.
			material.diffuse = material2.diffuse.setA(material2.transparency);
			material.specular = material2.specular.toColor3f();
			material.emission = material2.emissive.toColor3f();
			material.shininess = material2.shininess;
			material.transparency = 1f - material2.transparency;

			if(material2.colorMap != null)
			{
				Map map = new Map();
				map.type = Map.MapType.DIFFUSE;
				map.mapName = material2.colorMap;
				material.maps.put(map);
			}
			if(material2.alphaMap != null)
			{
				Map map = new Map();
				map.type = Map.MapType.OPACITY;
				map.mapName = material2.alphaMap;
				material.maps.put(map);
			}
			model.materials.set(idxMaterial++, material);
		}
	}

	public boolean isSupported(ModelReaderSettings settings)
	{
		// Case-insensitive suffix test, so "model.Ms3d" is accepted.
		return (settings.modelName.toUpperCase().endsWith(MS3D_EXT));
	}
}
