/*
 * Checks the summary that ReadModel prints, once for a sample file read in the same process and
 * once for files read in a child Java process, where a failing read may end the process through
 * System.exit.
 */
package org.daldador.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadModelTest
{
	@Test
	void printsTheSampleMeshesMaterialsAndBounds()
	{
		// Standard output is swapped for a buffer and put back in finally, so a failing read does
		// not leave later tests writing into it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			ReadModel.main(new String[] {"sample/crate.obj"});
		}
		finally
		{
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("mesh crate (MESH): 8 vertices, 8 faces, material 0"), text);
		assertTrue(text.contains("SUB_MESH): 8 vertices, 4 faces, material 1"), text);
		assertTrue(text.contains("DIFFUSE map crate_wood.png"), text);
		assertTrue(text.contains("bounds (-0.5, -0.5, -0.5) to (0.5, 0.5, 0.5)"), text);
	}

	/** Runs the program in a process of its own (a failed read exits); returns what it printed. */
	private static String run(Path file) throws Exception
	{
		// The same Java home and class path run ReadModel in a new process, and error output is
		// merged in so the failure message is captured too.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ReadModel.class.getName(), file.toString())
				.redirectErrorStream(true).start();
		// Reading to the end before waitFor keeps the child from stalling on a full pipe.
		String text = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return text;
	}

	@Test
	void readsAnImageAsATerrainOneUnitHighOnAOneUnitGrid(@TempDir Path dir) throws Exception
	{
		// A 4 by 3 image with one white pixel: on a one unit grid, x spans 0 to 3 and z spans 0 to
		// 2, and the white pixel reaches the height of 1.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 0, 0xFFFFFF);
		ImageIO.write(image, "png", dir.resolve("hill.png").toFile());

		String text = run(dir.resolve("hill.png"));
		assertTrue(text.contains("bounds (0.0, 0.0, 0.0) to (3.0, 1.0, 2.0)"), text);
	}

	@Test
	void printsTheExceptionOfAReadThatFailsWithoutMessage(@TempDir Path dir) throws Exception
	{
		// A truncated file: reading its header ends in an EOFException, which has no message.
		Files.writeString(dir.resolve("cut.md2"), "IDP2");

		String text = run(dir.resolve("cut.md2"));
		assertTrue(text.contains("cut.md2: java.io.EOFException"), text);
	}
}
