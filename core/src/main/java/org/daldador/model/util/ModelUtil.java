package org.daldador.model.util;

import java.util.List;

import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.terrain.Heightmap;
import org.daldador.visibility.BoundingBox;

public class ModelUtil {
	/**
	 * Move all meshes from all non animated models into their parents.<br>
	 * Animated models are kept as links.<br>
	 * @return true if the model was changed, false if not
	 */
	public static boolean reorganizeModels(Model model) throws UnsupportedOperationException {
		int changedCount = 0;
		if(model.links.size() > 0) {
			List<Model> pendingLinks = model.links;
			// The old list becomes the work queue and the root gets a fresh list, so links that
			// are kept are never visited a second time.
			model.links = new FastVector<Model>(pendingLinks.size());
			Model newOwner = model;

			int removedModels = 0;
			while(pendingLinks.size() > 0) {
				Model current = pendingLinks.get(0);
				pendingLinks.remove(0);

				// A link is kept whole when it has MD3 animation data or any frames; only then do
				// its children stay under it instead of being pulled up.
				if(AnimationUtil.hasMD3AnimDatas(current) || (current.frames != null && current.frames.size() > 0)) {
					newOwner.links.add(current);
				} else {
					for(Mesh mesh : current.meshes) {
						newOwner.meshes.add(mesh);
					}
					for(Model link : current.links) {
						pendingLinks.add(link);
					}
					removedModels++;
				}
			}
			changedCount += removedModels;

			// Throws UnsupportedOperationException if links is not a FastVector at runtime, as the
			// method declares.
			model.links.trimToSize();
		}
		if(changedCount > 0) return true;
		else return false;
	}

	public static void createTerrain(Model model, Heightmap terrain) {
		int offsetX, offsetY;
		int w, h;

		model.name = "Terrain";

		FastVector<Mesh> meshes = model.meshes;
		BoundingBox bb = terrain.getGridBounds();
		offsetX = (int)bb.getMin().getX();
		offsetY = (int)bb.getMin().getZ();
		// The grid spans offsetX to max - 1 inclusive, so w counts cells, not vertices. Example:
		// min 0, max 10 gives w = 9, 10 vertices per row and 9 cells.
		w = (int)bb.getMax().getX() - offsetX - 1;
		h = (int)bb.getMax().getZ() - offsetY - 1;

		int vertexCount = (w + 1) * (h + 1);
		// Each grid cell is split into two triangles, so a 9x9 cell grid gives 162 faces.
		int faceCount = 2 * (w) * (h);

		Mesh mesh = new Mesh();
		mesh.name = "Terrain";
		mesh.vertices = new Vector3f[vertexCount];
		mesh.texCoords = new Vector2f[vertexCount];
		mesh.faces = new Face[faceCount]; // Number of faces of the terrain
		mesh.materialId = -1;

		finish : {
			int currentVertex = 0, currentFace = 0;

			// Afficher les polygones
			int i, j;
			// Vertexs
			for(j = offsetY; j <= offsetY + h; j++) // BEWARE, WE DON'T TAKE THE LAST LINE OF THE GRID
				for(i = offsetX; i <= offsetX + w; i++) {
					mesh.vertices[currentVertex] = new Vector3f(
							i * terrain.SCALE,
							terrain.getGridHeight(i, j),
							j * terrain.SCALE
					);
					mesh.texCoords[currentVertex] = new Vector2f(
							(i - offsetX) / (float)w,
							1 - (j - offsetY) / (float)h
					);
					currentVertex++;
				}

			// Tracer du terrain (création des faces)
			int cornerVertex = 0;
			// cornerVertex is the vertex index of the cell's top-left corner. It goes up once per cell and
			// once more at the end of each row, which skips the last vertex of that row.
			for(j = offsetY; j < offsetY + h; j++) {
				for(i = offsetX; i < offsetX + w; i++) {
					mesh.faces[currentFace] = new Face(false, false);
					mesh.faces[currentFace].vertexId[0] = cornerVertex;
					mesh.faces[currentFace].vertexId[2] = cornerVertex + 1;
					mesh.faces[currentFace].vertexId[1] = cornerVertex + (w + 1);
					// The texture coordinate indices share the vertex index array, which is
					// possible because vertices and texCoords are laid out the same way.
					mesh.faces[currentFace].texCoordsId = mesh.faces[currentFace].vertexId;
					currentFace++;

					mesh.faces[currentFace] = new Face(false, false);
					mesh.faces[currentFace].vertexId[2] = cornerVertex + 1;
					mesh.faces[currentFace].vertexId[1] = cornerVertex + 1 + (w + 1);
					mesh.faces[currentFace].vertexId[0] = cornerVertex + (w + 1);
					mesh.faces[currentFace].texCoordsId = mesh.faces[currentFace].vertexId;
					currentFace++;
					cornerVertex++;
				}
				cornerVertex++;
			}
		}
		meshes.add(mesh);
	}

	public static int removeInvisibleModelsAndMeshes(final Model model) {
		int removed = 0;

		{ // Remove invisible submodels
			Model m;
			// Iterates backwards so a removal does not shift the indices that are still to be
			// visited.
			for(int i = model.links.size() - 1; i >= 0; i--) {
				m = model.links.get(i);

				if(!m.isVisible()) {
					model.links.remove(m);
					removed++;
				} else {
					removed += removeInvisibleModelsAndMeshes(m);
				}
			}
		}

		{ // Remove invisible meshes
			Mesh mesh;
			for(int i = model.meshes.size() - 1; i >= 0; i--) {
				mesh = model.meshes.get(i);
				if(!mesh.isVisible()) {
					model.meshes.remove(mesh);
					removed++;
				} else {
					removed += removeInvisibleChildMeshes(mesh);
				}
			}
		}

		return removed;
	}

	private static int removeInvisibleChildMeshes(final Mesh mesh) {
		int removed = 0;

		Mesh child;
		for(int i = mesh.childs.size() - 1; i >= 0; i--) {
			child = mesh.childs.get(i);
			if(!child.isVisible()) {
				mesh.childs.remove(child);
				removed++;
			} else {
				removed += removeInvisibleChildMeshes(child);
			}
		}

		return removed;
	}
}
