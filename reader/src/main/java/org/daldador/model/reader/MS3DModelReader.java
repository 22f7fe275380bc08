/*
 * Parses a Milkshape3D binary model in one pass inside the constructor. It checks the header, then
 * reads vertices, triangles, groups, materials, animation info and joints, and finally two
 * optional trailing blocks: comments and extra vertex weights. Each section is an unsigned 16-bit
 * count followed by records. Each record is decoded by an inner class whose constructor reads
 * directly from the shared stream field, so the order of construction must match the file layout
 * exactly. The stream field is set to null once parsing ends, so the record constructors work only
 * while the outer constructor runs.
 */
package org.daldador.model.reader;

import java.io.IOException;
import java.util.Arrays;

import org.daldador.io.ByteInputStream;
import org.daldador.math.Color4f;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.animation.Transform;
import org.daldador.model.util.FastVector;
import org.daldador.model.util.KeyFramer;

/**
 * Reader for the Milkshape3D (MS3D) file format.
 */
public final class MS3DModelReader
{

    /**
     * Parsed sections in file order; each array's length is the count read for that section.
     */
    public Vertex[]        vertices;
    public Triangle[]      triangles;
    public Group[]         groups;
    public Ms3dMaterial[]      materials;
    public AnimationInfo   animation;
    public Ms3dJoint[]         joints;

    /**
     * Held only during construction and cleared afterwards, so the reader does not keep the input.
     */
    transient ByteInputStream stream;

    public MS3DModelReader(ByteInputStream stream) throws IOException
    {
        this.stream = stream;
        // The header object is not stored; building it consumes the id and version bytes and
        // throws IOException on a mismatch.
        new Ms3dHeader();
        this.vertices = readVertices();
        this.triangles = readTriangles();
        this.groups = readGroups();
        this.materials = readMaterials();
        // Must be read before the joints, because Ms3dJoint multiplies every key time by
        // animation.fps.
        this.animation = new AnimationInfo();
        this.joints = readJoints();

        // Comments must come before vertex weights, since both are optional trailing blocks read
        // in file order, and each one returns without reading when no bytes remain.
        readComments();
        readVertexWeights();

        this.stream = null;
    }

    /**
     * Masking with 0xFFFF makes the count unsigned (0 to 65535); a count of 0 yields an empty
     * array. The triangle, group, material and joint readers follow the same pattern.
     */
    private Vertex[] readVertices() throws IOException
    {
        int count = stream.readShort() & 0xFFFF;
        Vertex[] vertices = new Vertex[count];
        for (int i = 0; i < count; i++)
        {
            vertices[i] = new Vertex();
        }
        return vertices;
    }

    private Triangle[] readTriangles() throws IOException
    {
        int count = stream.readShort() & 0xFFFF;
        Triangle[] triangles = new Triangle[count];
        for (int i = 0; i < count; i++)
        {
            triangles[i] = new Triangle();
        }
        return triangles;
    }

    private Group[] readGroups() throws IOException
    {
        int count = stream.readShort() & 0xFFFF;
        Group[] groups = new Group[count];
        for (int i = 0; i < count; i++)
        {
            groups[i] = new Group();
        }
        return groups;
    }

    private Ms3dMaterial[] readMaterials() throws IOException
    {
        int count = stream.readShort() & 0xFFFF;
        Ms3dMaterial[] materials = new Ms3dMaterial[count];
        for (int i = 0; i < count; i++)
        {
            materials[i] = new Ms3dMaterial();
        }
        return materials;
    }

    private Ms3dJoint[] readJoints() throws IOException
    {
        int count = stream.readShort() & 0xFFFF;
        Ms3dJoint[] joints = new Ms3dJoint[count];
        for (int i = 0; i < count; i++)
        {
            joints[i] = new Ms3dJoint();
        }
        return joints;
    }


    /**
     * Comment text is read and discarded. Only sub-version 1 is parsed; any other value consumes
     * just the 4-byte sub-version. Group, material and joint comments are each an index, a length
     * and the bytes. The model comment is read only when its count is exactly 1.
     */
    private void readComments() throws IOException{
        if (stream.available() <= 0)
            return;

        int subVersion = stream.readInt();
        if (subVersion == 1)
        {
            int groupCommentCount = stream.readInt();
            for (int i = 0; i < groupCommentCount; i++)
                {
                @SuppressWarnings("unused")
                int groupIndex = stream.readInt();
                int commentLength = stream.readInt();
                if (commentLength > 0)
                {
                    // The buffer is capped at the bytes still available. For example, a declared
                    // length of 1000 with 40 bytes left gives a 40-byte buffer.
                    byte[] comment = new byte[Math.min(commentLength, stream.available())];
                    stream.read(comment);
                }
            }


            int materialCommentCount = stream.readInt();
            for (int i = 0; i < materialCommentCount; i++)
            {
                @SuppressWarnings("unused")
                int materialIndex = stream.readInt();
                int commentLength = stream.readInt();
                if (commentLength > 0)
                {
                    byte[] comment = new byte[Math.min(commentLength, stream.available())];
                    stream.read(comment);
                }
            }


            int jointCommentCount = stream.readInt();
            for (int i = 0; i < jointCommentCount; i++)
            {
                @SuppressWarnings("unused")
                int jointIndex = stream.readInt();
                int commentLength = stream.readInt();
                if (commentLength > 0)
                {
                    byte[] comment = new byte[Math.min(commentLength, stream.available())];
                    stream.read(comment);
                }
            }


            int modelCommentCount = stream.readInt();
            if (modelCommentCount == 1)
            {
                int commentLength = stream.readInt();
                if (commentLength > 0)
                {
                    byte[] comment = new byte[Math.min(commentLength, stream.available())];
                    stream.read(comment);
                }
            }
        }
    }

    /**
     * Sub-versions 1 and 2 add three more bone ids and three weight bytes per vertex, on top of
     * the single bone id read by Vertex. Sub-version 2 also carries an extra int per vertex, which
     * is skipped.
     */
    private void readVertexWeights() throws IOException
    {
        if (stream.available() <= 0)
            return;

        int vertexCount= vertices.length;
        int subVersion = stream.readInt();
        if (subVersion == 1 || subVersion == 2)
        {
            for (int i = 0; i < vertexCount; i++)
            {
                Vertex vertex = vertices[i];
                vertex.boneIds[1] = readBoneId();
                vertex.boneIds[2] = readBoneId();
                vertex.boneIds[3] = readBoneId();
                vertex.boneWeights[0] = stream.readByte(); // percentage
                vertex.boneWeights[1] = stream.readByte(); // percentage
                vertex.boneWeights[2] = stream.readByte(); // percentage
                // The fourth weight is whatever remains of 100. For example, 60, 30 and 0 give 10.
                // If the three stored weights are all 0, the fourth would be 100, so the whole
                // weight is moved to the first bone instead.
                vertex.boneWeights[3] = 100 - (vertex.boneWeights[0] + vertex.boneWeights[1] + vertex.boneWeights[2]);
                if (vertex.boneWeights[3] == 100)
                {
                    vertex.boneWeights[0] = 100;
                    vertex.boneWeights[1] = 0;
                    vertex.boneWeights[2] = 0;
                    vertex.boneWeights[3] = 0;
                }
                if (subVersion == 2)
                {
                    @SuppressWarnings("unused")
                    int extra = stream.readInt(); // unknown
                }
            }
        }

        // A second pass turns any bone id still equal to 255 into -1, covering all four slots of
        // every vertex.
        for (int i = 0; i < vertexCount; i++)
        {
            Vertex vertex = vertices[i];
            if (vertex.boneIds != null)
            {
                int[] boneIds = vertex.boneIds;
                for (int j = 0; j < boneIds.length; j++)
                {
                    if (boneIds[j] == 255)
                    {
                        boneIds[j] = -1; // not used
                    }
                }
            }
        }
    }

    /**
     * 255 marks an empty bone slot and is returned as -1.
     */
    final int readBoneId() throws IOException
    {
        int boneId = stream.readByte();
        if (boneId == 255)
        {
            return -1;
        }
        else
        {
            return boneId;
        }
    }

    /**
     * One vertex record: a skipped leading byte, three position floats, one bone id and a skipped
     * trailing byte. The slots start at bone -1 and weight 0, and the first weight is then set to
     * 100, so a vertex is fully bound to boneIds[0] unless readVertexWeights overwrites it.
     */
    public final class Vertex
    {
        public final Vector3f position;
        public final int[] boneIds = new int[4];
        public final int[] boneWeights = new int[4];

        public Vertex() throws IOException
        {
            Arrays.fill(boneIds, -1);
            Arrays.fill(boneWeights, 0);

            stream.readByte();
            position = new Vector3f(stream.readFloat(), stream.readFloat(), stream.readFloat());
            boneIds[0] = readBoneId();
            boneWeights[0] = 100;
            stream.readByte();
        }
    }

    /**
     * One triangle record: a skipped 16-bit field, three unsigned 16-bit vertex indices, three
     * normals as nine floats, texture coordinates, and two skipped trailing bytes.
     */
    public final class Triangle
    {
        public final int vertexIndices[] = new int[3];

        @SuppressWarnings("unused")
        private Vector3f normals[] = new Vector3f[3];
        @SuppressWarnings("unused")
        private Vector2f uvs[] = new Vector2f[3];

        public Triangle() throws IOException
        {
            stream.readShort();
            for (int i = 0; i < vertexIndices.length; i++)
            {
                vertexIndices[i] = stream.readShort() & 0xFFFF;
            }
            for (int i = 0; i < normals.length; i++)
            {
                normals[i] = new Vector3f(stream.readFloat(), stream.readFloat(), stream.readFloat());
            }
            // The file stores the three s values and then the three t values, so both runs are
            // read first and then paired per corner into uvs.
            float[] s = new float[uvs.length];
            float[] t = new float[uvs.length];
            for (int i = 0; i < s.length; i++)
            {
                s[i] = stream.readFloat();
            }
            for (int i = 0; i < t.length; i++)
            {
                t[i] = stream.readFloat();
            }
            for (int i = 0; i < uvs.length; i++)
            {
                uvs[i] = new Vector2f(s[i], t[i]);
            }
            stream.readByte();
            stream.readByte();

        }
    }

    public final class Group
    {
        public final String name;
        public final int triangleCount;
        public final int[] triangleIndices;
        public final int materialIndex;

        /**
         * A skipped byte, a 32-byte name field, an unsigned triangle count with that many unsigned
         * 16-bit triangle indices, then a single material index byte. The name is decoded only
         * after all reads.
         */
        public Group() throws IOException
        {
            byte[] str = new byte[32];

            stream.readByte();
            stream.read(str);
            triangleCount = stream.readShort() & 0xFFFF;
            triangleIndices = new int[triangleCount];
            for (int i = 0; i < triangleIndices.length; i++)
            {
                triangleIndices[i] = stream.readShort() & 0xFFFF;
            }
            materialIndex = stream.readByte();
            name = ByteInputStream.nullTerminalString(str);
        }
    }

    public final class Ms3dMaterial
    {
        public final String name;

        public final Color4f ambient;
        public final Color4f diffuse;
        public final Color4f specular;
        public final Color4f emissive;
        public final float shininess;
        public final float transparency;

        public final String colorMap;
        public final String alphaMap;

        /**
         * Fixed layout: a 32-byte name, four RGBA colors, shininess, transparency, a skipped byte,
         * then 128-byte color and alpha map paths.
         */
        public Ms3dMaterial() throws IOException
        {
            byte[] name = new byte[32];
            byte[] colorMap = new byte[128];
            byte[] alphaMap = new byte[128];

            stream.read(name);

            ambient = new Color4f(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
            diffuse = new Color4f(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
            specular = new Color4f(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
            emissive = new Color4f(stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat());
            shininess = stream.readFloat();
            transparency = stream.readFloat();

            stream.readByte();
            stream.read(colorMap);
            stream.read(alphaMap);

            this.name = ByteInputStream.nullTerminalString(name);
            // A map path whose first byte is zero becomes null rather than an empty string.
            this.colorMap = colorMap[0] == 0 ? null : ByteInputStream.nullTerminalString(colorMap);
            this.alphaMap = alphaMap[0] == 0 ? null : ByteInputStream.nullTerminalString(alphaMap);
        }
    }

    final class Keyframe
    {
        final float time;
        final Vector3f value;

        /**
         * A key is a time float followed by three floats, used as Euler angles for rotation keys
         * or as a position for position keys.
         */
        public Keyframe() throws IOException
        {
            time = stream.readFloat();
            value = new Vector3f(stream.readFloat(), stream.readFloat(), stream.readFloat());
        }
    }

    public final class Ms3dJoint
    {
        public final String name;
        public final String parentName;
        public      final Transform transform;

        private final int rotationKeyCount;
        private final int positionKeyCount;
        public int index;

        public FastVector<Transform> keyFrame;

        /**
         * A skipped byte, 32-byte name and parent name, rest rotation and position, two key
         * counts, then all rotation keys followed by all position keys.
         */
        public Ms3dJoint() throws IOException
        {
            byte[] name = new byte[32];
            byte[] parentName = new byte[32];
            KeyFramer animator = new KeyFramer();
            stream.readByte();
            stream.read(name);
            stream.read(parentName);

            Vector3f rotation = new Vector3f(stream.readFloat(), stream.readFloat(), stream.readFloat());
            Vector3f position = new Vector3f(stream.readFloat(), stream.readFloat(), stream.readFloat());

            rotationKeyCount = stream.readShort();
            positionKeyCount = stream.readShort();
            for (int i = 0; i < rotationKeyCount; i++)
            {
                Keyframe key = new Keyframe();
                Quaternion4f quaternion = new Quaternion4f().fromEulerAngles(
                                        key.value.getX(), key.value.getY(), key.value.getZ());
                // Key time is scaled to frames. For example, 0.5 at 24 fps gives frame 12. Euler
                // angles are converted to a quaternion before storing.
                animator.rotMap.put(key.time * animation.fps, quaternion);
            }
            for (int i = 0; i < positionKeyCount; i++)
            {
                Keyframe key = new Keyframe();
                animator.posMap.put(key.time * animation.fps, key.value);
            }

            transform = new Transform();
            Quaternion4f quaternion = new Quaternion4f().fromEulerAngles(rotation.getX(), rotation.getY(), rotation.getZ());
            // The rest rotation is set only when isUnit() is false, and the position only when it
            // is not the zero vector; otherwise the Transform keeps its own defaults.
            if (!quaternion.isUnit())
            {
                transform.setQuaternion(quaternion);
            }
            if (!position.isZeroVector())
            {
                transform.setPosition(position);
            }

            this.name = ByteInputStream.nullTerminalString(name);
            // A parent name whose first byte is zero becomes null.
            this.parentName = parentName[0] == 0 ? null : ByteInputStream.nullTerminalString(parentName);
            // Builds the frame list from the rotation and position maps filled by the loops above.
            this.keyFrame = animator.buildKeyFrame();
        }
    }

    public final class AnimationInfo
    {
        public float fps;

        /**
         * Reads fps, current time and total frame count in that order; only fps is kept.
         */
        public AnimationInfo() throws IOException
        {
            fps = stream.readFloat();
            @SuppressWarnings("unused")
            float currentTime = stream.readFloat();
            @SuppressWarnings("unused")
            int totalFrames = stream.readInt();
        }
    }

    final class Ms3dHeader
    {
        private byte[] id = new byte[10];
        private int version;

        /**
         * The 10 id bytes must match "MS3D000000" and the version must be 4; otherwise IOException
         * is thrown before any section is read.
         */
        public Ms3dHeader() throws IOException
        {
            stream.read(id);
            version = stream.readInt();
            if (!new String(id).equals("MS3D000000") || version != 4)
                throw new IOException("Wrong MS3D format");
        }
    }

}
