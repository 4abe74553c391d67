// Stand-in for the host's log com.taldanix.regulus.logging.Log: CSV lines to logs/<tag>.csv, rollLog starts a new file.
package com.taldanix.regulus.logging;

import com.taldanix.regulus.services.Service;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

public class Log {
	public enum Level {
		INFO, WARNING, SEVERE
	}

	private static final Path FOLDER = Paths.get(System.getProperty("winch.logs", "logs"));
	private final Service owner;
	private final Path file;
	private boolean csvStyle = false;
	private PrintWriter out;

	public Log(Service owner, String tag) {
		this.owner = owner;
		this.file = FOLDER.resolve(tag + ".csv");
	}

	public void setCSVstyle(boolean csv) {
		this.csvStyle = csv;
	}

	/** Nothing is compressed here. */
	public void setCompressedOutput(boolean compressed) {
	}

	/** Moves the current file aside with a time stamp; the next line starts a new one. */
	public synchronized void rollLog() throws IOException {
		if (out != null)
			out.close();
		out = null;
		if (Files.exists(file))
			Files.move(file, file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis()),
					StandardCopyOption.REPLACE_EXISTING);
	}

	public void log(String tag, Object... values) {
		log(Level.INFO, tag, values);
	}

	public synchronized void log(Level level, String tag, Object... values) {
		StringBuilder sb = new StringBuilder(Instant.now().toString()).append(csvStyle ? "," : " ").append(level);
		for (Object v : values)
			sb.append(csvStyle ? "," : " ").append(v);
		try {
			if (out == null) {
				Files.createDirectories(FOLDER);
				out = new PrintWriter(new FileWriter(file.toFile(), true), true);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		out.println(sb);
	}
}
