/*
 * Typed reads over string properties. getInt throws NumberFormatException on a missing or
 * non-numeric value; getBoolean gives false unless the value is true, in any case.
 */
package settings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Key=value settings, read and written by core.io.Application.
 */
public class Settings extends Properties {
	private static final long serialVersionUID = 1L;

	public int getInt(String key) {
		return Integer.parseInt(getProperty(key));
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getProperty(key));
	}

	public Path getPath(String key) {
		return Paths.get(getProperty(key));
	}

	/**
	 * Stores an int, boolean or Path as its text.
	 */
	public void set(String key, Object value) {
		// A null value is stored as the text null.
		setProperty(key, String.valueOf(value));
	}
}
