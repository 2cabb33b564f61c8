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
    AtomicReferenceArray<Object> aa = array;
    return index < aa.length() ? aa.get(index) : null;
  }

  public final void set(int index, Object value) {
    AtomicReferenceArray<Object> aa = array;
    int len = aa.length();

    if (index < len) {
      aa.set(index, value);
    } else {
      AtomicReferenceArray<Object> b =
          new AtomicReferenceArray<Object>(RangesKt.coerceAtLeast(index + 1, len * 2));

      int i = 0;
      while (i < len) {
        b.set(i, aa.get(i));
        i++;
      }
      b.set(index, value);
      array = b;
    }
  }
}
