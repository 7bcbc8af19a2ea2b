/*
 * Exposes one view id as a static int set when the class loads.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int VIEW_ID;

    static {
        VIEW_ID = 2131297376;
    }
}
