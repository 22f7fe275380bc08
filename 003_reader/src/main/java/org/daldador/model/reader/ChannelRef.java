package org.daldador.model.reader;

public final class ChannelRef {
	public String name;
	/**
	 * Starts at 0xFFFFFFFF, which is -1 as a signed int.
	 */
	public int index = 0xFFFFFFFF;
	public int offset;
	public int length;
}
