package com.dalvaza.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the local broadcasts of some actions, and waits for them while the main looper runs. */
final class Broadcasts extends BroadcastReceiver
{
    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(Context context, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries the default category matches only a filter that lists it too, so
        // adding it here lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        received.add(intent);
    }

    List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Waits for a broadcast of the action and takes it, with those before it, off the record. */
    Intent await(String action)
    {
        // The lambda cannot assign a local variable, so the match is passed out through this
        // one-slot array.
        Intent[] found = new Intent[1];
        until(() -> {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).getAction().equals(action)) {
                    found[0] = received.get(i);
                    // Clears the match and everything before it, so a second await for the same
                    // action waits for a newer broadcast.
                    received.subList(0, i + 1).clear();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // LocalBroadcastManager delivers on the main looper, so nothing reaches onReceive
            // until queued main-thread work runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so the condition always gets at least one look.
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            try {
                // The pause gives work on other threads time to post to the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
