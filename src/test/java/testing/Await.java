/*
 * Helpers for tests whose results come from background threads and then are posted to the main
 * looper, which Robolectric runs only when idled. until keeps idling and checking every 10 ms, so
 * a result is seen soon after it is posted. settle is for negative checks, where no condition can
 * end the wait: it idles once, sleeps half a second, and idles again to run what that background
 * work posted.
 */
package testing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the code does on a background thread and then posts to the main thread.
 */
public final class Await {

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idles before each check, so a result posted since the last try is run first.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested only after the condition, so a condition met on the last try
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs what is queued, then gives the background work it starts time to finish, for checks that something did not happen. */
    public static void settle() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        // Half a second for started requests to answer. The idle after it runs any callbacks they
        // posted.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
    }
}
