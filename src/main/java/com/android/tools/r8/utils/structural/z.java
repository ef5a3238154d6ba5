/*
 * Spec for mz maps with Integer keys: comparison hands both maps to xe.a with the element
 * comparator, and writing emits each key followed by its value through the element writer.
 */
package com.android.tools.r8.utils.structural;

import com.android.tools.r8.internal.RK;
import com.android.tools.r8.internal.mz;
import com.android.tools.r8.internal.xe;

import java.util.ArrayList;

public final class z implements u {

  public final v a;
  public final w b;

  public z(RK elementComparator, RK elementWriter) {
    this.a = elementComparator;
    this.b = elementWriter;
  }

  @Override
  public final int a(Object xs, Object ys, a itemComparator) {
    return a((mz) xs, (mz) ys, itemComparator);
  }

  @Override
  public final void a(Object element, o visitor) {
    a((mz) element, visitor);
  }

  /**
   * Compared by xe.a using the element comparator; itemComparator is passed through for nested
   * values.
   */
  public final int a(mz xs, mz ys, a itemComparator) {
    v elementComparator = this.a;
    return xe.a(xs, ys, (first, second) -> elementComparator.a(first, second, itemComparator));
  }

  public final void a(mz element, o visitor) {
    // Keys are sorted ascending so the written stream does not depend on the map's iteration
    // order; keys {5, 2} are written as 2 and its value, then 5 and its value.
    ArrayList<Integer> keysList = new ArrayList<>(element.keySet());
    keysList.sort(Integer::compareTo);
    for (int key : keysList) {
      ((q) visitor).a.a(key);
      b.a(element.get(key), visitor);
    }
  }
}
