/*
 * Checks AppInitializer under Robolectric: discovery from a Bundle, dependency order, failure
 * wrapping and one-time creation across threads. Small ComponentInitializer classes record
 * themselves in the static created list and return a string naming their class. Ping and Pong need
 * each other, Broken throws, and Slow blocks on a latch so that two callers overlap. Bundles are
 * built with listing, which marks each class name with MARKER.
 */
package app.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import failures.InitializationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
  /**
   * The list is static and shared by all Base subclasses in creation order; only the discovery
   * test clears and checks it.
   */
  static final List<Class<?>> created = new ArrayList<>();

  public static class Base implements ComponentInitializer {
    @Override
    public Object create(Context context) {
      created.add(getClass());
      return "made by " + getClass().getSimpleName();
    }

    @Override
    public List dependencies() {
      return List.of();
    }
  }

  public static class Storage extends Base {}

  public static class Sync extends Base {
    @Override
    public List dependencies() {
      return List.of(Storage.class);
    }
  }

  public static class Ping extends Base {
    @Override
    public List dependencies() {
      return List.of(Pong.class);
    }
  }

  public static class Pong extends Base {
    @Override
    public List dependencies() {
      return List.of(Ping.class);
    }
  }

  public static class Broken extends Base {
    @Override
    public Object create(Context context) {
      throw new IllegalStateException("no disk");
    }
  }

  /** Waits up to a second in create() for a second caller to come in. */
  public static class Slow extends Base {
    /**
     * The latch opens only once two callers have entered create; a lone caller waits out the
     * one-second timeout and goes on.
     */
    static final CountDownLatch callers = new CountDownLatch(2);
    /**
     * Counts the creates that finished; the thread test expects one.
     */
    static final AtomicInteger made = new AtomicInteger();

    @Override
    public Object create(Context context) {
      callers.countDown();
      try {
        callers.await(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      return made.incrementAndGet();
    }
  }

  /**
   * Only entries whose value equals this string are taken as components, as the discovery test
   * shows.
   */
  private static final String MARKER = "androidx.startup";

  private static Bundle listing(String... classNames) {
    Bundle bundle = new Bundle();
    for (String name : classNames) {
      bundle.putString(name, MARKER);
    }
    return bundle;
  }

  private static Throwable rootCause(Throwable failure) {
    while (failure.getCause() != null) {
      failure = failure.getCause();
    }
    return failure;
  }

  @Test
  public void discoveredComponentsAreCreatedOnceDependenciesFirst() {
    created.clear();
    // Sync is listed before Storage, yet Storage must come first as its dependency, and it is made
    // once although it is both listed and depended on. The String entry is not a
    // ComponentInitializer and is passed over without failing.
    Bundle bundle = listing(Sync.class.getName(), Storage.class.getName(), "java.lang.String");
    // A different string value and an int value are not marked, so the Ping/Pong cycle is never
    // reached.
    bundle.putString(Ping.class.getName(), "something else");
    bundle.putInt(Pong.class.getName(), 1);
    AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
    initializer.discoverComponents(bundle);

    assertEquals(List.of(Storage.class, Sync.class), created);
    assertEquals(Map.of(Storage.class, "made by Storage", Sync.class, "made by Sync"),
        initializer.initialized);
  }

  @Test
  public void failuresEndInInitializationException() {
    Context app = RuntimeEnvironment.getApplication();
    Throwable cycle = assertThrows(InitializationException.class,
        () -> new AppInitializer(app).discoverComponents(listing(Ping.class.getName())));
    // The innermost cause names Ping, the class reached twice on the walk Ping, Pong, Ping.
    assertEquals("Cannot initialize " + Ping.class.getName() + ". Cycle detected.",
        rootCause(cycle).getMessage());

    Throwable unknown = assertThrows(InitializationException.class,
        () -> new AppInitializer(app).discoverComponents(listing("com.example.Missing")));
    // The ClassNotFoundException is the direct cause, with no wrapper between.
    assertTrue(unknown.getCause() instanceof ClassNotFoundException);

    Throwable broken = assertThrows(InitializationException.class,
        () -> new AppInitializer(app).discoverComponents(listing(Broken.class.getName())));
    // Broken's own exception sits at the bottom of the chain, so its message survives the
    // wrapping.
    assertEquals("no disk", rootCause(broken).getMessage());
  }

  @Test
  public void twoThreadsCreateAComponentOnce() throws Exception {
    AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
    Thread other = new Thread(() -> initializer.initialize(Slow.class, new HashSet()));
    other.start();
    initializer.initialize(Slow.class, new HashSet());
    other.join();
    // The second caller must wait for the first and reuse its result; the one create that runs
    // times out after a second, because no second caller enters it.
    assertEquals(1, Slow.made.get());
  }
}
