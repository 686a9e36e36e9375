package app.actions;

/**
 * Options that depend on the edition. eventListAllowed gates loading the actions list, a
 * feature of the paid edition; EclipseService sets it from the package name, which contains
 * "free" in the free edition.
 */
public class AppOptions {
    public static boolean eventListAllowed = false;
}
