package lang.arrays;

import java.lang.reflect.Array;

public class ArrayUtils {
    /**
     * <p>
     * Clones an array returning a typecast result and handling {@code null}.
     * </p>
     *
     * <p>
     * This method returns {@code null} for a {@code null} input array.
     * </p>
     *
     * @param <T>
     *            the component type of the array
     * @param array
     *            the array to clone, may be {@code null}
     * @return the cloned array, {@code null} if {@code null} input
     */
    public static <T> T[] copyArray(final T[] array) {
	if (array == null) {
	    return null;
	}
	// clone() is shallow: the copy shares element references with the input.
	return array.clone();
    }
    
    /**
     * <p>
     * Produces a new array holding the elements of the first array followed by
     * the elements of the second. If either array is {@code null}, a copy of
     * the other one is returned.
     * </p>
     *
     * @param <T>
     *            the component type of the array
     * @param array1
     *            the first array, may be {@code null}
     * @param array2
     *            the second array, may be {@code null}
     * @return the joined array
     * @throws IllegalArgumentException
     *             if the elements of the second array cannot be stored in an
     *             array of the first array's component type
     */
    public static <T> T[] concat(final T[] array1, final T... array2) {
        // One null side yields a copy of the other, never the argument itself; both null yields
        // null.
        if (array1 == null) {
            return copyArray(array2);
        }
        if (array2 == null) {
            return copyArray(array1);
        }
        // The result takes array1's runtime component type, so a String[] of 3 joined with an
        // Object[] of 2 is a String[] of length 5.
        final Class<?> type1 = array1.getClass().getComponentType();
        @SuppressWarnings("unchecked") // OK, because array is of type T
        final T[] joinedArray = (T[]) Array.newInstance(type1, array1.length + array2.length);
        // This copy cannot fail on element type, since source and target share a component type.
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        try {
            System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        } catch (final ArrayStoreException ase) {
            final Class<?> type2 = array2.getClass().getComponentType();
            // Only an element-type mismatch is rewrapped; any other ArrayStoreException is
            // rethrown as it is.
            if (!type1.isAssignableFrom(type2)) {
                throw new IllegalArgumentException("Cannot store " + type2.getName() + " in an array of "
                        + type1.getName(), ase);
            }
            throw ase;
        }
        return joinedArray;
    }
}
