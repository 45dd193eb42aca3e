/*
 * Builds and caches one object per startup component listed in app metadata, creating each one
 * only after the components it depends on. discoverComponents reads a metadata Bundle and collects
 * classes whose entry value equals the marker string and that implement ComponentInitializer. It
 * then passes each class to initialize, sharing one visiting set across all of them. initialize
 * recurses depth-first through dependencies(), records each created object in initialized keyed by
 * class, and uses the visiting set to reject cycles. The process-wide instance from getInstance
 * holds both collections, so repeated calls skip classes already created.
 */
package app.init;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.tortalor.qiao_vpn.R;

import common.CommonUtils;

import failures.InitializationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import tracing.TraceState;

public final class AppInitializer {
  public static final Object lock = new Object();
  /**
   * volatile so that the unlocked first check in getInstance sees a fully constructed object.
   */
  public static volatile AppInitializer instance;

  public final Context appContext;
  /**
   * Classes found by discoverComponents; entries are only ever added, so the set grows across
   * calls.
   */
  public final HashSet discovered;
  /**
   * Maps each component class to the object its create returned. containsKey, not the value, marks
   * a class as done, so a null result still counts as created.
   */
  public final HashMap initialized;

  public AppInitializer(Context context) {
    // Keeps the application context rather than the caller's, so the cached instance does not hold
    // on to an activity or service that was passed in.
    this.appContext = context.getApplicationContext();
    this.discovered = new HashSet();
    this.initialized = new HashMap();
  }

  /**
   * Only the first caller's context is used; contexts passed to later calls are ignored.
   */
  public static AppInitializer getInstance(Context context) {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new AppInitializer(context);
        }
      }
    }
    return instance;
  }

  public final void discoverComponents(Bundle bundle) {
    String marker = this.appContext.getString(R.string.androidx_startup);

    if (bundle != null) {
      try {
        // One visiting set spans all roots. Each class is removed again once created, so on
        // success nothing carries over from one root to the next.
        HashSet visited = new HashSet();
        Iterator keys = bundle.keySet().iterator();

        // Metadata entries whose value matches the marker string name initializer classes.
        while(keys.hasNext()) {
          String key = (String)keys.next();
          String value = bundle.getString(key, null);
          if (marker.equals(value)) {
            // A key naming a missing class throws ClassNotFoundException, which ends the whole
            // pass wrapped in InitializationException; classes already created stay in
            // initialized.
            Class clazz = Class.forName(key);
            if (ComponentInitializer.class.isAssignableFrom(clazz)) {
              this.discovered.add(clazz);
            }
          }
        }

        Iterator discoveredIterator = this.discovered.iterator();

        while(discoveredIterator.hasNext()) {
          Class componentClass = (Class)discoveredIterator.next();
          // Roots run in HashSet order, so the order between independent components is
          // unspecified; only dependency order is guaranteed.
          this.initialize(componentClass, visited);
        }

      } catch (ClassNotFoundException exception) {
        throw new InitializationException(exception);
      }
    }
  }

  // Synchronized on the shared instance, so concurrent callers never create a class twice.
  public final synchronized void initialize(Class clazz, HashSet visiting) {
    boolean tracingEnabled = TraceState.isEnabled();

    try {
      if (tracingEnabled) {
        Trace.beginSection(CommonUtils.traceSectionName(clazz.getSimpleName()));
      }

      // A class already on the current path means a dependency leads back to it. For example, A
      // depends on B and B on A: initialize(A) adds A, recurses into B, B lists A, and this check
      // fires.
      if (visiting.contains(clazz)) {
        StringBuilder cycle = new StringBuilder();
        cycle.append("Cannot initialize ");
        cycle.append(clazz.getName());
        cycle.append(". Cycle detected.");
        throw new IllegalStateException(cycle.toString());
      }

      // Classes already created fall through to the finally with nothing to do.
      if (!this.initialized.containsKey(clazz)) {
        visiting.add(clazz);

        try {
          // Needs an accessible no-argument constructor. The catch below wraps any failure here,
          // in dependencies, in create, or from a nested call (including the cycle
          // IllegalStateException) in InitializationException.
          ComponentInitializer initializer = (ComponentInitializer)clazz.getDeclaredConstructor().newInstance();
          List dependencies = initializer.dependencies();
          if (!dependencies.isEmpty()) {
            Iterator iterator = dependencies.iterator();

            while(iterator.hasNext()) {
              Class dependency = (Class)iterator.next();
              if (!this.initialized.containsKey(dependency)) {
                this.initialize(dependency, visiting);
              }
            }
          }

          Object created = initializer.create(this.appContext);
          // Leaving the path before recording means a later, unrelated reference to this class is
          // not mistaken for a cycle.
          visiting.remove(clazz);
          this.initialized.put(clazz, created);
          return;

        } catch (Throwable exception) {
          throw new InitializationException(exception);
        }
      }

    } finally {
      Trace.endSection();
    }
  }
}
