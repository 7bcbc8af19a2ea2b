package app.time;

/**
 * The input a Task runs on.
 */
public interface TaskInput {
}
