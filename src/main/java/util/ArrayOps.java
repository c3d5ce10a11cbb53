/*
 * Arrays.copyOf keeps a's element type, so items of b that do not fit it make arraycopy throw
 * ArrayStoreException.
 */
package util;

import java.util.Arrays;

public final class ArrayOps {
    /** Returns a new array of a's runtime type holding the items of a, then those of b. */
    public static <T> T[] concat(T[] a, T[] b) {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
