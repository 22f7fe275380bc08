/*
 * Derives the box of one of eight octants of a parent box. The child center moves a quarter of the
 * parent size along each axis, toward +y for top, -x for left and +z for front, and the size is
 * halved.
 */
package org.daldador.model;

import org.daldador.math.Vector3f;
import org.daldador.visibility.BoundingBox;

final class OctantBounds
{

	private OctantBounds()
	{
	}

	static enum Octant
	{
		TOP_LEF_FRO, TOP_LEF_BAC, TOP_RIG_BAC, TOP_RIG_FRO, BOT_LEF_FRO, BOT_LEF_BAC, BOT_RIG_BAC, BOT_RIG_FRO;

		/**
		 * Linear search by ordinal; a value outside 0 to 7 throws.
		 */
		public static Octant fromOrdinal(int ord)
		{
			Octant[] vals = values();
			for(int i = 0; i < vals.length; i++)
			{
				if(vals[i].ordinal() == ord)
				{
					return vals[i];
				}
			}

			throw new RuntimeException();
		}
	};

	public static BoundingBox octantBox(BoundingBox parent, Octant octant)
	{
		Vector3f size = parent.getSize();

		Vector3f center = parent.getCenter();

		float x = center.getX();
		float y = center.getY();
		float z = center.getZ();

		float cx = size.getX() / 4.0f;
		float cy = size.getY() / 4.0f;
		float cz = size.getZ() / 4.0f;

		Vector3f newcenter;

		switch(octant)
		{
			case TOP_LEF_FRO:
				newcenter = new Vector3f(x - cx, y + cy, z + cz);
				break;
			case TOP_LEF_BAC:
				newcenter = new Vector3f(x - cx, y + cy, z - cz);
				break;
			case TOP_RIG_BAC:
				newcenter = new Vector3f(x + cx, y + cy, z - cz);
				break;
			case TOP_RIG_FRO:
				newcenter = new Vector3f(x + cx, y + cy, z + cz);
				break;
			case BOT_LEF_FRO:
				newcenter = new Vector3f(x - cx, y - cy, z + cz);
				break;
			case BOT_LEF_BAC:
				newcenter = new Vector3f(x - cx, y - cy, z - cz);
				break;
			case BOT_RIG_BAC:
				newcenter = new Vector3f(x + cx, y - cy, z - cz);
				break;
			case BOT_RIG_FRO:
				newcenter = new Vector3f(x + cx, y - cy, z + cz);
				break;
			default:
				throw new RuntimeException("Invalid node");
		}

		// Example: parent center (0,0,0) and size (8,4,2) give TOP_RIG_FRO center (2,1,0.5) and
		// size (4,2,1).
		return BoundingBox.create(newcenter, parent.getSize().divide(2.0f));
	}

}
