package async;

/**
 * The result of an asynchronous operation, as handed out by a TaskSource.
 */
public interface AsyncResult {}
