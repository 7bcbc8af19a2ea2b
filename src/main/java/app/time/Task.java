package app.time;

import e9.d_2;

/**
 * Single operation taking its input and a continuation argument; the result is untyped.
 */
public interface Task {
	Object run(TaskInput input, d_2 continuation);
}
