/*
 * Caches the enum constant name of the LIGHT_BLUE theme as a string.
 */
package app.ads;

import app.ui.theme.AppTheme;

public class ThemeConstants {
	public final static String lightBlueName = AppTheme.LIGHT_BLUE.name();
}
