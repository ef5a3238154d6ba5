/*
 * Abstract structural writer: list elements are cast to x and write themselves to this visitor in
 * iteration order, l1 and w2 values reach the spec their o() returns wrapped in a new p, and F2
 * groups call back the matching overload.
 */
package com.android.tools.r8.utils.structural;

import com.android.tools.r8.graph.F2;
import com.android.tools.r8.graph.I2;
import com.android.tools.r8.graph.l1;
import com.android.tools.r8.graph.w2;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public abstract class o {

  public final void a(List list) {
    Iterator iter = list.iterator();
    w writer = (element, visitor) -> ((x) element).a(visitor);
    // This object must be a q at runtime, and the cast runs before the loop, so even an empty list
    // fails otherwise.
    q visitor = (q) this;
    while (iter.hasNext()) {
      writer.a(iter.next(), visitor);
    }
  }

  public final void a(l1 element) {
    element.o().a(new p(element, (q) this));
  }

  public final void a(w2 value) {
    value.o().a(new p(value, (q) this));
  }

  public abstract void a(String string);

  public abstract void a(I2 node);

  public final void a(F2 group) {
    group.a((Consumer<I2>) this::a, (Consumer<l1>) this::a, (Consumer<w2>) this::a);
  }
}
