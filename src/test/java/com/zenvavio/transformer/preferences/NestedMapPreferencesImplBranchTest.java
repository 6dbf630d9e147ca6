/*
 * Two tests on preference branches. The first checks that clear on a branch removes only that
 * node's keys, leaving child nodes and their keys in place. The second checks that a put which has
 * already found its map waits while another thread holds the FileBackedPreferences root's monitor,
 * and stores the value once it is released.
 */
package com.zenvavio.transformer.preferences;

import com.zenvavio.transformer.util.NestedMapOfStrings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NestedMapPreferencesImplBranchTest
{
    @Test
    void clearRemovesOnlyTheNodesOwnKeys() throws Exception
    {
        // Branch a under a root named test. The child node created below it must survive the
        // clear.
        Preferences branch = new NestedMapPreferencesImplementation("test").node("a");
        branch.put("k", "v");
        branch.node("child").put("x", "1");

        branch.clear();

        // An empty key array means the node's own key k is gone.
        assertArrayEquals(new String[0], branch.keys());
        assertTrue(branch.nodeExists("child"));
        assertEquals("1", branch.node("child").get("x", null));
    }

    /** A put that has found its map waits while the file-backed root is locked, as by the timer writing the file. */
    @Test
    void putWaitsWhileTheFileBackedRootIsLocked(@TempDir File dir) throws Exception
    {
        // mapFound tells the main thread that the putter has its map. rootLocked holds the putter
        // there until the main thread owns the root's monitor.
        CountDownLatch mapFound = new CountDownLatch(1);
        CountDownLatch rootLocked = new CountDownLatch(1);
        // A one-element array lets the anonymous subclass read the putter thread, which is
        // assigned after the subclass is built.
        Thread[] putter = new Thread[1];
        FileBackedPreferences prefs = new FileBackedPreferences("test", new File(dir, "prefs.xml"))
        {
            @Override
            public NestedMapOfStrings getNestedMapBranch(String fullKey)
            {
                NestedMapOfStrings map = super.getNestedMapBranch(fullKey);
                // Only the putter thread pauses, and any other thread's calls go straight through.
                if (Thread.currentThread() == putter[0]) {
                    mapFound.countDown();
                    try { rootLocked.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                }
                return map;
            }
        };
        Preferences branch = prefs.node("a");
        putter[0] = new Thread(() -> branch.put("k", "v"));
        putter[0].start();
        mapFound.await();
        // Holding the root's monitor stands for the file-writing timer. The putter is released
        // only once the monitor is held, so its put must meet the lock.
        synchronized (prefs) {
            rootLocked.countDown();
            // Polls every 5 ms until the putter is blocked on the monitor, or has ended, so the
            // next check sees its final waiting state.
            while (putter[0].getState() != Thread.State.BLOCKED && putter[0].isAlive()) {
                Thread.sleep(5);
            }
            // The value is still absent while the putter waits. This thread can read because
            // monitors are reentrant.
            assertNull(branch.get("k", null));
        }
        // Leaving the synchronized block frees the monitor. join then waits for the put to finish
        // before the value is checked.
        putter[0].join();
        assertEquals("v", branch.get("k", null));
    }
}
