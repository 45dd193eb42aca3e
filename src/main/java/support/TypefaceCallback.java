/*
 * It has one method only, so a lambda or a method reference can implement it.
 */
package support;

import android.graphics.Typeface;

/** Receives a typeface once it is available. */
public interface TypefaceCallback {
  void onTypeface(Typeface typeface);
}
