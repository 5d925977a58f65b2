/*
 * Supplies the app's colors: four fixed accent and status colors, plus background, surface and
 * text colors that switch between dark and light palettes to follow the system night mode. The
 * configuration is checked again on each call, so no theme state is cached.
 */
package pro.buildmanager.ucphone;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

/** Тёмная/светлая тема по системной uiMode. Цвета звонков фиксированные. */
public class Theme {
    public static final int ACCENT = Color.parseColor("#2563eb");
    public static final int GREEN  = Color.parseColor("#16a34a");
    public static final int RED    = Color.parseColor("#dc2626");
    public static final int GRAY   = Color.parseColor("#6b7280");

    public static boolean isDark(Context ctx) {
        // The mask isolates the night bits, so both an undefined night mode and the "no" value
        // count as light.
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
    public static int bg(Context ctx)     { return Color.parseColor(isDark(ctx) ? "#0b0f16" : "#f5f6f8"); }
    public static int surface(Context ctx){ return Color.parseColor(isDark(ctx) ? "#151b26" : "#ffffff"); }
    public static int fg(Context ctx)     { return Color.parseColor(isDark(ctx) ? "#f2f4f8" : "#111827"); }
    public static int muted(Context ctx)  { return Color.parseColor(isDark(ctx) ? "#9aa4b2" : "#6b7280"); }
    public static int hint(Context ctx)   { return Color.parseColor(isDark(ctx) ? "#5b6472" : "#9aa4b2"); }
    public static int listText(Context ctx){ return Color.parseColor(isDark(ctx) ? "#e5e7eb" : "#1f2937"); }
    /**
     * Text on the accent color is white in both themes.
     */
    public static int onAccent()          { return Color.WHITE; }
}
