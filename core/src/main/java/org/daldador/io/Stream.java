package org.daldador.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A named resource: a URL (jar:, file:, ...), else a resource beside the library's classes, else a
 * file path. Both '/' and '\' are accepted as separators; the path may be null.
 */
public class Stream
{
	private final String path;


	public Stream(String path)
	{
		// Backslashes become '/' here, so extensionOf and the class path lookup see one separator.
		this.path = (path == null ? null : path.replace('\\', '/'));
	}

	/**
	 * A null or empty folder means the name alone.
	 */
	public Stream(String folder, String name)
	{
		// For example, "models" and "a.obj" give "models/a.obj". A folder ending in '\' gets no
		// second separator.
		this(folder == null || folder.isEmpty() || name == null ? name : appendsSeparator(folder) + name);
	}

	/**
	 * Adds '/' unless the folder already ends with '/' or '\'; null or empty gives "".
	 */
	public static String appendsSeparator(String folder)
	{
		if(folder == null || folder.isEmpty()) return "";
		return (folder.endsWith("/") || folder.endsWith("\\")) ? folder : folder + "/";
	}

	/**
	 * Removes one trailing '/' or '\'; null gives "".
	 */
	public static String removeLastSeparator(String folder)
	{
		if(folder == null) return "";
		// Only one separator is removed: "a//" gives "a/".
		return (folder.endsWith("/") || folder.endsWith("\\")) ? folder.substring(0, folder.length() - 1) : folder;
	}

	/**
	 * Text after the last dot of the last path segment, case kept; "" when there is none.
	 */
	public String extensionOf()
	{
		if(path == null) return "";
		int dot = path.lastIndexOf('.');
		// "/x/y.tar.gz" gives "gz"; "dir.v1/readme" gives "", because that dot lies before the
		// last '/'.
		return (dot < 0 || dot < path.lastIndexOf('/')) ? "" : path.substring(dot + 1);
	}

	/**
	 * The URL of the first way that finds something: the path itself as a URL, a class path
	 * resource, then an existing file.
	 */
	public URL buildURL() throws IOException
	{
		if(path == null || path.isEmpty()) throw new FileNotFoundException("No path given");
		// The scheme needs at least two characters, so a drive path such as "C:/data/a.obj" is not
		// taken as a URL.
		if(path.matches("[A-Za-z][A-Za-z0-9+.-]+:.*"))
		{
			try
			{
				return new URL(path);
			}
			catch(MalformedURLException e)
			{
				// unknown protocol: try the other ways
			}
		}
		ClassLoader loader = Stream.class.getClassLoader();
		// getClassLoader() returns null for a class loaded by the bootstrap loader.
		if(loader == null) loader = ClassLoader.getSystemClassLoader();
		// Class path resource names take no leading '/', so one is stripped.
		URL resource = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
		if(resource != null) return resource;
		// Plain files are tried only after the class path, so a resource of the same name wins.
		File file = new File(path);
		if(file.exists()) return file.toURI().toURL();
		throw new FileNotFoundException(path);
	}

	/**
	 * A new stream on each call; the caller closes it.
	 */
	public InputStream openStream() throws IOException
	{
		return buildURL().openStream();
	}
}
