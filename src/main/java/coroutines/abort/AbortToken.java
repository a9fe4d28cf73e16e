package coroutines.abort;

/**
 * Identifies the owner of an abort; tokens are compared by identity only.
 */
public class AbortToken {}
