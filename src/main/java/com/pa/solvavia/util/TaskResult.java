/*
 * Carries the outcome of background work: a value or an error, plus counts of completed and failed
 * tasks that start at 0.
 */
package com.pa.solvavia.util;

public final class TaskResult<T> {
    public T value;
    public Exception error;
    private boolean hasError = false;
    public int failedTasks = 0;
    public int completedTasks = 0;

    public TaskResult(Exception error) {
        this.error = error;
        this.hasError = true;
    }

    public TaskResult(T value) {
        this.value = value;
    }
}
