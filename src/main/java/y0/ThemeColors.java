package y0;

import com.evvitro.loudplayer.R;

/**
 * The theme styles the app ships, by the index saved in the "Theme" preference.
 */
public enum ThemeColors {
    DEFAULT(R.style.AppTheme),
    BLUE(R.style.AppTheme_Blue),
    RED(R.style.AppTheme_Red);

    private final int styleRes;

    ThemeColors(int styleRes) {
        this.styleRes = styleRes;
    }

    /**
     * Any index outside the list gives DEFAULT; reordering the constants changes which theme a
     * saved index picks.
     */
    public static ThemeColors forIndex(int index) {
        ThemeColors[] themes = values();
        if (index < 0 || index >= themes.length)
            return DEFAULT;
        return themes[index];
    }

    public int getStyleRes() {
        return styleRes;
    }
}
