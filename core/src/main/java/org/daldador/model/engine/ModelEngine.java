/*
 * Holds global switches read across the engine: the renderer checks are compile-time constants,
 * while the reader and writer flags are mutable statics that other code may change at run time.
 */
package org.daldador.model.engine;

import org.daldador.model.reader.ModelReaderPlugins;

public final class ModelEngine
{
	// Renderer
	public final static boolean		RENDERER_ASSERT					= false;
	public final static boolean		RENDERER_VERIFY					= false;

	// Plugins
	public static boolean			LIGHTING_ACCURATE				= false;
	public static boolean			READER_READNORMALS				= false;
	public static boolean			READER_3DS_CORRECTSHININESS		= true;
	public static boolean			READER_3DS_SWAPPOSITION			= true;
	public static boolean			READER_MD3_SWAPPOSITION			= true;
	public static boolean			READER_OBJ_REGROUPSUBMESHES		= false;

	// Writers
	public static boolean			WRITER_WRITENORMALS				= false;
	public static boolean			WRITER_3DS_SWAPPOSITION			= false;

	/**
	 * The default reader plugin set is created when the class loads and is shared by every reader
	 * that looks it up here.
	 */
	public static ModelReaderPlugins MODELREADER_PLUGINS			= ModelReaderPlugins.createDefault();
}
