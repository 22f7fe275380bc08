/*
 * Holds the shared reading state and the binary record readers for MD3 models. Each inner class's
 * constructor reads one record from the shared reader at its current position, so records must be
 * built in file order or after the reader is positioned. Header yields the counts of frames, tags
 * and surfaces. Surface yields per-surface counts and offset values. The fields cache the parsed
 * pieces, and cleanUp closes the reader and drops them all.
 */
package org.daldador.model.reader;

import java.io.IOException;

import org.daldador.io.ByteInputStream;
import org.daldador.math.Matrix16f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Face;

public class MD3Format {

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
	protected FrameVertices[] vertices;
	protected Vector2f[] texCoords;
	protected Triangles triangles;


	protected MD3Format() {
	}


	/**
	 * Requires a non-null reader. Afterwards every field is null, so no further record can be read
	 * until a new reader is set.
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
		// Java evaluates arguments left to right, so the first float read becomes x.
		return new Vector2f(reader.readFloat(), reader.readFloat());
	}


	protected Vector3f readVector3f() throws IOException {
		return new Vector3f(reader.readFloat(), reader.readFloat(), reader.readFloat());
	}


	protected final class Frame {
		/**
		 * Reads and discards one frame (three vectors, a float and a 16-byte name) only to advance
		 * the stream.
		 */
		public Frame() throws IOException {
			readVector3f();
			readVector3f();
			readVector3f();
			reader.readFloat();
			reader.readNullTerminalString(16);
		}
	}


	protected final class Header {
		public String ident;
		public int version;
		public int numFrames;
		public int numTags;
		public int numSurfaces;

		/**
		 * The ident is a 4-byte identifier. The 68-byte string and the trailing five ints are
		 * skipped to keep the layout aligned.
		 */
		public Header() throws IOException {
			ident = reader.readNullTerminalString(4);
			version = reader.readInt();

			reader.readNullTerminalString(68);

			numFrames = reader.readInt();
			numTags = reader.readInt();
			numSurfaces = reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
			reader.readInt();
		}
	}


	protected final class Triangles {
		public final Face[] faces;

		public Triangles(final int count) throws IOException {
			faces = new Face[count];
			for (int index = 0; index < count; index++) {
				faces[index] = new Face();
				faces[index].vertexId[0] = reader.readInt();
				// Stores the second and third indices swapped, so a file triangle (a, b, c)
				// becomes (a, c, b), which reverses the winding.
				faces[index].vertexId[2] = reader.readInt();
				faces[index].vertexId[1] = reader.readInt();
				// Shares the same array object, so the texture indices equal the vertex indices
				// and any change to one shows in the other.
				faces[index].texCoordsId = faces[index].vertexId;
			}
		}
	}


	protected final class FrameVertices {
		public final Vector3f[] positions;
		private int[][] normals;

		public FrameVertices(final int count) throws IOException {
			positions = new Vector3f[count];
			normals = new int[count][2];
			for (int i = 0; i < count; i++) {
				// Each coordinate is a short scaled by 1/64; for example, 128 becomes 2.0.
				positions[i] = new Vector3f(
					(float) reader.readShort() / 64,
					(float) reader.readShort() / 64,
					(float) reader.readShort() / 64
				);

				// Two bytes are kept per vertex in the private normals array.
				normals[i][0] = reader.readByte();
				normals[i][1] = reader.readByte();
			}
		}
	}


	protected final class Surface {
		public String name;
		public int numFrames;
		public int numShaders;
		public int numVerts;
		public int numTriangles;
		public int ofsTriangles;
		public int ofsTexCoords;
		public int ofsVertices;
		public int ofsEnd;

		public Surface() throws IOException {
			// Skips a 4-byte identifier. The int after ofsTriangles (the shaders offset) is also skipped.
			reader.readNullTerminalString(4);

			// The name is a fixed 68-byte field.
			name = reader.readNullTerminalString(68);
			numFrames = reader.readInt();
			numShaders = reader.readInt();
			numVerts = reader.readInt();
			numTriangles = reader.readInt();
			ofsTriangles = reader.readInt();
			reader.readInt();
			ofsTexCoords = reader.readInt();
			ofsVertices = reader.readInt();
			ofsEnd = reader.readInt();
		}
	}


	protected final class Shader {
		public String name;

		public Shader() throws IOException {
			name = reader.readNullTerminalString(68);
		}
	}


	protected final class Tag {
		public Vector3f position;
		public Quaternion4f rotation;
		public String name;

		public Tag() throws IOException {
			// The name field is 64 bytes, not the 68 used by Shader and Surface.
			name = reader.readNullTerminalString(64);
			position = readVector3f();
			Matrix16f matrix = Matrix16f.identity();
			for (int i = 0; i < 3; i++) {
				// With i << 2 the reads fill indices 0-2, 4-6 and 8-10, the upper-left 3x3 of the
				// 16-float array. The remaining entries keep their identity values.
				matrix.m[(i << 2)] = reader.readFloat();
				matrix.m[(i << 2) + 1] = reader.readFloat();
				matrix.m[(i << 2) + 2] = reader.readFloat();
			}
			// The quaternion is derived only from the nine rotation floats; position is kept
			// separately.
			this.rotation = new Quaternion4f().fromMatrix(matrix);
		}
	}


	/**
	 * The animations of an MD3 character, in the line order of its animation.cfg; each name is the
	 * one the cfg line gives after "//".
	 */
	public enum MD3Animation {
		BOTH_DEATH1, BOTH_DEAD1, BOTH_DEATH2, BOTH_DEAD2, BOTH_DEATH3, BOTH_DEAD3,
		TORSO_GESTURE, TORSO_ATTACK, TORSO_ATTACK2, TORSO_DROP, TORSO_RAISE, TORSO_STAND, TORSO_STAND2,
		LEGS_WALKCR, LEGS_WALK, LEGS_RUN, LEGS_BACK, LEGS_SWIM, LEGS_JUMP, LEGS_LAND, LEGS_JUMPB, LEGS_LANDB,
		LEGS_IDLE, LEGS_IDLECR, LEGS_TURN
	}
}
