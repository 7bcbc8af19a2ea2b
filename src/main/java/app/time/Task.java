/*
 * Declares one suspending operation, run, which takes a TaskInput and resumes through the given
 * Continuation.
 */
package app.time;

import kotlin.coroutines.Continuation;

public interface Task {
	Object run(TaskInput input, Continuation continuation);
}
