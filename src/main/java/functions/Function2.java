package functions;

/**
 * A function of two arguments.
 */
public interface Function2 {

    Object invoke(Object first, Object second);
}
