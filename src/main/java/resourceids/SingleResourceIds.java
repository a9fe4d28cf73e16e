/*
 * Holds one int constant, assigned once in the static initializer.
 */
package resourceids;

public abstract class SingleResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2130969639;
    }
}
