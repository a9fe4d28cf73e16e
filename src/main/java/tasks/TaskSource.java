/*
 * Gives access to an AsyncResult task, either through getTask with a force flag or through
 * getCachedTask.
 */
package tasks;

import async.AsyncResult;

public interface TaskSource {

    public AsyncResult getTask(boolean force);
    public AsyncResult getCachedTask();

}
