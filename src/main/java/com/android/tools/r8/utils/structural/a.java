/*
 * Abstract comparison visitor: subclasses compare each primitive kind and I2, H2 and F2, while l1
 * and w2 values go through the generic spec method and collections through the iterator method.
 */
package com.android.tools.r8.utils.structural;

import com.android.tools.r8.graph.F2;
import com.android.tools.r8.graph.H2;
import com.android.tools.r8.graph.I2;
import com.android.tools.r8.graph.l1;
import com.android.tools.r8.graph.w2;

import java.util.Collection;
import java.util.Iterator;

public abstract class a {

  public abstract int a(boolean x, boolean y);

  public abstract int a(int x, int y);

  public abstract int a(float x, float y);

  public abstract int a(long x, long y);

  public abstract int a(double x, double y);

  /**
   * Only the left operand's o() supplies the spec, and both values are then compared under it.
   */
  public int a(l1 x, l1 y) {
    return a(x, y, x.o());
  }

  public int a(w2 x, w2 y) {
    return a(x, y, x.o());
  }

  public final int a(Collection xs, Collection ys) {
    // Each item pair is cast to x and compared by the left item, with this visitor passed along
    // for nested values.
    return a(xs.iterator(), ys.iterator(),
        (left, right, compareNested) -> ((x) left).a((x) right, compareNested));
  }

  public abstract int a(Iterator x, Iterator y, v itemComparator);

  public abstract <S> int a(S x, S y, y<S> spec);

  public abstract int a(I2 x, I2 y);

  public abstract int a(H2 x, H2 y);

  public abstract int a(F2 x, F2 y);
}
