package app.ui.theme;

import yinga.media.tz.R;

/**
 * The app's colour themes; the stored value is the constant's name.
 */
public enum AppTheme {
    /**
     * Renaming a constant orphans stored choices; reordering or adding constants does not.
     */
    LIGHT_BLUE(R.color.theme_light_blue),
    INDIGO(R.color.theme_indigo),
    TEAL(R.color.theme_teal),
    GREEN(R.color.theme_green),
    AMBER(R.color.theme_amber),
    RED(R.color.theme_red),
    DARK(R.color.theme_dark);

    public final int colorRes;

    AppTheme(int colorRes) {
        this.colorRes = colorRes;
    }
}
