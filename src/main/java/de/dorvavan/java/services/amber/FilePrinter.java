package de.dorvavan.java.services.amber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes the trace of an Amber firmware update to amber.log in the temp directory.
 */
public class FilePrinter {

	private static PrintStream out;

	public static synchronized void println() {
		stream().println();
	}

	public static synchronized void printf(String format, Object... args) {
		stream().printf(format, args);
	}

	private static PrintStream stream() {
		if (out == null) {
			try {
				out = new PrintStream(new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "amber.log"), true), true);
			} catch (IOException e) {
				out = System.out;
			}
		}
		return out;
	}
}
