package errorhandling;

import coroutines.ContextBase;
import coroutines.ContextFeature;

import markers.ConstructorMarker;

/**
 * The public constructor only takes a marker argument and delegates to the private one.
 */
public abstract class AbstractErrorContext extends ContextBase implements ContextFeature {

    /**
     * The marker value is ignored; it only selects this constructor.
     */
    public AbstractErrorContext(ConstructorMarker errorContext) {
        this();
    }

    private AbstractErrorContext() {}

}
