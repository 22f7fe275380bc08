package org.daldador.model.reader;

import java.io.IOException;
import java.util.List;

import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.math.Vector2f;
import org.daldador.math.Vector3f;
import org.daldador.model.Model;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ChunkInputStream.ChunkHeader;
import org.daldador.model.reader.lwo.LWOReader;
import org.daldador.model.util.FastVector;

public final class LwoFormReader {

	private final LWOReader lwoReader;
	private final String modelName;

	public LwoFormReader(LWOReader lwoReader, String modelName) {
		this.lwoReader = lwoReader;
		this.modelName = modelName;
	}

	public final ModelForm readForm(Model model, ChunkHeader header) throws IOException {
		ModelForm form = new ModelForm(modelName, model);
		// Chunks that need a layer attach to the most recent LAYR; if none came first,
		// getOrCreateLayer adds an unnamed one, so chunk order decides which layer gets the data.
		ModelForm.Layer layer = null; // Current active layer

		// Read all child chunks
		while (header.offset < header.end) {
			ChunkHeader chunkHeader = lwoReader.is.readChunk();
			ChunkType chunkType;
			try {
				chunkType = ChunkType.valueOf(chunkHeader.id);
			} catch (RuntimeException ex) {
				chunkType = ChunkType.UNKNOWN;
			}

			lwoReader.debug("[FormChunk] " + chunkHeader.id + " [" + chunkHeader.end + "]");
			// Each child is checked against the enclosing FORM bounds before its body is read.
			lwoReader.checkChunkSize(header, chunkHeader, 1);
			
			switch (chunkType) {
			// Layer
			case LAYR:
				layer = new ModelForm.Layer();
				layer.number = lwoReader.is.readUShort(chunkHeader);
				layer.flags = lwoReader.is.readUShort(chunkHeader);
				// The pivot is read only to advance the stream; the vector is discarded.
				new Vector3f(lwoReader.is.readFloat(chunkHeader), lwoReader.is.readFloat(chunkHeader), lwoReader.is.readFloat(chunkHeader));
				layer.name = lwoReader.is.readString(chunkHeader);

				// The parent index is optional
				if (chunkHeader.offset <= chunkHeader.end - 2) {
					layer.parent = lwoReader.is.readUShort(chunkHeader);
				} else {
					layer.parent = -1;
				}

				lwoReader.debug("New Layer: " + layer.name);

				form.layers.add(layer);
				break;

			// Point Data
			case PNTS:
				layer = getOrCreateLayer(form, layer);
				// Only the first PNTS of a layer is kept, because vertex maps index into that
				// single point array; later ones are skipped.
				if (layer.points == null) {
					layer.points = readPoints(chunkHeader);
				} else {
					lwoReader.debug("ERROR: More than one PNTS chunk found.");
					lwoReader.skipDebug(chunkHeader, 3);
				}
				break;

			// Polygon Definitions
			case POLS:
				layer = getOrCreateLayer(form, layer);
				layer.polygonGroups.add(readPolygons(chunkHeader));
				break;

			// Vertex Map
			case VMAP:
				// Vertex maps size their arrays from the point count, so they are skipped until
				// this layer has points.
				if (layer == null || layer.points == null || layer.points.positions == null) {
					lwoReader.debug("ERROR: PNTS chunk not yet found.");
					lwoReader.skipDebug(chunkHeader, 3);
				} else {
					readVertexMap(chunkHeader, layer.points);
				}
				break;

			// Discontinuous Data
			case VMAD:
				if (layer == null || layer.points == null || layer.points.positions == null) {
					lwoReader.debug("ERROR: PNTS chunk not yet found.");
					lwoReader.skipDebug(chunkHeader, 3);
				} else {
					if (layer.discPoints == null) {
						layer.discPoints = new ModelForm.DiscVertexSet();
					}
					readDiscVertexMap(chunkHeader, layer.points, layer.discPoints);
				}
				break;

			// Polygon Tags
			case PTAG:
				// Polygon tags apply to the last POLS group read in this layer, which must
				// therefore come before the PTAG.
				if (layer == null || layer.polygonGroups.size() == 0) {
					lwoReader.debug("ERROR: POLS chunk not yet found.");
					lwoReader.skipDebug(chunkHeader, 3);
				} else {
					// Tags attach to the newest polygon group, so a PTAG following a second POLS
					// never reaches the first.
					layer.polygonGroups.get(layer.polygonGroups.size() - 1).sets.add(readPolygonTags(chunkHeader));
				}
				break;

			// Tags
			case TAGS:
				// Only the first TAGS chunk is stored; PTAG values refer to positions in this one
				// list.
				if (form.tags == null) {
					form.tags = readTags(chunkHeader);
				} else {
					lwoReader.debug("ERROR: More than one TAGS chunk found.");
					lwoReader.skipDebug(chunkHeader, 4);
				}
				break;

			// Envelope
			case ENVL:
				layer = getOrCreateLayer(form, layer);

				// The envelope is parsed to keep the stream in step, but its result is not stored.
				readEnvelope(chunkHeader);
				break;

			// Clip
			case CLIP:
				layer = getOrCreateLayer(form, layer);
				layer.clips.add(readClip(chunkHeader));
				break;

			// Surfaces
			case SURF:
				layer = getOrCreateLayer(form, layer);
				layer.surfaces.add(readSurface(chunkHeader));
				break;

			case BBOX:
				lwoReader.skipDebug(chunkHeader, 1);
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(chunkHeader, 1);
			}

			// After each child, the enclosing offset is brought in line with what the child
			// consumed.
			lwoReader.byteReadDebug(header, chunkHeader, 2);
		}

		return form;
	}

	/**
	 * Returns the given layer, or adds a new empty layer to the form when none is active yet.
	 */
	private ModelForm.Layer getOrCreateLayer(ModelForm form, ModelForm.Layer layer) {
		if (layer == null) {
			layer = new ModelForm.Layer();
			form.layers.add(layer);

			lwoReader.debug("Creating an arbritrary layer.");
		}
		return layer;
	}

	private ModelForm.PointSet readPoints(ChunkHeader header) throws IOException {
		// Each point is three 4-byte floats, so a chunk of 120 bytes yields 10 points; trailing
		// bytes that do not make a whole point are left unread here.
		final int nbPoints = header.end / 4 / 3;
		ModelForm.PointSet points = new ModelForm.PointSet();

		// Positions
		points.positions = new ModelForm.Channel<Vector3f[]>();
		points.positions.name = null;
		points.positions.values = new Vector3f[nbPoints];
		for (int i = 0; i < nbPoints; ++i) {
			final float x = lwoReader.is.readFloat(header);
			final float y = lwoReader.is.readFloat(header);
			final float z = lwoReader.is.readFloat(header);
			// Z is negated on read, turning the stored handedness into the one the model uses; any
			// code writing points back must negate it again.
			points.positions.values[i] = new Vector3f(x, y, -z);
		}

		return points;
	}

	/**
	 * Reads one VMAP into the point set; entries are per point and sparse, so points with no entry
	 * stay null in the array.
	 */
	private void readVertexMap(ChunkHeader header, ModelForm.PointSet points) throws IOException {
		VertexMapType curType;
		{
			String strType = lwoReader.is.readId(header, 4).trim();
			try {
				curType = VertexMapType.valueOf(strType);
			} catch (RuntimeException ex) {
				curType = VertexMapType.UNKNOWN;
			}
		}

		// A dimension that does not match the map type is only logged; values are still read with
		// the count the type implies.
		final int dimension = lwoReader.is.readUShort(header);
		final String name = lwoReader.is.readString(header);

		switch (curType) {
		// Weight Map --- Array of one float for each point
		case WGHT:
			if (dimension != 1) {
				lwoReader.debug("ERROR: WGHT must have a length of 1.");
			}

			ModelForm.Channel<Float[]> weight = new ModelForm.Channel<Float[]>();
			weight.name = name;
			// The array matches the point count; an index at or past it throws
			// ArrayIndexOutOfBoundsException.
			weight.values = new Float[points.positions.values.length];

			while (header.offset < header.end) {
				final int pointIndex = lwoReader.is.readIndex(header);
				final float f = lwoReader.is.readFloat(header);

				weight.values[pointIndex] = f;
			}

			points.weightMaps.add(weight);
			break;

		// Texture Mapping --- Array of float, float (u, v)
		case TXUV:
			if (dimension != 2) {
				lwoReader.debug("ERROR: UV must have a length of 2.");
			}

			// A second UV map replaces the first after the warning; only the last one survives.
			if (points.uv != null) {
				lwoReader.debug("ERROR: Unsupported multiple UV map.");
			}

			// Same for RGB and RGBA below: the newest map of each kind wins.
			points.uv = new ModelForm.Channel<Vector2f[]>();
			points.uv.name = name;
			points.uv.values = new Vector2f[points.positions.values.length];

			while (header.offset < header.end) {
				final int pointIndex = lwoReader.is.readIndex(header);
				final float u = lwoReader.is.readFloat(header);
				final float v = lwoReader.is.readFloat(header);

				points.uv.values[pointIndex] = new Vector2f(u, v);
			}
			break;

		// RGB Color --- Array of 3 float (r, g, b)
		case RGB:
			if (dimension != 3) {
				lwoReader.debug("ERROR: RGB must have a length of 3.");
			}

			if (points.rgb != null) {
				lwoReader.debug("ERROR: Unsupported multiple RGB map.");
			}

			points.rgb = new ModelForm.Channel<Color3f[]>();
			points.rgb.name = name;
			points.rgb.values = new Color3f[points.positions.values.length];

			while (header.offset < header.end) {
				final int pointIndex = lwoReader.is.readIndex(header);
				final float r = lwoReader.is.readFloat(header);
				final float g = lwoReader.is.readFloat(header);
				final float b = lwoReader.is.readFloat(header);

				points.rgb.values[pointIndex] = new Color3f(r, g, b);
			}
			break;

		// RGBA Color --- Array of 4 float (r, g, b, a)
		case RGBA:
			if (dimension != 4) {
				lwoReader.debug("ERROR: RGBA must have a length of 4.");
			}

			if (points.rgba != null) {
				lwoReader.debug("ERROR: Unsupported multiple RGBA map.");
			}

			points.rgba = new ModelForm.Channel<Color4f[]>();
			points.rgba.name = name;
			points.rgba.values = new Color4f[points.positions.values.length];

			while (header.offset < header.end) {
				final int pointIndex = lwoReader.is.readIndex(header);
				final float r = lwoReader.is.readFloat(header);
				final float g = lwoReader.is.readFloat(header);
				final float b = lwoReader.is.readFloat(header);
				final float a = lwoReader.is.readFloat(header);

				points.rgba.values[pointIndex] = new Color4f(r, g, b, a);
			}
			break;

		default:
			lwoReader.debug("Ignoring VMAP chunk type: " + curType);
			lwoReader.skipDebug(header, 60);
		}
	}

	/**
	 * Reads one VMAD: values tied to a point within a given polygon, so one point may carry
	 * several entries, one per polygon.
	 */
	private void readDiscVertexMap(ChunkHeader header, ModelForm.PointSet points, ModelForm.DiscVertexSet discVertexData) throws IOException {
		VertexMapType curType;
		{
			final String strType = lwoReader.is.readId(header, 4).trim();
			try {
				curType = VertexMapType.valueOf(strType);
			} catch (RuntimeException ex) {
				curType = VertexMapType.UNKNOWN;
			}
		}

		final int dimension = lwoReader.is.readUShort(header);
		final String name = lwoReader.is.readString(header);

		switch (curType) {
		// Weight Map --- Array of one float for each point
		case WGHT:
			if (dimension != 1) {
				lwoReader.debug("ERROR: WGHT must have a length of 1.");
			}

			discVertexData.weights = new ModelForm.DiscChannel<Float[]>();
			// Per point, the values and polygons lists hold matching pairs at the same position;
			// they are always created together.
			discVertexData.weights.values = new List[points.positions.values.length];
			discVertexData.weights.polygons = new List[points.positions.values.length];

			while (header.offset < header.end) {
				final int pointIndex = lwoReader.is.readIndex(header);
				final int polyIndex = lwoReader.is.readIndex(header);
				final float f = lwoReader.is.readFloat(header);

				// A values list without its polygons list would break the pairing, so that case
				// throws.
				if (discVertexData.weights.values[pointIndex] == null) {
					if (discVertexData.weights.polygons[pointIndex] != null) {
						throw new ModelReaderException("discVertexData.weights.polys should be null.");
					}
					discVertexData.weights.values[pointIndex] = new FastVector();
					discVertexData.weights.polygons[pointIndex] = new FastVector();
				}

				// Polygon and value are appended together to keep both lists the same length.
				discVertexData.weights.polygons[pointIndex].add(polyIndex);
				discVertexData.weights.values[pointIndex].add(f);
			}
			break;

		// Texture Mapping --- Array of float, float (u, v)
		case TXUV:
			if (dimension != 2) {
				lwoReader.debug("ERROR: UV must have a length of 2.");
			}

			// Like VMAP, a later discontinuous UV map replaces an earlier one.
			if (discVertexData.uv != null) {
				lwoReader.debug("ERROR: Unsupported multiple UV map.");
			}

			discVertexData.uv = new ModelForm.DiscChannel<Vector2f[]>();
			discVertexData.uv.values = new List[points.positions.values.length];
			discVertexData.uv.polygons = new List[points.positions.values.length];

			while (header.offset < header.end) {
				final int pointIndex = lwoReader.is.readIndex(header);
				final int polyIndex = lwoReader.is.readIndex(header);

				final float u = lwoReader.is.readFloat(header);
				final float v = lwoReader.is.readFloat(header);

				if (discVertexData.uv.values[pointIndex] == null) {
					if (discVertexData.uv.polygons[pointIndex] != null) {
						throw new ModelReaderException("discVertexData.weights.polys should be null.");
					}
					discVertexData.uv.values[pointIndex] = new FastVector();
					discVertexData.uv.polygons[pointIndex] = new FastVector();
				}

				discVertexData.uv.polygons[pointIndex].add(polyIndex);
				discVertexData.uv.values[pointIndex].add(new Vector2f(u, v));
			}
			break;

		default:
			lwoReader.debug("Ignoring VMAP chunk type: " + curType);
			lwoReader.skipDebug(header, 60);
		}
	}

	/**
	 * Collects every null-ended string up to the end of the chunk, in file order, since tag values
	 * are looked up by position.
	 */
	private List<String> readTags(ChunkHeader header) throws IOException {
		final List<String> tags = new FastVector();

		while (header.offset < header.end) {
			final String str = lwoReader.is.readString(header);
			tags.add(str);

			lwoReader.debug("[TAGS] New tag found: " + str);
		}

		return tags;
	}

	/**
	 * Reads one POLS chunk: a 4-character type, then for each polygon a vertex count followed by
	 * that many point indices.
	 */
	private ModelForm.PolygonGroup readPolygons(ChunkHeader header) throws IOException {
		final String strFaceType = lwoReader.is.readId(header, 4);
		final ModelForm.PolygonGroup poly = new ModelForm.PolygonGroup();
		try {
			poly.type = TagType.valueOf(strFaceType);
		} catch (RuntimeException ex) {
			poly.type = TagType.UNKNOWN;
		}
		poly.vertices = new FastVector();

		while (header.offset < header.end) {
			int numVerts = lwoReader.is.readUShort(header);
			// The range check only logs, and only when debugging is on; out-of-range counts are
			// still read after masking.
			if (lwoReader.DEBUG && (numVerts < 1 || numVerts > 1024 - 1)) {
				lwoReader.debug("ERROR: a number of vertices in range 1 to 200 is waited for.");
			}

			ModelForm.PolygonVertices indices = new ModelForm.PolygonVertices();
			// The count is masked to its low 10 bits, so it always lies in 0..1023; a raw value of
			// 1025 becomes 1 and any higher bits are dropped before the array is sized.
			numVerts &= 1024 - 1;
			indices.vertexIndices = new int[numVerts];
			for (int i = 0; i < numVerts; ++i) {
				final int vertexIndex = lwoReader.is.readIndex(header);
				indices.vertexIndices[i] = vertexIndex;
			}
			poly.vertices.add(indices);
		}

		return poly;
	}

	/**
	 * Reads an envelope's subchunks; the leading index and the NAME string are consumed and not
	 * kept.
	 */
	private ModelForm.EnvelopeData readEnvelope(ChunkHeader header) throws IOException {
		ChunkHeader subChunkHeader;
		int curObjectId = lwoReader.is.readIndex(header);

		ModelForm.EnvelopeData envelopeData = new ModelForm.EnvelopeData();
		// Index 0 holds the pre-behaviour, index 1 the post-behaviour; both stay 0 when absent.
		envelopeData.behaviors = new int[2];
		envelopeData.keys = new FastVector();
		ModelForm.EnvelopeKey envelopeKey = null;

		while (header.offset < header.end) {
			subChunkHeader = lwoReader.is.readSubChunk();
			EnvelopeType envType;
			{
				String strType = subChunkHeader.id.trim();
				try {
					envType = EnvelopeType.valueOf(strType);
				} catch (RuntimeException ex) {
					envType = EnvelopeType.UNKNOWN;
				}
			}

			lwoReader.debug("[ENVChunk] " + subChunkHeader.id + " [" + subChunkHeader.end + "]");
			lwoReader.checkChunkSize(header, subChunkHeader, 1);
			
			switch (envType) {
			// Pre-Behavior
			case PRE:
				envelopeData.behaviors[0] = lwoReader.is.readUShort(subChunkHeader);
				break;

			// Post-Behavior
			case POST:
				envelopeData.behaviors[1] = lwoReader.is.readUShort(subChunkHeader);
				break;

			// Keys of envelope
			case KEY:
				envelopeKey = new ModelForm.EnvelopeKey();
				// The key's time and value are read to advance the stream; the stored key keeps
				// only span parameters added later.
				lwoReader.is.readFloat(subChunkHeader);
				lwoReader.is.readFloat(subChunkHeader);
				envelopeData.keys.add(envelopeKey);
				break;

			// Span
			case SPAN: {
				String strCurveType = lwoReader.is.readId(subChunkHeader, 4);
				// A SPAN belongs to the last KEY, so it throws when none has come first; the type
				// id is read before that check.
				if (envelopeKey == null) {
					throw new ModelReaderException("A 'KEY' chunk must be read before.");
				}

				CurveType curveType;
				try {
					curveType = CurveType.valueOf(strCurveType);
				} catch (RuntimeException ex) {
					curveType = CurveType.UNKNOWN;
				}
				// Remaining bytes over 4 gives the float count; 12 bytes left means 3 floats, as
				// TCB requires.
				int nbFloats = (subChunkHeader.end - subChunkHeader.offset) / 4;
				switch (curveType) {
				case STEP:
				case LINE:
					if (nbFloats != 0) {
						throw new ModelReaderException("This chunk must contains no floats, number of floats present is: " + nbFloats);
					}
					break;

				case TCB:
					if (nbFloats != 3) {
						throw new ModelReaderException("This chunk must contains 3 floats, number of floats present is: " + nbFloats);
					}

					envelopeKey.values = new float[3];
					envelopeKey.values[0] = lwoReader.is.readFloat(subChunkHeader); // tension
					envelopeKey.values[1] = lwoReader.is.readFloat(subChunkHeader); // continuity
					envelopeKey.values[2] = lwoReader.is.readFloat(subChunkHeader); // bias
					break;

				case BEZ2:
				case BEZI:
				case HERM:
					// Bezier and Hermite spans keep however many floats are present.
					envelopeKey.values = new float[nbFloats];
					for (int i = 0; i < nbFloats; ++i) {
						envelopeKey.values[i] = lwoReader.is.readFloat(subChunkHeader);
					}
					break;

				default:
					lwoReader.skipDebug(subChunkHeader, 1);
				}

				// Whatever the curve type left unread in the span is skipped.
				lwoReader.skipDebug(subChunkHeader, 10 * 4);
			}
				break;

			// Event function name
			case NAME: {
				String strName = lwoReader.is.readString(subChunkHeader);
			}
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(subChunkHeader, 1);
			}

			lwoReader.byteReadDebug(header, subChunkHeader, 2);
		}

		return envelopeData;
	}

	/**
	 * Reads a PTAG: the tag kind, then pairs of polygon index and tag value until the chunk ends.
	 */
	private ModelForm.PolygonSet readPolygonTags(ChunkHeader header) throws IOException {
		final String strTag = lwoReader.is.readId(header, 4);
		final ModelForm.PolygonSet tag = new ModelForm.PolygonSet();
		try {
			tag.type = PolygonType.valueOf(strTag);
		} catch (RuntimeException ex) {
			tag.type = PolygonType.UNKNOWN;
		}
		tag.entries = new FastVector();

		while (header.offset < header.end) {
			ModelForm.PolygonEntry entry = new ModelForm.PolygonEntry();
			entry.index = lwoReader.is.readIndex(header);
			entry.value = lwoReader.is.readUShort(header);

			tag.entries.add(entry);
		}

		return tag;
	}

	/**
	 * Reads a CLIP; the clip index is consumed but not stored, and only the image name is kept.
	 */
	private ModelForm.ClipData readClip(ChunkHeader header) throws IOException {
		ModelForm.ClipData clipData = new ModelForm.ClipData();
		int clipIndex = lwoReader.is.readInt(header);
		clipData.name = null;

		while (header.offset < header.end) {
			ChunkHeader subChunkHeader = lwoReader.is.readSubChunk();
			ClipType clipType;
			try {
				clipType = ClipType.valueOf(subChunkHeader.id);
			} catch (RuntimeException ex) {
				clipType = ClipType.UNKNOWN;
			}

			lwoReader.debug("[CLIPChunk] " + subChunkHeader.id + " [" + subChunkHeader.end + "]");
			lwoReader.checkChunkSize(header, subChunkHeader, 1);
			
			switch (clipType) {
			// Static still image
			case STIL:
				// Only the first STIL name is kept; later ones are skipped.
				if (clipData.name == null) {
					clipData.name = lwoReader.is.readString(subChunkHeader);
				} else {
					lwoReader.skipDebug(subChunkHeader, 15 * 4);
				}
				break;

			case XREF: // Image Reference
				lwoReader.is.readInt(subChunkHeader);
				lwoReader.is.readString(subChunkHeader);
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(subChunkHeader, 1);
			}

			// Realigns the CLIP offset with what this subchunk consumed.
			lwoReader.byteReadDebug(header, subChunkHeader, 3);
		}

		return clipData;
	}

	/**
	 * Reads a SURF into a new material; the base colour starts white, and DIFF and SPEC scale
	 * whatever COLR was seen before them.
	 */
	private ModelForm.SurfaceData readSurface(ChunkHeader header) throws IOException {
		ModelForm.SurfaceData surfaceData = new ModelForm.SurfaceData();
		Material material = new Material();
		surfaceData.material = material;
		material.name = lwoReader.is.readString(header);
		surfaceData.name = lwoReader.is.readString(header);
		// An empty source name is stored as null.
		if (surfaceData.name.length() <= 0) {
			surfaceData.name = null;
		}
		Color4f baseColor = new Color4f(1.0f, 1.0f, 1.0f, 1.0f);

		while (header.offset < header.end) {
			ChunkHeader subChunkHeader = lwoReader.is.readSubChunk();
			SurfaceType surfaceType;
			{
				try {
					surfaceType = SurfaceType.valueOf(subChunkHeader.id);
				} catch (RuntimeException ex) {
					surfaceType = SurfaceType.UNKNOWN;
				}
			}

			lwoReader.debug("[SURFChunk] " + subChunkHeader.id + " [" + subChunkHeader.end + "]");
			lwoReader.checkChunkSize(header, subChunkHeader, 1);
			
			switch (surfaceType) {
			// Base color
			case COLR: {
				float r = lwoReader.is.readFloat(subChunkHeader);
				float g = lwoReader.is.readFloat(subChunkHeader);
				float b = lwoReader.is.readFloat(subChunkHeader);

				lwoReader.is.readIndex(subChunkHeader);
				baseColor = new Color4f(r, g, b, 1.0f);
			}
				break;

			// Diffuse level
			case DIFF: {
				final float diffuse = lwoReader.is.readFloat(subChunkHeader);
				lwoReader.is.readIndex(subChunkHeader);
				// Diffuse is base colour times level, so COLR after DIFF has no effect; an earlier
				// TRAN's alpha is kept by setting only RGB.
				if (material.diffuse == null) {
					material.diffuse = new Color4f(baseColor.getR() * diffuse, baseColor.getG() * diffuse, baseColor.getB() * diffuse, 1.0f);
				} else {
					material.diffuse.setR(baseColor.getR() * diffuse);
					material.diffuse.setG(baseColor.getG() * diffuse);
					material.diffuse.setB(baseColor.getB() * diffuse);
				}
			}
				break;

			// Specular level
			case SPEC: {
				final float specular = lwoReader.is.readFloat(subChunkHeader);
				lwoReader.is.readIndex(subChunkHeader);
				// Specular is likewise the current base colour scaled, e.g. (1, 0.5, 0) at 0.4
				// gives (0.4, 0.2, 0).
				material.specular = new Color3f(baseColor.getR() * specular, baseColor.getG() * specular, baseColor.getB() * specular);
			}
				break;

			// Transparency
			case TRAN: {
				final float transparency = lwoReader.is.readFloat(subChunkHeader);
				lwoReader.skipDebug(subChunkHeader, 30);
				material.transparency = transparency;
				// Opacity is one minus transparency, e.g. 0.25 gives alpha 0.75; without diffuse
				// yet, a white colour carries it and a later DIFF keeps the alpha.
				if (material.diffuse == null) {
					material.diffuse = new Color4f(1.0f, 1.0f, 1.0f, 1.0f - material.transparency);
				} else {
					material.diffuse.setA(1.0f - material.transparency);
				}
			}
				break;

			case RIMG:
				lwoReader.is.readIndex(subChunkHeader);
				break;

			case TIMG:
				lwoReader.is.readIndex(subChunkHeader);
				break;

			// Alpha
			case ALPH:
				lwoReader.is.readUShort(subChunkHeader); // mode
				float alpha = lwoReader.is.readFloat(subChunkHeader);
				break;

			case BLOK: // Texture
				// Blocks with an unsupported channel or type come back null and are dropped.
				ModelForm.TextureBlock textureBlock = readSurfaceBlock(subChunkHeader);
				if (textureBlock != null) {
					surfaceData.textureBlocks.add(textureBlock);
				}
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(subChunkHeader, 10);
			}

			lwoReader.byteReadDebug(header, subChunkHeader, 3);
		}

		return surfaceData;
	}

	/**
	 * Reads one BLOK; returns null for channels or block types it does not map, after skipping
	 * what remains of the block.
	 */
	private ModelForm.TextureBlock readSurfaceBlock(ChunkHeader header) throws IOException {
		final ModelForm.TextureBlock textureBlock = new ModelForm.TextureBlock();
		textureBlock.map = new Map();
		ChunkHeader subChunkHeader = lwoReader.is.readSubChunk();
		BlockType blockType;
		try {
			blockType = BlockType.valueOf(subChunkHeader.id);
		} catch (RuntimeException ex) {
			blockType = BlockType.UNKNOWN;
		}

		lwoReader.debug("[BLOKChunk] " + subChunkHeader.id + " [" + subChunkHeader.end + "]");
		lwoReader.checkChunkSize(header, subChunkHeader, 1);
		
		// The block header opens with an ordinal string that is consumed and not used.
		final String blockId = lwoReader.is.readString(subChunkHeader);

		// Read all sub-child-chunks, parameters or textures...
		while (subChunkHeader.offset < subChunkHeader.end) {
			final ChunkHeader subChunkHeader2 = lwoReader.is.readSubChunk();

			BlockHeaderType blockHeaderType;
			{
				try {
					blockHeaderType = BlockHeaderType.valueOf(subChunkHeader2.id);
				} catch (RuntimeException ex) {
					blockHeaderType = BlockHeaderType.UNKNOWN;
				}
			}

			lwoReader.debug("[BLOKHeaderChunk] " + subChunkHeader2.id + " [" + subChunkHeader2.end + "]");
			lwoReader.checkChunkSize(subChunkHeader, subChunkHeader2, 1);
			
			switch (blockHeaderType) {
			// Channel
			case CHAN:
				String channel = lwoReader.is.readId(subChunkHeader2, 4);
				TextureRole textureRole;
				{
					try {
						textureRole = TextureRole.valueOf(channel);
					} catch (RuntimeException ex) {
						textureRole = TextureRole.UNKNOWN;
					}
				}

				switch (textureRole) {
				case COLR: // BaseColor
				case DIFF: // Diffuse color
					// Every supported channel creates a fresh map, so only the last CHAN in the
					// header counts.
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Diffuse;
					break;

				case LUMI: // Luminosity
					textureBlock.map = null;
					break;

				case SPEC: // Specular color
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Diffuse;
					break;

				case GLOS: // Glossiness
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Glossiness;
					break;

				case RIND: // Refractive index
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Refract;
					break;

				case BUMP: // Bump
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Diffuse;
					break;

				case REFL: // Reflection
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Reflect;
					break;

				case TRNL: // Translucency
					textureBlock.map = null;
					break;

				case TRAN: // Transparency
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.Opacity;
					break;

				case UNKNOWN:
				default:
					textureBlock.map = null;
				}
				break;

			case ENAB:
				lwoReader.is.readUShort(subChunkHeader2);
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(subChunkHeader2, 75);
			}

			lwoReader.byteReadDebug(subChunkHeader, subChunkHeader2, 5);

			// Unsupported channel: skip the rest of the block
			if (textureBlock.map == null) {
				lwoReader.skipDebug(subChunkHeader, 1);
				lwoReader.byteReadDebug(header, subChunkHeader, 2);
				lwoReader.skipDebug(header, 3);
				return null;
			}
		}

		// The header is done; offsets are resynced before the texture map subchunk.
		lwoReader.byteReadDebug(header, subChunkHeader, 4);

		// Found a texture?
		if (textureBlock.map != null && textureBlock.map.type != null) {
			// Only IMAP and PROC carry a texture map subchunk right after the header.
			if (blockType == BlockType.IMAP || blockType == BlockType.PROC) {
				// Read Texture MAP
				final ChunkHeader subChunkHeader2 = lwoReader.is.readSubChunk();
				TextureMapType textureMap;
				{
					try {
						textureMap = TextureMapType.valueOf(subChunkHeader2.id);
					} catch (RuntimeException ex) {
						textureMap = TextureMapType.UNKNOWN;
					}
				}

				lwoReader.debug("[TexMapChunk] " + subChunkHeader2.id + " [" + subChunkHeader2.end + "]");
				lwoReader.checkChunkSize(header, subChunkHeader2, 1);
				
				// TMAP subchunks are walked only to skip each one in turn; none is stored.
				if (textureMap == TextureMapType.TMAP) {
					while (subChunkHeader2.offset < subChunkHeader2.end) {
						ChunkHeader curChunk3 = lwoReader.is.readSubChunk();
						TextureSubType textureSubType;
						try {
							textureSubType = TextureSubType.valueOf(curChunk3.id);
						} catch (RuntimeException ex) {
							textureSubType = TextureSubType.UNKNOWN;
						}

						lwoReader.debug("[TexMapSubChunk] " + curChunk3.id + " [" + curChunk3.end + "]");
						lwoReader.checkChunkSize(subChunkHeader2, curChunk3, 1);
						
						switch (textureSubType) {
						case UNKNOWN:
						default:
							lwoReader.skipDebug(curChunk3, 75);
						}

						lwoReader.byteReadDebug(subChunkHeader2, curChunk3, 4);
					}
				} else {
					lwoReader.skipDebug(subChunkHeader2, 22);
				}
				lwoReader.byteReadDebug(header, subChunkHeader2, 4);
			}
		} else {
			lwoReader.skipDebug(header, 3);

			return null;
		}

		// Only image blocks are returned; others skip their remaining bytes and yield null.
		if (blockType == BlockType.IMAP) {
			while (header.offset < header.end) {
				final ChunkHeader subChunkHeader2 = lwoReader.is.readSubChunk();

				ImageType imageType;
				try {
					imageType = ImageType.valueOf(subChunkHeader2.id);
				} catch (RuntimeException ex) {
					imageType = ImageType.UNKNOWN;
				}

				lwoReader.debug("[IMAPChunk] " + subChunkHeader2.id + " [" + subChunkHeader2.end + "]");
				lwoReader.checkChunkSize(header, subChunkHeader2, 1);
				
				switch (imageType) {
				case IMAG:
					// The stored index is one less than the file value, so clip 1 becomes 0 for
					// zero-based lookup.
					textureBlock.imageIndex = lwoReader.is.readIndex(subChunkHeader2) - 1;
					break;

				default:
					break;
				}

				// Whatever the subchunk still holds after IMAG is skipped.
				lwoReader.skipDebug(subChunkHeader2, 75);
				lwoReader.byteReadDebug(header, subChunkHeader2, 4);
			}
		} else {
			lwoReader.skipDebug(header, 75);

			return null;
		}

		return textureBlock;
	}

}
