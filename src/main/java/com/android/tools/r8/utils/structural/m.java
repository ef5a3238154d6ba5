/*
 * Implements n by feeding each value into the wrapped Zs: a boolean becomes the single byte 1 or
 * 0, a float or double its raw bit pattern, and a() returns Zs.a()'s result as a string.
 */
package com.android.tools.r8.utils.structural;

import com.android.tools.r8.internal.Zs;

public final class m implements n {

  public final Zs a;

  public m(Zs a) {
    this.a = a;
  }

  @Override
  public final void a(boolean value) {
    a.a(value ? (byte) 1 : (byte) 0);
  }

  @Override
  public final void a(int value) {
    a.a(value);
  }

  @Override
  public final void a(float value) {
    // Raw bits keep NaN payloads apart, where floatToIntBits would fold every NaN into one value.
    a.a(Float.floatToRawIntBits(value));
  }

  @Override
  public final void a(long value) {
    a.a(value);
  }

  @Override
  public final void a(double value) {
    a.a(Double.doubleToRawLongBits(value));
  }

  @Override
  public final void a(byte[] bytes) {
    a.a(bytes);
  }

  @Override
  public final String a() {
    return a.a().toString();
  }
}
