/*
 * Builds tangent and binormal vectors for a mesh and its direct children, choosing a per-face or
 * per-vertex layout by comparing the normal count with the face and vertex counts. Per-face
 * tangents are computed inline from triangle edges and texture coordinate deltas, and per-vertex
 * ones are delegated to PerVertexTangentSpace. The return value reflects only the parent mesh,
 * since the children's results are ignored, and mesh.resetInfos runs after all tangents are built.
 */
package org.daldador.model.light;

import org.daldador.io.log.ErrorOutput;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.PerVertexTangentSpace;

public final class TangentSpace
{
	private TangentSpace() { }

	public static boolean buildTangentSpace(Model model, Mesh mesh)
	{
		boolean result = buildTangents(model, mesh);
		for(int i = 0; i < mesh.childs.size(); i++)
		{
			buildTangents(model, mesh.childs.get(i));
		}

		mesh.resetInfos();

		return result;
	}

	private final static boolean buildTangents(Model model, Mesh mesh)
	{
		// Tangents need both normals and texture coordinates; without either, nothing is built.
		if(mesh.normals == null) return false;
		if(mesh.texCoords == null) return false;

		int nbNormals = mesh.normals.length;
		int nbVertices = mesh.vertices.length;
		int nbFaces = mesh.faces.length;
		// When the face and vertex counts are equal, the per-face branch wins.
		if(nbNormals == nbFaces)
		{
			mesh.tangents = new Vector3f[mesh.faces.length];
			mesh.binormals = new Vector3f[mesh.faces.length];

			for(int faceId = 0; faceId < mesh.faces.length; faceId++)
			{
				Face face = mesh.faces[faceId];
				// Null faces leave null entries in both arrays.
				if(face != null)
				{
					// Per triangle tangent space
					Vector3f tangent = new Vector3f();
					Vector3f binormal = new Vector3f();
					// Only the first normal index of the face is used as the face normal.
					Vector3f normal = mesh.normals[face.normalId[0]];
					Vector3f v1 = mesh.vertices[face.vertexId[1]].clone().subtract(mesh.vertices[face.vertexId[0]]);
					Vector3f v2 = mesh.vertices[face.vertexId[2]].clone().subtract(mesh.vertices[face.vertexId[0]]);
					Vector2f st1 = mesh.texCoords[face.texCoordsId[1]].clone().subtract(mesh.texCoords[face.texCoordsId[0]]);
					Vector2f st2 = mesh.texCoords[face.texCoordsId[2]].clone().subtract(mesh.texCoords[face.texCoordsId[0]]);
					// coef is the determinant of the UV edge matrix; degenerate UVs give 0, which
					// is replaced by 1 to avoid dividing by zero. Example: st1 = (1, 0) and st2 =
					// (0, 1) give coef = 1, so the tangent is v1 and the binormal is v2.
					float coef = st1.getX() * st2.getY() - st1.getY() * st2.getX();
					if(coef == 0.0f) coef = 1.0f;
					else coef = 1.0f / coef;
					tangent.copyFrom(v1.clone().multiply(st2.getY()).subtract(v2.clone().multiply(st1.getY())).multiply(coef));
					binormal.copyFrom(v2.clone().multiply(st1.getX()).subtract(v1.clone().multiply(st2.getX())).multiply(coef));

					// Removes the tangent's component along the normal before normalizing.
					tangent.subtract(normal.clone().multiply(normal.dotProduct(tangent))).normalize();
					// The sign of (T × B) · N records the UV handedness; the binormal is then
					// rebuilt as N × T and flipped when left-handed, so it stays perpendicular to
					// both vectors.
					boolean hand = (tangent.crossProduct(binormal).dotProduct(normal) >= 0.0f);

					Vector3f binormal_c = normal.crossProduct(tangent);
					if(!hand) binormal_c.multiply(-1.0f);

					mesh.tangents[faceId] = tangent;
					mesh.binormals[faceId] = binormal_c;
				}
			}
			return true;
		}
		else if (nbNormals == nbVertices)
		{
			return PerVertexTangentSpace.computeTangents(mesh);
		}
		else
		{
			// Any other normal count is logged at low level and leaves the mesh without tangents.
			ErrorOutput.printf(ErrorOutput.ErrorLevel.Low, "Invalid number of normals (%d) [nbVertices=%d, nbFaces=%d]", new Object[]{nbNormals, nbVertices, nbFaces});
			// have to be per vertex or per face normals
			return false;
		}
	}
}
