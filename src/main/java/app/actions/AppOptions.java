/*
 * One global mutable flag that stays false until some code assigns it, and every reader sees that
 * same value.
 */
package app.actions;

/**
 * Options that depend on the edition. eventListAllowed gives the default for loading the
 * actions list (the stored choice wins); EclipseService sets it from the package name, which
 * contains "free" in the free edition.
 */
public class AppOptions {
    public static boolean eventListAllowed = false;
}
