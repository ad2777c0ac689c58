/*
 * Called on SingleInstance's daemon listener thread, once per connection.
 */
package singleInstance;

/**
 * Takes the arguments of a second start of the program.
 */
public interface SingleInstanceHandler {
	void passArguments(String[] args);
}
