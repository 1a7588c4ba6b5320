/*
 * Callback that takes no arguments, returns nothing and runs through execute.
 */
package app.callback;

public interface Action {
	void execute();
}
