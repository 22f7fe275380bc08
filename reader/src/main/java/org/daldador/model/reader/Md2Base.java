/*
 * Holds the shared reading state and the record readers for MD2 models. Each inner class except
 * Md2Frame reads one record from the shared reader at its current position when constructed, so
 * reads must follow the file layout. Md2TexCoords divides by the skin size stored in header, so
 * the header must be read first. Md2FrameRecord keeps the raw scale, translate and name, while
 * Md2Frame holds a name and an array of Vector3f vertices.
 */
package org.daldador.model.reader;

import java.io.IOException;

import org.daldador.io.ByteInputStream;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.util.GeometryIndexer;

/**
 * Handles Quake II MD2 models
 */
public class Md2Base {

	protected ByteInputStream reader;
	protected Md2Header header;
	protected Md2Skin[] skins;
	protected Md2TexCoords texCoords;
	protected Md2Triangles triangles;
	protected Md2Frame[] frames;


	protected Md2Base() {
	}


	protected static final class Md2Frame {
		public String name;
		public Vector3f[] vertices;

		public Md2Frame() {
		}
	}


	/**
	 * Raw frame header as stored in the file; the constructor leaves vertices null.
	 */
	protected final class Md2FrameRecord {
		/**
		 * The arrays are allocated per instance before the constructor fills them.
		 */
		public float[] scale = new float[3];
		public float[] translate = new float[3];
		public String name;
		public Md2Vertex[] vertices;

		/**
		 * Reads through the outer reader, which must sit at the frame start: three scale floats,
		 * three translate floats, then a 16-byte name.
		 */
		public Md2FrameRecord() throws IOException {
			scale[0] = reader.readFloat();
			scale[1] = reader.readFloat();
			scale[2] = reader.readFloat();
			translate[0] = reader.readFloat();
			translate[1] = reader.readFloat();
			translate[2] = reader.readFloat();
			name = reader.readNullTerminalString(16);
		}
	}


	protected final class Md2Header {
		public int version;
		/**
		 * These are package-private and read by Md2TexCoords to normalise coordinates.
		 */
		int skinWidth;
		int skinHeight;
		public int skinCount;
		public int vertexCount;
		public int texCoordCount;
		public int triangleCount;
		public int frameCount;
		public int skinOffset;
		public int texCoordOffset;
		public int triangleOffset;
		public int frameOffset;

		public Md2Header() throws IOException {
			// Each skipped readInt still advances the stream, which keeps the following fields
			// aligned with the file layout.
			reader.readInt();
			version = reader.readInt();
			skinWidth = reader.readInt();
			skinHeight = reader.readInt();
			reader.readInt();
			skinCount = reader.readInt();
			vertexCount = reader.readInt();
			texCoordCount = reader.readInt();
			triangleCount = reader.readInt();
			reader.readInt();
			frameCount = reader.readInt();
			skinOffset = reader.readInt();
			texCoordOffset = reader.readInt();
			triangleOffset = reader.readInt();
			frameOffset = reader.readInt();
			reader.readInt();
			reader.readInt();
		}
	}


	protected final class Md2Skin {
		public String name;

		public Md2Skin() throws IOException {
			name = reader.readNullTerminalString(64);
		}
	}


	protected final class Md2TexCoords {
		public final Vector2f[] coords;

		public Md2TexCoords(final int count) throws IOException {
			coords = new Vector2f[count];
			// For example, with skin size 256 a pair (128, 64) becomes (0.5, 0.75), since v is
			// flipped by 1 - t/height. A zero skin size gives infinity or NaN rather than an
			// exception.
			for (int i = 0; i < count; i++)
				coords[i] = new Vector2f(
					(float) reader.readShort() / header.skinWidth,
					1.0f - (float) reader.readShort() / header.skinHeight
				);
		}
	}


	protected final class Md2Triangles {
		public final GeometryIndexer.GeometryIndexed.FaceIndexed[] faces;

		public Md2Triangles(final int count) throws IOException {
			faces = new GeometryIndexer.GeometryIndexed.FaceIndexed[count];
			for (int i = 0; i < count; i++) {
				// Reads all three vertex indices before the three texture indices.
				final short v0 = reader.readShort();
				final short v1 = reader.readShort();
				final short v2 = reader.readShort();
				final short t0 = reader.readShort();
				final short t1 = reader.readShort();
				final short t2 = reader.readShort();
				final GeometryIndexer.GeometryIndexed.FaceIndexed face = new GeometryIndexer.GeometryIndexed.FaceIndexed(3);

				// Stores the corners as v0, v2, v1 with their texture indices, reversing the
				// winding. The -1 values fill the two remaining index slots.
				face.vertices[0] = new GeometryIndexer.GeometryIndexed.VertexIndexed(v0, t0, -1, -1);
				face.vertices[1] = new GeometryIndexer.GeometryIndexed.VertexIndexed(v2, t2, -1, -1);
				face.vertices[2] = new GeometryIndexer.GeometryIndexed.VertexIndexed(v1, t1, -1, -1);
				faces[i] = face;
			}
		}
	}


	protected final class Md2Vertex {
		public int[] position = new int[3];

		public Md2Vertex() throws IOException {
			position[0] = reader.readByte();
			position[1] = reader.readByte();
			position[2] = reader.readByte();
			// The fourth byte is read only to advance past it.
			reader.readByte();
		}
	}
}
