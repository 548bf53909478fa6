/*
 * Static icon coordinates shared by both overlay services and TransparentActivity.
 */
package testscanner.solutions.web.simplex.touchblocker;

public class GlobalSettings {
    public static int iconPosX;
    public static int iconPosY;
}
