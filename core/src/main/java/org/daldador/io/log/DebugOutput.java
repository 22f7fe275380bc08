package org.daldador.io.log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Debug messages on standard output.
 */
public final class DebugOutput
{
	private DebugOutput()
	{
	}

	/**
	 * Formatter syntax, no newline added. A bad format is printed as it is, with its arguments
	 * and the error, instead of throwing.
	 */
	public static void printf(String format, Object... args)
	{
		System.out.print(format(format, args));
	}

	public static void println(String text)
	{
		System.out.println(text);
	}

	public static void printStack(Throwable t)
	{
		t.printStackTrace(System.out);
	}

	/**
	 * A bad format gives the format, the arguments and the error on one line.
	 */
	static String format(String format, Object[] args)
	{
		try
		{
			// A null format throws NullPointerException, which is not caught here.
			return String.format(format, args);
		}
		catch(IllegalFormatException e)
		{
			// trim drops a trailing newline in the format, so the added line separator ends the
			// message only once.
			return format.trim() + " " + Arrays.toString(args) + " (bad format: " + e + ")" + System.lineSeparator();
		}
	}
}
