package org.daldador.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ReadModelTest
{
	@Test
	void printsTheSampleMeshesMaterialsAndBounds()
	{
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
}
