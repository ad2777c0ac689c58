/*
 * Loads a program's settings from a UTF-8 key=value file when it is built, and writes them back in
 * saveSettings(). The constructor fixes the program folder first, then puts the settings file
 * there or in the home folder, and only then reads it. All callers share the one Settings object
 * that saveSettings() stores.
 */
package core.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import settings.Settings;

/**
 * Base of a program that keeps its settings in a file. The settings are loaded when it is built.
 */
public class Application {
	public static final Charset UTF8 = StandardCharsets.UTF_8;
	protected Settings settings = new Settings();
	private Path execPath;
	private Path settingsFile;

	/**
	 * @param execPath the program's folder, or null for the folder that holds its jar (or its
	 *            classes folder)
	 * @param settingsName the settings file's name
	 * @param inUserHome true to keep the settings file in the user's home folder instead of the
	 *            program's folder
	 */
	public Application(Path execPath, String settingsName, boolean inUserHome) {
		try {
			if (execPath == null) {
				// Parent of the code source: a jar at /opt/app/x.jar gives /opt/app.
				execPath = Paths.get(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
			}
			this.execPath = execPath;
			settingsFile = (inUserHome ? Paths.get(System.getProperty("user.home")) : execPath).resolve(settingsName);
			loadSettings();
		} catch (IOException | URISyntaxException e) {
			// A missing settings file ends up here: the trace is printed and the settings stay
			// empty, but the object is still built.
			e.printStackTrace();
		}
	}

	public Path getExecPath() {
		return execPath;
	}

	public Settings getSettings() {
		return settings;
	}

	public void loadSettings() throws IOException {
		try (Reader r = Files.newBufferedReader(settingsFile, UTF8)) {
			settings.load(r);
		}
	}

	public void saveSettings() throws IOException {
		try (Writer w = Files.newBufferedWriter(settingsFile, UTF8)) {
			settings.store(w, null);
		}
	}
}
