package com.android.tools.r8.utils.structural;

import com.android.tools.r8.internal.at;

/**
 * R8 structural hash calculator.
 *
 * <p>A hash value is built incrementally from the "stream" of primitive values added.
 */
public interface n {

  /**
   * Each call wraps the hasher returned by at.a.a() in a new m.
   */
  static n b() {
    return new m(at.a.a());
  }

  void a(boolean value);

  void a(int value);

  void a(float value);

  void a(long value);

  void a(double value);

  void a(byte[] bytes);

  String a();
}
