package app.util

// Creates a new array with the same element type as [reference]; its elements start out null.
@Suppress("UNCHECKED_CAST")
fun <T> arrayOfNulls(reference: Array<T>, size: Int): Array<T> =
	java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>

/**
 * Only an end beyond size is rejected; a negative index or one below a start index passes this
 * check.
 */
fun checkToIndex(toIndex: Int, size: Int) {
	if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}
