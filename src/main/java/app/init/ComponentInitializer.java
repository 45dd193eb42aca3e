/*
 * dependencies returns a raw List of initializer Class objects, and create returns the built
 * component.
 */
package app.init;

import android.content.Context;

import java.util.List;

/**
 * A component that AppInitializer creates once, after the initializer classes that dependencies()
 * lists.
 */
public interface ComponentInitializer {
  Object create(Context context);

  List dependencies();
}
