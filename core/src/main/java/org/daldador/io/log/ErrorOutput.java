package org.daldador.io.log;

/**
 * Error messages on standard error, prefixed with their level.
 */
public final class ErrorOutput
{
	public enum ErrorLevel
	{
		/**
		 * The only level; its name appears as the prefix "[Low]".
		 */
		Low
	}


	private ErrorOutput()
	{
	}

	public static void println(ErrorLevel level, String text)
	{
		System.err.println("[" + level + "] " + text);
	}

	/**
	 * Formatter syntax; the line is ended unless the text already ends with a newline. A bad
	 * format is reported as in DebugOutput.printf.
	 */
	public static void printf(ErrorLevel level, String format, Object... args)
	{
		String text = DebugOutput.format(format, args);
		// A format ending in %n produces the platform line separator, which ends with "\n", so no
		// blank line is added.
		System.err.print("[" + level + "] " + text + (text.endsWith("\n") ? "" : System.lineSeparator()));
	}
}
