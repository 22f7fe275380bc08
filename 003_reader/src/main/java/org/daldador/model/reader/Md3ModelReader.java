package org.daldador.model.reader;

import java.io.IOException;

import org.daldador.io.ByteInputStream;
import org.daldador.math.Matrix16f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;

public class Md3ModelReader {

	protected static final String HEAD = "head";
	protected static final String UPPER = "upper";
	protected static final String LOWER = "lower";
	protected static final String TAG_TORSO = "tag_torso";
	protected static final String TAG_HEAD = "tag_head";
	protected static final String TAG_WEAPON = "tag_weapon";
	protected static final String WEAPON = "weapon";

	protected ByteInputStream reader;
	protected Header header;
	protected Shader[] skins;
	protected Vertices[] vertices;
	protected Vector2f[] texCoords;
	protected Triangles triangles;


	protected Md3ModelReader() {
	}


	/**
	 * Closes the stream and releases all parsed data, so reader must still be open.
	 */
	protected void cleanUp() {
		reader.close();
		reader = null;
		header = null;
		skins = null;
		texCoords = null;
		triangles = null;
		vertices = null;
	}


	protected Vector2f readVector2f() throws IOException {
		// Java evaluates arguments left to right, so the floats are read in x, y order.
		return new Vector2f(reader.readFloat(), reader.readFloat());
	}


	protected Vector3f readVector3f() throws IOException {
		return new Vector3f(reader.readFloat(), reader.readFloat(), reader.readFloat());
	}


	final class Tag {
		/**
		 * Reads and discards one tag (three vectors, a float and a 16-byte name) only to advance
		 * the stream.
		 */
		public Tag() throws IOException {
			readVector3f();
			readVector3f();
			readVector3f();
			reader.readFloat();
			reader.readNullTerminalString(16);
		}
	}


	final class Header {
		public String name;
		public int frameCount;
		public int tagCount;
		public int meshCount;
		public int fileSize;

		/**
		 * The name is a 4-byte identifier. The 68-byte string and the trailing five ints are
		 * skipped to keep the layout aligned.
		 */
		public Header() throws IOException {
			name = reader.readNullTerminalString(4);
			frameCount = reader.readInt();

			reader.readNullTerminalString(68);

			tagCount = reader.readInt();
			meshCount = reader.readInt();
			fileSize = reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
		}
	}


	final class Triangles {
		public final Face[] faces;

		public Triangles(final int count) throws IOException {
			faces = new Face[count];
			for (int index = 0; index < count; index++) {
				faces[index] = new Face(3);
				// Indices 1 and 2 are swapped to reverse the winding.
				faces[index].vertexID[0] = reader.readInt();
				faces[index].vertexID[2] = reader.readInt();
				faces[index].vertexID[1] = reader.readInt();
			}
		}
	}


	final class Vertices {
		public final Vector3f[] positions;
		private int[][] normals;

		public Vertices(final int count) throws IOException {
			positions = new Vector3f[count];
			normals = new int[count][2];
			for (int i = 0; i < count; i++) {
				// Positions are shorts scaled by 1/64, e.g. 128 becomes 2.0. Two normal bytes
				// follow each position and must be consumed.
				positions[i] = new Vector3f(
					(float) reader.readShort() / 64,
					(float) reader.readShort() / 64,
					(float) reader.readShort() / 64
				);

				normals[i][0] = reader.readByte();
				normals[i][1] = reader.readByte();
			}
		}
	}


	final class Surface {
		public String name;
		public int shaderCount;
		public int triangleCount;
		public int vertexCount;
		public int texCoordCount;
		public int skinCount;
		public int triangleOffset;
		public int shaderOffset;
		public int texCoordOffset;

		public Surface() throws IOException {
			// Skips a 4-byte identifier. The int after skinCount is also skipped.
			reader.readNullTerminalString(4);

			name = reader.readNullTerminalString(68);
			shaderCount = reader.readInt();
			triangleCount = reader.readInt();
			vertexCount = reader.readInt();
			texCoordCount = reader.readInt();
			skinCount = reader.readInt();
			reader.readInt();
			triangleOffset = reader.readInt();
			shaderOffset = reader.readInt();
			texCoordOffset = reader.readInt();
		}
	}


	final class Shader {
		public String name;

		public Shader() throws IOException {
			name = reader.readNullTerminalString(68);
		}
	}


	final class Bone {
		public Vector3f position;
		public Quaternion4f rotation;
		public String name;

		public Bone() throws IOException {
			name = reader.readNullTerminalString(64);
			position = readVector3f();
			Matrix16f matrix = Matrix16f.identity();
			// i << 2 gives a stride of four, so the nine floats fill elements 0-2, 4-6 and 8-10
			// and the rest stay identity.
			for (int i = 0; i < 3; i++) {
				matrix.m[(i << 2)] = reader.readFloat();
				matrix.m[(i << 2) + 1] = reader.readFloat();
				matrix.m[(i << 2) + 2] = reader.readFloat();
			}
			this.rotation = new Quaternion4f().fromMatrix(matrix);
		}
	}
}
