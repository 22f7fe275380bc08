/*
 * Checks how Stream joins a folder and a name and opens the result, whether a plain file, a
 * classpath resource or an entry inside a zip addressed by a jar: URL, and that each failure
 * surfaces as IOException. The static separator helpers and the extension parsing are tested on
 * their own.
 */
package org.daldador.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamTest
{
	@TempDir
	Path dir;

	/**
	 * Opens a new stream on each call and closes it after reading all bytes as UTF-8.
	 */
	private static String read(Stream stream) throws IOException
	{
		try(InputStream in = stream.openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void extensionOf()
	{
		// Only the text after the last dot of the name counts, case kept; a dot in a folder, as in
		// models.v2, gives no extension.
		assertEquals("MD3", new Stream("models/head.MD3").extensionOf());
		assertEquals("png", new Stream("sky.tar.png").extensionOf());
		assertEquals("", new Stream("models.v2/head").extensionOf());
		assertEquals("", new Stream("head").extensionOf());
		assertEquals("", new Stream(null).extensionOf());
		assertEquals("obj", new Stream(null, "a.obj").extensionOf());
	}

	@Test
	void separators()
	{
		// A separator is added only when none ends the string, a backslash counting as one; null
		// becomes the empty string.
		assertEquals("a/", Stream.appendsSeparator("a"));
		assertEquals("a\\", Stream.appendsSeparator("a\\"));
		assertEquals("", Stream.appendsSeparator(null));
		assertEquals("a", Stream.removeLastSeparator("a/"));
		assertEquals("a", Stream.removeLastSeparator("a\\"));
		assertEquals("a", Stream.removeLastSeparator("a"));
	}

	@Test
	void opensFilesWithEitherSeparator() throws IOException
	{
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("sub/a.mtl"), "newmtl x");
		// Backslashes in the name or in the folder reach the same file as forward slashes.
		assertEquals("newmtl x", read(new Stream(dir.toString(), "sub\\a.mtl")));
		assertEquals("newmtl x", read(new Stream(dir + "\\", "sub/a.mtl")));
		assertEquals("newmtl x", read(new Stream(dir + "/sub/a.mtl")));
		// Each call gives a fresh stream from the start.
		Stream stream = new Stream(null, dir.resolve("sub/a.mtl").toString());
		assertEquals(read(stream), read(stream));
		assertEquals("file", stream.buildURL().getProtocol());
	}

	@Test
	void missingFileThrowsIOException()
	{
		assertThrows(IOException.class, () -> new Stream(dir.toString(), "missing.obj").openStream());
		// A null name also ends in IOException rather than another exception type.
		assertThrows(IOException.class, () -> new Stream(null).openStream());
		assertThrows(IOException.class, () -> new Stream("jar:" + dir.toUri() + "none.zip!/a").openStream());
	}

	@Test
	void resolvesResourcesBesideTheClasses() throws IOException
	{
		// The name is the test's own compiled class, reached as a classpath resource.
		String name = StreamTest.class.getName().replace('.', '/') + ".class";
		try(InputStream in = new Stream("/" + name).openStream())
		{
			assertNotNull(in);
		}
		try(InputStream in = new Stream("org\\daldador", "io/StreamTest.class").openStream())
		{
			assertNotNull(in);
		}
	}

	@Test
	void opensANameInsideAZipGivenAsJarFolder() throws IOException
	{
		// The archive name holds spaces, which must survive buildURL and the jar: URL built from
		// it.
		Path zip = dir.resolve("model with space.jma");
		try(OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out))
		{
			z.putNextEntry(new ZipEntry("skin.tga"));
			z.write(new byte[]{1, 2, 3});
			z.closeEntry();
		}
		// As JMAReader: the URL of the opened file becomes a jar: texture folder.
		String folder = "jar:" + new Stream(dir.toString(), zip.getFileName().toString()).buildURL() + "!/";
		// The folder ends in "!/", so the name is joined as an entry path inside the archive.
		try(InputStream in = new Stream(folder, "skin.tga").openStream())
		{
			assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
		}
		assertThrows(IOException.class, () -> new Stream(folder, "missing.tga").openStream());
	}
}
