package org.daldador.visibility;

/**
 * Flags combine; for example, 0x12 asks for an axis-aligned sphere.
 */
public interface IBoundable
{
	/**
	 * Flag bits: 0x10 axis aligned, 0x20 oriented, 0x02 sphere instead of box, 0x100 visible
	 * parts only; implementors may add scope bits. Returns null when there is no such volume.
	 */
	public IBoundingVolume getBoundingVolume(int flags);
}
