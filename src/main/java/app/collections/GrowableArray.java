/*
 * Keeps an AtomicReferenceArray behind a volatile reference. get returns null past the end. set
 * copies everything into a larger array when the index does not fit. Each method reads the
 * reference once, so it works on a single snapshot.
 */
package app.collections;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.ranges.RangesKt;

public final class GrowableArray {
  private volatile AtomicReferenceArray<Object> array;

  public GrowableArray(int capacity) {
    array = new AtomicReferenceArray<Object>(capacity);
  }

  public final int capacity() {
    return array.length();
  }

  public final Object get(int index) {
    AtomicReferenceArray<Object> current = array;
    return index < current.length() ? current.get(index) : null;
  }

  public final void set(int index, Object value) {
    AtomicReferenceArray<Object> current = array;
    int len = current.length();

    if (index < len) {
      current.set(index, value);
    } else {
      // New length is the larger of index+1 and double the old length. Length 4 with index 5 gives
      // 8, and index 20 gives 21.
      AtomicReferenceArray<Object> grown =
          new AtomicReferenceArray<Object>(RangesKt.coerceAtLeast(index + 1, len * 2));

      int i = 0;
      while (i < len) {
        grown.set(i, current.get(i));
        i++;
      }
      grown.set(index, value);
      array = grown;
    }
  }
}
