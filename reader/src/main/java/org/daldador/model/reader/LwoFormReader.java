/*
 * Parses the child chunks of one form chunk into a ChunkBuilder holding layers, point data,
 * polygons, vertex maps, tags, clips and surfaces. readForm loops over child headers, maps each
 * four-character id to an enum (unknown ids become UNKNOWN) and hands the chunk to a private
 * reader that consumes its payload and nested sub-chunks the same way. A local current-layer
 * variable carries state between chunks: LAYR starts a new layer, and later geometry, clip and
 * surface chunks attach to it, so the order of chunks in the stream decides where data lands.
 * Every loop ends when its header's offset reaches its size, so the loops rely on each read that
 * takes a header to advance that header's offset.
 */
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
import org.daldador.model.reader.ChunkReader.ChunkHeader;
import org.daldador.model.reader.lwo.LWOReader;
import org.daldador.model.util.FastVector;

/**
 * Stateless between calls apart from the two final fields, so one instance can read several forms
 * of the same model in turn.
 */
public final class LwoFormReader {

	/**
	 * Supplies the input stream (is), the DEBUG flag and the debug, skip and size-check helpers
	 * used by every reader below.
	 */
	private final LWOReader lwoReader;
	private final String modelName;

	public LwoFormReader(LWOReader lwoReader, String modelName) {
		this.lwoReader = lwoReader;
		this.modelName = modelName;
	}

	/**
	 * Reads children until the form header's offset reaches its size. A chunk that depends on an
	 * earlier one (VMAP or VMAD on PNTS, PTAG on POLS) is skipped with a debug message when that
	 * earlier chunk has not been seen for the current layer. The returned builder's layers appear
	 * in the order they were created.
	 */
	public final ChunkBuilder readForm(Model model, ChunkHeader header) throws IOException {
		ChunkBuilder form = new ChunkBuilder(modelName, model);
		// Null until the first LAYR or the first chunk that needs a layer; every later chunk uses
		// whatever this holds at the time.
		ChunkBuilder.Layer layer = null; // Current active layer

		// Read all child chunks
		while (header.offset < header.size) {
			ChunkHeader chunkHeader = lwoReader.is.readFormHeader();
			LwoChunkType chunkType;
			try {
				// valueOf throws IllegalArgumentException for a name with no enum constant, so any
				// unrecognised id falls back to UNKNOWN and its chunk is skipped instead of
				// aborting the read.
				chunkType = LwoChunkType.valueOf(chunkHeader.id);
			} catch (RuntimeException ex) {
				chunkType = LwoChunkType.UNKNOWN;
			}

			lwoReader.debug("[FormChunk] " + chunkHeader.id + " [" + chunkHeader.size + "]");
			lwoReader.checkChunkSize(header, chunkHeader, 1);
			
			switch (chunkType) {
			// Layer
			case LAYR:
				// Each LAYR replaces the current layer, so the chunks that follow go into this new
				// layer rather than into the one before it.
				layer = new ChunkBuilder.Layer();
				layer.layerId = lwoReader.is.readUnsignedShort(chunkHeader);
				layer.flags = lwoReader.is.readUnsignedShort(chunkHeader);
				new Vector3f(lwoReader.is.readFloat(chunkHeader), lwoReader.is.readFloat(chunkHeader), lwoReader.is.readFloat(chunkHeader));
				layer.name = lwoReader.is.readZeroTerminatedString(chunkHeader);

				// The parent index is optional
				if (chunkHeader.offset <= chunkHeader.size - 2) {
					layer.parentId = lwoReader.is.readUnsignedShort(chunkHeader);
				} else {
					// -1 marks a layer without a parent.
					layer.parentId = -1;
				}

				lwoReader.debug("New Layer: " + layer.name);

				form.layers.add(layer);
				break;

			// Point Data
			case PNTS:
				// A PNTS before any LAYR creates an implicit layer, and the assignment back to
				// layer makes the following chunks reuse it.
				layer = getOrCreateLayer(form, layer);
				// Only the first PNTS of a layer is kept; a second one is skipped so that indices
				// already read against the first stay valid.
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
				// Each POLS appends its own polygon set; PTAG chunks bind to whichever set was
				// appended last.
				layer.polygonSets.add(readPolygons(chunkHeader));
				break;

			// Vertex Map
			case VMAP:
				// The vertex-map arrays are sized from positions, so they cannot be built before
				// PNTS has been read for this same layer.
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
					// Created lazily on the first VMAD, so a layer without discontinuous maps
					// keeps vertexMaps null.
					if (layer.vertexMaps == null) {
						layer.vertexMaps = new ChunkBuilder.VertexMaps();
					}
					readDiscVertexMap(chunkHeader, layer.points, layer.vertexMaps);
				}
				break;

			// Polygon Tags
			case PTAG:
				if (layer == null || layer.polygonSets.size() == 0) {
					lwoReader.debug("ERROR: POLS chunk not yet found.");
					lwoReader.skipDebug(chunkHeader, 3);
				} else {
					// Tags attach to the most recent polygon set only, so a PTAG that follows a
					// second POLS never reaches the first set.
					layer.polygonSets.get(layer.polygonSets.size() - 1).tags.add(readPolygonTags(chunkHeader));
				}
				break;

			// Tags
			case TAGS:
				// TAGS belongs to the form, not to a layer; only the first one is stored and later
				// ones are skipped.
				if (form.surfaceNames == null) {
					form.surfaceNames = readTags(chunkHeader);
				} else {
					lwoReader.debug("ERROR: More than one TAGS chunk found.");
					lwoReader.skipDebug(chunkHeader, 4);
				}
				break;

			// Envelope
			case ENVL:
				layer = getOrCreateLayer(form, layer);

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

			lwoReader.byteReadDebug(header, chunkHeader, 2);
		}

		return form;
	}

	/**
	 * Returns the given layer unchanged, or creates one, appends it to the form and returns it.
	 * Callers must assign the result back to their current layer, otherwise every call would
	 * append yet another layer.
	 */
	private ChunkBuilder.Layer getOrCreateLayer(ChunkBuilder form, ChunkBuilder.Layer layer) {
		if (layer == null) {
			layer = new ChunkBuilder.Layer();
			form.layers.add(layer);

			lwoReader.debug("Creating an arbritrary layer.");
		}
		return layer;
	}

	private ChunkBuilder.PointData readPoints(ChunkHeader header) throws IOException {
		// Each point is three 4-byte floats, so a 36-byte chunk gives 3 points; integer division
		// drops a partial point, so a 40-byte chunk also gives 3.
		final int nbPoints = header.size / 4 / 3;
		ChunkBuilder.PointData points = new ChunkBuilder.PointData();

		// Positions
		points.positions = new ChunkBuilder.NamedValue<Vector3f[]>();
		// Positions are the unnamed map, unlike the named maps that VMAP adds later.
		points.positions.name = null;
		points.positions.value = new Vector3f[nbPoints];
		for (int i = 0; i < nbPoints; ++i) {
			final float x = lwoReader.is.readFloat(header);
			final float y = lwoReader.is.readFloat(header);
			final float z = lwoReader.is.readFloat(header);
			// z is negated on the way in, so a stored (1, 2, 3) becomes (1, 2, -3).
			points.positions.value[i] = new Vector3f(x, y, -z);
		}

		return points;
	}

	/**
	 * Reads a type id, a dimension and a name, then entries of a variable-length point index
	 * followed by a fixed number of floats per type. Arrays are sized to the point count, so
	 * points without an entry stay null, and an index at or past that count throws
	 * ArrayIndexOutOfBoundsException. A dimension that differs from the type is only logged; the
	 * float count read per entry comes from the type.
	 */
	private void readVertexMap(ChunkHeader header, ChunkBuilder.PointData points) throws IOException {
		VertexMapType curType;
		{
			// The id is trimmed so that a padded three-letter id such as "RGB " matches the RGB
			// constant.
			String strType = lwoReader.is.readId(header, 4).trim();
			try {
				curType = VertexMapType.valueOf(strType);
			} catch (RuntimeException ex) {
				curType = VertexMapType.UNKNOWN;
			}
		}

		final int dimension = lwoReader.is.readUnsignedShort(header);
		final String name = lwoReader.is.readZeroTerminatedString(header);

		switch (curType) {
		// Weight Map --- Array of one float for each point
		case WGHT:
			if (dimension != 1) {
				lwoReader.debug("ERROR: WGHT must have a length of 1.");
			}

			ChunkBuilder.NamedValue<Float[]> weight = new ChunkBuilder.NamedValue<Float[]>();
			weight.name = name;
			// A boxed Float array lets points that the map does not cover stay null rather than
			// read as 0.
			weight.value = new Float[points.positions.value.length];

			while (header.offset < header.size) {
				final int pointIndex = lwoReader.is.readVariableInt(header);
				final float f = lwoReader.is.readFloat(header);

				weight.value[pointIndex] = f;
			}

			points.weightMaps.add(weight);
			break;

		// Texture Mapping --- Array of float, float (u, v)
		case TXUV:
			if (dimension != 2) {
				lwoReader.debug("ERROR: UV must have a length of 2.");
			}

			// A second map of this kind is only logged, then overwrites the first one below, so
			// only the last is kept.
			if (points.texCoords != null) {
				lwoReader.debug("ERROR: Unsupported multiple UV map.");
			}

			points.texCoords = new ChunkBuilder.NamedValue<Vector2f[]>();
			points.texCoords.name = name;
			points.texCoords.value = new Vector2f[points.positions.value.length];

			while (header.offset < header.size) {
				final int pointIndex = lwoReader.is.readVariableInt(header);
				final float u = lwoReader.is.readFloat(header);
				final float v = lwoReader.is.readFloat(header);

				points.texCoords.value[pointIndex] = new Vector2f(u, v);
			}
			break;

		// RGB Color --- Array of 3 float (r, g, b)
		case RGB:
			if (dimension != 3) {
				lwoReader.debug("ERROR: RGB must have a length of 3.");
			}

			// As with TXUV, a later RGB map replaces an earlier one in colors3.
			if (points.colors3 != null) {
				lwoReader.debug("ERROR: Unsupported multiple RGB map.");
			}

			points.colors3 = new ChunkBuilder.NamedValue<Color3f[]>();
			points.colors3.name = name;
			points.colors3.value = new Color3f[points.positions.value.length];

			while (header.offset < header.size) {
				final int pointIndex = lwoReader.is.readVariableInt(header);
				final float r = lwoReader.is.readFloat(header);
				final float g = lwoReader.is.readFloat(header);
				final float b = lwoReader.is.readFloat(header);

				points.colors3.value[pointIndex] = new Color3f(r, g, b);
			}
			break;

		// RGBA Color --- Array of 4 float (r, g, b, a)
		case RGBA:
			if (dimension != 4) {
				lwoReader.debug("ERROR: RGBA must have a length of 4.");
			}

			// As with TXUV, a later RGBA map replaces an earlier one in colors4.
			if (points.colors4 != null) {
				lwoReader.debug("ERROR: Unsupported multiple RGBA map.");
			}

			points.colors4 = new ChunkBuilder.NamedValue<Color4f[]>();
			points.colors4.name = name;
			points.colors4.value = new Color4f[points.positions.value.length];

			while (header.offset < header.size) {
				final int pointIndex = lwoReader.is.readVariableInt(header);
				final float r = lwoReader.is.readFloat(header);
				final float g = lwoReader.is.readFloat(header);
				final float b = lwoReader.is.readFloat(header);
				final float a = lwoReader.is.readFloat(header);

				points.colors4.value[pointIndex] = new Color4f(r, g, b, a);
			}
			break;

		default:
			lwoReader.debug("Ignoring VMAP chunk type: " + curType);
			lwoReader.skipDebug(header, 60);
		}
	}

	/**
	 * Stores values that differ per polygon at one point: each entry is a point index, a polygon
	 * index and the values. For each point, indexLists and valueLists grow in step, so position k
	 * in both refers to the same entry; entries (5, 2, 0.3) and (5, 7, 0.9) give indexLists[5] =
	 * [2, 7] and valueLists[5] = [0.3, 0.9]. Points that have no entry keep null lists.
	 */
	private void readDiscVertexMap(ChunkHeader header, ChunkBuilder.PointData points, ChunkBuilder.VertexMaps discVertexData) throws IOException {
		VertexMapType curType;
		{
			final String strType = lwoReader.is.readId(header, 4).trim();
			try {
				curType = VertexMapType.valueOf(strType);
			} catch (RuntimeException ex) {
				curType = VertexMapType.UNKNOWN;
			}
		}

		final int dimension = lwoReader.is.readUnsignedShort(header);
		final String name = lwoReader.is.readZeroTerminatedString(header);

		switch (curType) {
		// Weight Map --- Array of one float for each point
		case WGHT:
			if (dimension != 1) {
				lwoReader.debug("ERROR: WGHT must have a length of 1.");
			}

			// A new WGHT map replaces the weights from any earlier discontinuous weight map of
			// this layer.
			discVertexData.weights = new ChunkBuilder.MappedValues<Float>();
			discVertexData.weights.valueLists = new List[points.positions.value.length];
			discVertexData.weights.indexLists = new List[points.positions.value.length];

			while (header.offset < header.size) {
				final int pointIndex = lwoReader.is.readVariableInt(header);
				final int polyIndex = lwoReader.is.readVariableInt(header);
				final float f = lwoReader.is.readFloat(header);

				// Both lists of a point are always created together, so finding one without the
				// other means the parallel lists are out of step, and reading stops with an
				// exception.
				if (discVertexData.weights.valueLists[pointIndex] == null) {
					if (discVertexData.weights.indexLists[pointIndex] != null) {
						throw new ModelReaderException("discVertexData.weights.polys should be null.");
					}
					discVertexData.weights.valueLists[pointIndex] = new FastVector();
					discVertexData.weights.indexLists[pointIndex] = new FastVector();
				}

				discVertexData.weights.indexLists[pointIndex].add(polyIndex);
				discVertexData.weights.valueLists[pointIndex].add(f);
			}
			break;

		// Texture Mapping --- Array of float, float (u, v)
		case TXUV:
			if (dimension != 2) {
				lwoReader.debug("ERROR: UV must have a length of 2.");
			}

			if (discVertexData.uvs != null) {
				lwoReader.debug("ERROR: Unsupported multiple UV map.");
			}

			// A second TXUV is only logged, then its data replaces the earlier uvs.
			discVertexData.uvs = new ChunkBuilder.MappedValues<Vector2f>();
			discVertexData.uvs.valueLists = new List[points.positions.value.length];
			discVertexData.uvs.indexLists = new List[points.positions.value.length];

			while (header.offset < header.size) {
				final int pointIndex = lwoReader.is.readVariableInt(header);
				final int polyIndex = lwoReader.is.readVariableInt(header);

				final float u = lwoReader.is.readFloat(header);
				final float v = lwoReader.is.readFloat(header);

				if (discVertexData.uvs.valueLists[pointIndex] == null) {
					if (discVertexData.uvs.indexLists[pointIndex] != null) {
						throw new ModelReaderException("discVertexData.weights.polys should be null.");
					}
					discVertexData.uvs.valueLists[pointIndex] = new FastVector();
					discVertexData.uvs.indexLists[pointIndex] = new FastVector();
				}

				discVertexData.uvs.indexLists[pointIndex].add(polyIndex);
				discVertexData.uvs.valueLists[pointIndex].add(new Vector2f(u, v));
			}
			break;

		default:
			lwoReader.debug("Ignoring VMAP chunk type: " + curType);
			lwoReader.skipDebug(header, 60);
		}
	}

	/**
	 * Reads zero-terminated strings back to back until the chunk ends; the list keeps them in the
	 * order read, so position in the list is the tag's index.
	 */
	private List<String> readTags(ChunkHeader header) throws IOException {
		final List<String> tags = new FastVector();

		while (header.offset < header.size) {
			final String str = lwoReader.is.readZeroTerminatedString(header);
			tags.add(str);

			lwoReader.debug("[TAGS] New tag found: " + str);
		}

		return tags;
	}

	/**
	 * Reads a type id, untrimmed, so it must match a GeometryType constant exactly, then polygons
	 * until the chunk ends, each one a vertex count followed by that many variable-length vertex
	 * indices.
	 */
	private ChunkBuilder.PolygonSet readPolygons(ChunkHeader header) throws IOException {
		final String strFaceType = lwoReader.is.readId(header, 4);
		final ChunkBuilder.PolygonSet poly = new ChunkBuilder.PolygonSet();
		try {
			poly.type = GeometryType.valueOf(strFaceType);
		} catch (RuntimeException ex) {
			poly.type = GeometryType.UNKNOWN;
		}
		poly.polygons = new FastVector();

		while (header.offset < header.size) {
			int numVerts = lwoReader.is.readUnsignedShort(header);
			// The range check runs only in debug mode; the count is masked below either way.
			if (lwoReader.DEBUG && (numVerts < 1 || numVerts > 1024 - 1)) {
				lwoReader.debug("ERROR: a number of vertices in range 1 to 200 is waited for.");
			}

			ChunkBuilder.Polygon polygon = new ChunkBuilder.Polygon();
			// Only the low 10 bits are kept as the vertex count, so a raw 0x8004 gives 4 vertices
			// and the upper bits are ignored.
			numVerts &= 1024 - 1;
			polygon.vertexIndices = new int[numVerts];
			for (int i = 0; i < numVerts; ++i) {
				final int vertexIndex = lwoReader.is.readVariableInt(header);
				polygon.vertexIndices[i] = vertexIndex;
			}
			poly.polygons.add(polygon);
		}

		return poly;
	}

	/**
	 * Reads a leading variable-length index, then sub-chunks: PRE and POST fill indices[0] and
	 * indices[1], which stay 0 when absent; KEY appends a new key and SPAN fills the floats of the
	 * most recent key. A SPAN before any KEY throws.
	 */
	private ChunkBuilder.IndexedValues readEnvelope(ChunkHeader header) throws IOException {
		ChunkHeader subChunkHeader;
		int curObjectId = lwoReader.is.readVariableInt(header);

		ChunkBuilder.IndexedValues envelopeData = new ChunkBuilder.IndexedValues();
		envelopeData.indices = new int[2];
		envelopeData.values = new FastVector();
		ChunkBuilder.FloatValues envelopeKey = null;

		while (header.offset < header.size) {
			subChunkHeader = lwoReader.is.readChunkHeader();
			KeyframeTag envType;
			{
				String strType = subChunkHeader.id.trim();
				try {
					envType = KeyframeTag.valueOf(strType);
				} catch (RuntimeException ex) {
					envType = KeyframeTag.UNKNOWN;
				}
			}

			lwoReader.debug("[ENVChunk] " + subChunkHeader.id + " [" + subChunkHeader.size + "]");
			lwoReader.checkChunkSize(header, subChunkHeader, 1);
			
			switch (envType) {
			// Pre-Behavior
			case PRE:
				envelopeData.indices[0] = lwoReader.is.readUnsignedShort(subChunkHeader);
				break;

			// Post-Behavior
			case POST:
				envelopeData.indices[1] = lwoReader.is.readUnsignedShort(subChunkHeader);
				break;

			// Keys of envelope
			case KEY:
				envelopeKey = new ChunkBuilder.FloatValues();
				// The key's two floats are consumed but not stored, which keeps the stream aligned
				// for the next sub-chunk.
				lwoReader.is.readFloat(subChunkHeader);
				lwoReader.is.readFloat(subChunkHeader);
				envelopeData.values.add(envelopeKey);
				break;

			// Span
			case SPAN: {
				String strCurveType = lwoReader.is.readId(subChunkHeader, 4);
				if (envelopeKey == null) {
					throw new ModelReaderException("A 'KEY' chunk must be read before.");
				}

				InterpolationType curveType;
				try {
					curveType = InterpolationType.valueOf(strCurveType);
				} catch (RuntimeException ex) {
					curveType = InterpolationType.UNKNOWN;
				}
				// The floats left after the 4-byte curve id; for a 16-byte TCB span, (16 - 4) / 4
				// gives 3.
				int nbFloats = (subChunkHeader.size - subChunkHeader.offset) / 4;
				switch (curveType) {
				case STEP:
				case LINE:
					// STEP and LINE must carry no parameters and TCB exactly three; any other
					// count aborts the read with an exception.
					if (nbFloats != 0) {
						throw new ModelReaderException("This chunk must contains no floats, number of floats present is: " + nbFloats);
					}
					break;

				case TCB:
					if (nbFloats != 3) {
						throw new ModelReaderException("This chunk must contains 3 floats, number of floats present is: " + nbFloats);
					}

					envelopeKey.floats = new float[3];
					envelopeKey.floats[0] = lwoReader.is.readFloat(subChunkHeader); // tension
					envelopeKey.floats[1] = lwoReader.is.readFloat(subChunkHeader); // continuity
					envelopeKey.floats[2] = lwoReader.is.readFloat(subChunkHeader); // bias
					break;

				case BEZ2:
				case BEZI:
				case HERM:
					// Bezier and Hermite spans keep however many floats remain.
					envelopeKey.floats = new float[nbFloats];
					for (int i = 0; i < nbFloats; ++i) {
						envelopeKey.floats[i] = lwoReader.is.readFloat(subChunkHeader);
					}
					break;

				default:
					lwoReader.skipDebug(subChunkHeader, 1);
				}

				// Consumes anything a case left unread, such as the data of an unknown curve type.
				lwoReader.skipDebug(subChunkHeader, 10 * 4);
			}
				break;

			// Event function name
			case NAME: {
				// The name is read only to move past it.
				String strName = lwoReader.is.readZeroTerminatedString(subChunkHeader);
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
	 * Reads a tag type id, then pairs of a variable-length polygon index and an unsigned-short tag
	 * value until the chunk ends.
	 */
	private ChunkBuilder.PolygonTag readPolygonTags(ChunkHeader header) throws IOException {
		final String strTag = lwoReader.is.readId(header, 4);
		final ChunkBuilder.PolygonTag tag = new ChunkBuilder.PolygonTag();
		try {
			tag.type = SurfaceChunkType.valueOf(strTag);
		} catch (RuntimeException ex) {
			tag.type = SurfaceChunkType.UNKNOWN;
		}
		tag.mappings = new FastVector();

		while (header.offset < header.size) {
			ChunkBuilder.IndexPair entry = new ChunkBuilder.IndexPair();
			entry.polygonIndex = lwoReader.is.readVariableInt(header);
			entry.tagValue = lwoReader.is.readUnsignedShort(header);

			tag.mappings.add(entry);
		}

		return tag;
	}

	/**
	 * Reads a 4-byte clip index, then sub-chunks. Only the first STIL supplies the name, so the
	 * returned entry keeps a null name when no STIL is present.
	 */
	private ChunkBuilder.ClipEntry readClip(ChunkHeader header) throws IOException {
		ChunkBuilder.ClipEntry clipData = new ChunkBuilder.ClipEntry();
		int clipIndex = lwoReader.is.readInt(header);
		clipData.name = null;

		while (header.offset < header.size) {
			ChunkHeader subChunkHeader = lwoReader.is.readChunkHeader();
			ClipType clipType;
			try {
				clipType = ClipType.valueOf(subChunkHeader.id);
			} catch (RuntimeException ex) {
				clipType = ClipType.UNKNOWN;
			}

			lwoReader.debug("[CLIPChunk] " + subChunkHeader.id + " [" + subChunkHeader.size + "]");
			lwoReader.checkChunkSize(header, subChunkHeader, 1);
			
			switch (clipType) {
			// Static still image
			case STIL:
				if (clipData.name == null) {
					clipData.name = lwoReader.is.readZeroTerminatedString(subChunkHeader);
				} else {
					// Later STIL chunks are skipped so the first name wins.
					lwoReader.skipDebug(subChunkHeader, 15 * 4);
				}
				break;

			case XREF: // Image Reference
				// Both fields of XREF are read only to move past them.
				lwoReader.is.readInt(subChunkHeader);
				lwoReader.is.readZeroTerminatedString(subChunkHeader);
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(subChunkHeader, 1);
			}

			lwoReader.byteReadDebug(header, subChunkHeader, 3);
		}

		return clipData;
	}

	/**
	 * Reads the material name, then the surface name (empty becomes null), then sub-chunks that
	 * build the material. DIFF and SPEC scale the base colour as it stands at that moment, which
	 * is white until a COLR arrives, so COLR must come first to take effect. With COLR (0.5, 0.2,
	 * 1.0) and DIFF 0.8, diffuse becomes (0.4, 0.16, 0.8, 1).
	 */
	private ChunkBuilder.SurfaceInfo readSurface(ChunkHeader header) throws IOException {
		ChunkBuilder.SurfaceInfo surfaceData = new ChunkBuilder.SurfaceInfo();
		Material material = new Material();
		surfaceData.material = material;
		material.name = lwoReader.is.readZeroTerminatedString(header);
		surfaceData.surfaceName = lwoReader.is.readZeroTerminatedString(header);
		if (surfaceData.surfaceName.length() <= 0) {
			surfaceData.surfaceName = null;
		}
		Color4f baseColor = new Color4f(1.0f, 1.0f, 1.0f, 1.0f);

		while (header.offset < header.size) {
			ChunkHeader subChunkHeader = lwoReader.is.readChunkHeader();
			TextureChannelType surfaceType;
			{
				try {
					surfaceType = TextureChannelType.valueOf(subChunkHeader.id);
				} catch (RuntimeException ex) {
					surfaceType = TextureChannelType.UNKNOWN;
				}
			}

			lwoReader.debug("[SURFChunk] " + subChunkHeader.id + " [" + subChunkHeader.size + "]");
			lwoReader.checkChunkSize(header, subChunkHeader, 1);
			
			switch (surfaceType) {
			// Base color
			case COLR: {
				float r = lwoReader.is.readFloat(subChunkHeader);
				float g = lwoReader.is.readFloat(subChunkHeader);
				float b = lwoReader.is.readFloat(subChunkHeader);

				// The trailing variable-length index is consumed but not used.
				lwoReader.is.readVariableInt(subChunkHeader);
				baseColor = new Color4f(r, g, b, 1.0f);
			}
				break;

			// Diffuse level
			case DIFF: {
				final float diffuse = lwoReader.is.readFloat(subChunkHeader);
				lwoReader.is.readVariableInt(subChunkHeader);
				// An existing diffuse, for example one created earlier by TRAN, gets only its RGB
				// updated, so the alpha set from the transparency survives.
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
				lwoReader.is.readVariableInt(subChunkHeader);
				// Specular is rebuilt on every SPEC, so the last one wins.
				material.specular = new Color3f(baseColor.getR() * specular, baseColor.getG() * specular, baseColor.getB() * specular);
			}
				break;

			// Transparency
			case TRAN: {
				final float transparency = lwoReader.is.readFloat(subChunkHeader);
				// Skips whatever follows the transparency value inside the sub-chunk.
				lwoReader.skipDebug(subChunkHeader, 30);
				material.transparency = transparency;
				// Alpha is 1 minus transparency: 0.25 gives 0.75. Without an earlier DIFF, the
				// diffuse colour starts as white with that alpha.
				if (material.diffuse == null) {
					material.diffuse = new Color4f(1.0f, 1.0f, 1.0f, 1.0f - material.transparency);
				} else {
					material.diffuse.setA(1.0f - material.transparency);
				}
			}
				break;

			case RIMG:
				lwoReader.is.readVariableInt(subChunkHeader);
				break;

			case TIMG:
				lwoReader.is.readVariableInt(subChunkHeader);
				break;

			// Alpha
			case ALPH:
				lwoReader.is.readUnsignedShort(subChunkHeader); // mode
				// The alpha value is read only to move past it.
				float alpha = lwoReader.is.readFloat(subChunkHeader);
				break;

			case BLOK: // Texture
				ChunkBuilder.TextureMapRef textureBlock = readSurfaceBlock(subChunkHeader);
				// An unsupported or incomplete block yields null and is left out of the surface's
				// texture maps.
				if (textureBlock != null) {
					surfaceData.textureMaps.add(textureBlock);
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
	 * Reads the block header sub-chunk (its id gives the block type), its leading string and its
	 * own sub-chunks, where CHAN picks the map type. Any channel that is unsupported makes the
	 * method skip the rest of the block and return null. For IMAP and PROC a following texture-map
	 * sub-chunk is consumed; after that only IMAP goes on to read the image sub-chunks and returns
	 * the block, while every other type skips the rest and returns null.
	 */
	private ChunkBuilder.TextureMapRef readSurfaceBlock(ChunkHeader header) throws IOException {
		final ChunkBuilder.TextureMapRef textureBlock = new ChunkBuilder.TextureMapRef();
		// Starts as a Map with a null type, so a header without a CHAN sub-chunk fails the type
		// check further down and returns null.
		textureBlock.map = new Map();
		ChunkHeader subChunkHeader = lwoReader.is.readChunkHeader();
		SubBlockType blockType;
		try {
			blockType = SubBlockType.valueOf(subChunkHeader.id);
		} catch (RuntimeException ex) {
			blockType = SubBlockType.UNKNOWN;
		}

		lwoReader.debug("[BLOKChunk] " + subChunkHeader.id + " [" + subChunkHeader.size + "]");
		lwoReader.checkChunkSize(header, subChunkHeader, 1);
		
		final String blockId = lwoReader.is.readZeroTerminatedString(subChunkHeader);

		// Read all sub-child-chunks, parameters or textures...
		while (subChunkHeader.offset < subChunkHeader.size) {
			final ChunkHeader subChunkHeader2 = lwoReader.is.readChunkHeader();

			ChannelKey blockHeaderType;
			{
				try {
					blockHeaderType = ChannelKey.valueOf(subChunkHeader2.id);
				} catch (RuntimeException ex) {
					blockHeaderType = ChannelKey.UNKNOWN;
				}
			}

			lwoReader.debug("[BLOKHeaderChunk] " + subChunkHeader2.id + " [" + subChunkHeader2.size + "]");
			lwoReader.checkChunkSize(subChunkHeader, subChunkHeader2, 1);
			
			switch (blockHeaderType) {
			// Channel
			case CHAN:
				String channel = lwoReader.is.readId(subChunkHeader2, 4);
				SurfaceAttribute textureRole;
				{
					try {
						textureRole = SurfaceAttribute.valueOf(channel);
					} catch (RuntimeException ex) {
						textureRole = SurfaceAttribute.UNKNOWN;
					}
				}

				switch (textureRole) {
				case COLR: // BaseColor
				case DIFF: // Diffuse color
					// Each CHAN builds a fresh Map, so a later CHAN overrides an earlier one.
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.DIFFUSE;
					break;

				case LUMI: // Luminosity
					textureBlock.map = null;
					break;

				case SPEC: // Specular color
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.SPECULAR;
					break;

				case GLOS: // Glossiness
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.GLOSSINESS;
					break;

				case RIND: // Refractive index
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.REFRACT;
					break;

				case BUMP: // Bump
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.NORMAL;
					break;

				case REFL: // Reflection
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.REFLECT;
					break;

				case TRNL: // Translucency
					textureBlock.map = null;
					break;

				case TRAN: // Transparency
					textureBlock.map = new Map();
					textureBlock.map.type = Map.MapType.OPACITY;
					break;

				case UNKNOWN:
				default:
					textureBlock.map = null;
				}
				break;

			case ENAB:
				lwoReader.is.readUnsignedShort(subChunkHeader2);
				break;

			case UNKNOWN:
			default:
				lwoReader.skipDebug(subChunkHeader2, 75);
			}

			lwoReader.byteReadDebug(subChunkHeader, subChunkHeader2, 5);

			// Unsupported channel: skip the rest of the block
			if (textureBlock.map == null) {
				// Both the rest of the header and the rest of the whole block must be skipped so
				// that the surface loop in the caller resumes at the next sub-chunk boundary.
				lwoReader.skipDebug(subChunkHeader, 1);
				lwoReader.byteReadDebug(header, subChunkHeader, 2);
				lwoReader.skipDebug(header, 3);
				return null;
			}
		}

		lwoReader.byteReadDebug(header, subChunkHeader, 4);

		// Found a texture?
		if (textureBlock.map != null && textureBlock.map.type != null) {
			if (blockType == SubBlockType.IMAP || blockType == SubBlockType.PROC) {
				// Read Texture MAP
				final ChunkHeader subChunkHeader2 = lwoReader.is.readChunkHeader();
				TextureTag textureMap;
				{
					try {
						textureMap = TextureTag.valueOf(subChunkHeader2.id);
					} catch (RuntimeException ex) {
						textureMap = TextureTag.UNKNOWN;
					}
				}

				lwoReader.debug("[TexMapChunk] " + subChunkHeader2.id + " [" + subChunkHeader2.size + "]");
				lwoReader.checkChunkSize(header, subChunkHeader2, 1);
				
				// Every TMAP sub-chunk falls through to the default skip, so only the nesting is
				// walked and nothing is stored.
				if (textureMap == TextureTag.TMAP) {
					while (subChunkHeader2.offset < subChunkHeader2.size) {
						ChunkHeader curChunk3 = lwoReader.is.readChunkHeader();
						ItemChannelType textureSubType;
						try {
							textureSubType = ItemChannelType.valueOf(curChunk3.id);
						} catch (RuntimeException ex) {
							textureSubType = ItemChannelType.UNKNOWN;
						}

						lwoReader.debug("[TexMapSubChunk] " + curChunk3.id + " [" + curChunk3.size + "]");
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
			// A block with no map type is skipped in full so the caller stays aligned.
			lwoReader.skipDebug(header, 3);

			return null;
		}

		if (blockType == SubBlockType.IMAP) {
			while (header.offset < header.size) {
				final ChunkHeader subChunkHeader2 = lwoReader.is.readChunkHeader();

				TextureChunkType imageType;
				try {
					imageType = TextureChunkType.valueOf(subChunkHeader2.id);
				} catch (RuntimeException ex) {
					imageType = TextureChunkType.UNKNOWN;
				}

				lwoReader.debug("[IMAPChunk] " + subChunkHeader2.id + " [" + subChunkHeader2.size + "]");
				lwoReader.checkChunkSize(header, subChunkHeader2, 1);
				
				switch (imageType) {
				case IMAG:
					// The stored clip value is one-based and is made zero-based here, so 1 becomes
					// 0 and 0 becomes -1.
					textureBlock.clipIndex = lwoReader.is.readVariableInt(subChunkHeader2) - 1;
					break;

				default:
					break;
				}

				// Runs after every IMAP sub-chunk, IMAG included, to consume whatever that
				// sub-chunk still holds.
				lwoReader.skipDebug(subChunkHeader2, 75);
				lwoReader.byteReadDebug(header, subChunkHeader2, 4);
			}
		} else {
			// Only image-map blocks are turned into a texture; any other block type is skipped in
			// full and yields null.
			lwoReader.skipDebug(header, 75);

			return null;
		}

		return textureBlock;
	}

}
