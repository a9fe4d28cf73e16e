package errorhandling;

import coroutines.ContextBase;
import coroutines.ContextFeature;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The public constructor only takes a marker argument and delegates to the private one.
 */
public abstract class AbstractErrorContext extends ContextBase implements ContextFeature {

    /**
     * The marker value is ignored; it only selects this constructor.
     */
    public AbstractErrorContext(DefaultConstructorMarker marker) {
        this();
    }

    private AbstractErrorContext() {}

}
