package org.daldador.terrain;

import java.io.IOException;

import org.daldador.io.Stream;
import org.daldador.math.Vector3f;
import org.daldador.texture.ITexture;
import org.daldador.texture.TextureReader;
import org.daldador.visibility.BoundingBox;

/**
 * A grid of heights read from an image, one per pixel: column x, row y. A pixel's intensity (the
 * mean of R, G and B) maps 0 to minHeight and 255 to maxHeight.
 */
public class Heightmap
{
	/** Distance between two grid columns or rows in x and z, used by ModelUtil.createTerrain. */
	public float SCALE = 1.0f;

	private final int columns;
	private final int rows;
	/**
	 * minHeight is used only while the constructor fills heights and is not kept.
	 */
	private final float maxHeight;
	private final float[] heights;


	public Heightmap(Stream image, float minHeight, float maxHeight) throws IOException
	{
		ITexture texture = new TextureReader().read(image);
		columns = texture.getWidth();
		rows = texture.getHeight();
		this.maxHeight = maxHeight;
		heights = new float[columns * rows];
		for(int row = 0; row < rows; row++)
		{
			for(int column = 0; column < columns; column++)
			{
				int color = texture.getColor(0, column, row);
				// Alpha is masked out. For 0xFF8040C0: (128+64+192)/765 = 0.502, so with minHeight
				// 0 and maxHeight 10 the height is about 5.02.
				float intensity = ((color >> 16 & 0xFF) + (color >> 8 & 0xFF) + (color & 0xFF)) / (3 * 255.0f);
				// Row-major order: index = row * columns + column. A minHeight above maxHeight
				// inverts the map, so brighter means lower.
				heights[row * columns + column] = minHeight + intensity * (maxHeight - minHeight);
			}
		}
	}

	/**
	 * A new box from (0, 0, 0) to (columns, maxHeight, rows): x and z count grid points, y is in
	 * height units.
	 */
	public BoundingBox getGridBounds()
	{
		return new BoundingBox(new Vector3f(0.0f, 0.0f, 0.0f), new Vector3f(columns, maxHeight, rows));
	}

	public float getGridHeight(int column, int row)
	{
		// Needed because the flat index alone would wrap; column == columns on row 0 would read
		// row 1, column 0 without an exception.
		if(column < 0 || column >= columns || row < 0 || row >= rows)
			throw new IndexOutOfBoundsException("Grid point (" + column + ", " + row + ") outside " + columns + "x" + rows);
		return heights[row * columns + column];
	}
}
