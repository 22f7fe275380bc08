/*
 * parent starts as 0xFFFFFFFF, which is -1 as an int.
 */
package org.daldador.model.reader;

public final class Md5Hierarchy {
	public String name;
	public int parent = 0xFFFFFFFF;
	public int flags;
	public int startIndex;
}
