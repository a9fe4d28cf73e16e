/*
 * Holds three consecutive int constants, each assigned once in the static initializer.
 */
package resourceids;

public abstract class TripleResourceIds {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2131165336;
        secondId = 2131165337;
        thirdId = 2131165338;
    }
}
