/*
 * Checks the view tree a launch leaves behind: the content frame holds exactly the native content
 * view, followed by a hidden 1×1 EditText used as the composer.
 */
package com.melritix.spindle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melritix.spindle.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchHoldsNativeViewThenHiddenComposerEditor() throws Exception {
    ViewGroup content = Start.launch().get().findViewById(android.R.id.content);
    assertEquals(2, content.getChildCount());
    // Comparing classes rather than using instanceof requires exactly a plain View, not any
    // subclass of it.
    assertSame(View.class, content.getChildAt(0).getClass());
    View editor = content.getChildAt(1);
    assertTrue(editor instanceof EditText);
    assertEquals(View.INVISIBLE, editor.getVisibility());
    assertEquals(1, editor.getLayoutParams().width);
    assertEquals(1, editor.getLayoutParams().height);
  }
}
