package org.daldador.model.util;

import java.util.ArrayList;
import java.util.List;

import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.VertexData;

/**
 * Collects the faces a reader finds, each corner indexing positions and texture coordinates on its
 * own, and fills them into a Mesh.
 */
public final class GeometryIndexer
{
	private GeometryIndexer() {}

	public static class GeometryIndexed
	{
		/**
		 * Read only by fillGeometry; false keeps every source vertex, so frames built from the
		 * same source keep one vertex order.
		 */
		private final boolean optimize;
		private final List<FaceIndexed> faces = new ArrayList<FaceIndexed>();
		private final List<Integer> materialIds = new ArrayList<Integer>();

		/**
		 * @param optimize when true, fillGeometry drops the vertices no face uses; false keeps the
		 *            source layout, for frames that must share one vertex order.
		 */
		public GeometryIndexed(boolean optimize)
		{
			this.optimize = optimize;
		}

		/**
		 * Every face of the array gets the same material.
		 */
		public GeometryIndexed(boolean optimize, FaceIndexed[] faces, int materialId)
		{
			this(optimize);
			for(FaceIndexed face : faces)
				addFace(face, materialId);
		}

		/**
		 * @param materialId -1 for no material
		 */
		public void addFace(FaceIndexed face, int materialId)
		{
			faces.add(face);
			materialIds.add(materialId);
		}

		/**
		 * Linear search returning the first match, or null when none matches. Faces start at
		 * faceID -1, so asking for -1 returns the first face never given an ID.
		 */
		public FaceIndexed getFaceFromFaceID(int faceID)
		{
			for(FaceIndexed face : faces)
				if(face.faceID == faceID) return face;
			return null;
		}

		/**
		 * The mesh takes the source arrays and the faces of the first material met; the faces of
		 * each other material go into a SUB_MESH child sharing those arrays.
		 */
		public void fillGeometry(Mesh mesh, VertexData source)
		{
			mesh.vertices = source.positions;
			mesh.texCoords = source.texCoords;
			mesh.normals = source.normals;

			// Distinct material ids in order of first appearance. The first one decides which
			// faces the mesh itself gets.
			List<Integer> groups = new ArrayList<Integer>();
			for(Integer materialId : materialIds)
				if(!groups.contains(materialId)) groups.add(materialId);

			for(int g = 0; g < groups.size(); g++)
			{
				int materialId = groups.get(g);
				List<Face> groupFaces = new ArrayList<Face>();
				// materialIds.get(i) unboxes against the int, so values are compared, not Integer
				// identity. Faces keep their add order within a group.
				for(int i = 0; i < faces.size(); i++)
					if(materialIds.get(i) == materialId) groupFaces.add(toFace(faces.get(i), source));

				// Group 0 fills the mesh itself. Every later group becomes a SUB_MESH child
				// holding the same array references, so a later change to those arrays shows in
				// all of them.
				Mesh target = mesh;
				if(g > 0)
				{
					target = new Mesh();
					target.type = Mesh.MeshType.SUB_MESH;
					target.vertices = mesh.vertices;
					target.texCoords = mesh.texCoords;
					target.normals = mesh.normals;
					mesh.childs.add(target);
				}
				target.faces = groupFaces.toArray(new Face[groupFaces.size()]);
				target.materialId = materialId;
			}
			// With no faces added the loop never runs; the mesh then gets an empty face array
			// instead of null, unless it already had faces.
			if(mesh.faces == null) mesh.faces = new Face[0];

			if(optimize) MeshUtil.removeUnusedVertices(mesh);
		}

		/**
		 * A face is textured only when the source has texture coordinates and every corner has a
		 * texCoordID of 0 or more. A single -1 corner drops the texture for the whole face. Only
		 * corners 0 to 2 are read.
		 */
		private static Face toFace(FaceIndexed indexed, VertexData source)
		{
			boolean textured = source.texCoords != null;
			for(VertexIndexed v : indexed.vertices)
				if(v.texCoordID < 0) textured = false;

			Face face = new Face(textured, false);
			for(int k = 0; k < 3; k++)
			{
				face.vertexId[k] = indexed.vertices[k].positionID;
				if(textured) face.texCoordsId[k] = indexed.vertices[k].texCoordID;
			}
			// Normals, when the source has them, are indexed like the positions.
			if(source.normals != null) face.normalId = face.vertexId;
			return face;
		}

		public static class FaceIndexed
		{
			public final VertexIndexed[] vertices;
			/**
			 * Stays -1 until the reader assigns an ID.
			 */
			public int faceID = -1;

			public FaceIndexed(int cornerCount)
			{
				vertices = new VertexIndexed[cornerCount];
			}
		}

		public static class VertexIndexed
		{
			private final int positionID;
			private int texCoordID;

			/**
			 * Each index is -1 when the corner has none. Normals and skin are kept in the Mesh
			 * indexed like the positions, so their own indices are not needed.
			 */
			public VertexIndexed(int positionID, int texCoordID, int normalID, int skinID)
			{
				this.positionID = positionID;
				this.texCoordID = texCoordID;
			}

			public int getPositionID() { return positionID; }
			public int getTexCoordID() { return texCoordID; }
			public void setTexCoordID(int texCoordID) { this.texCoordID = texCoordID; }
		}
	}
}
