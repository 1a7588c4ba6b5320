/*
 * Callback given an int selector and its new enabled state.
 */
package app.callback;

public interface ToggleListener {
	void onToggle(int which, boolean enabled);
}
