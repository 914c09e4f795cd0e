/*
 * Drives service code under Robolectric: tests start or send commands to AudioCacheService, and
 * waitFor repeatedly hands queued startService intents to deliver and idles the main looper until
 * the test's condition holds. The running map and startId counter are shared by all these calls
 * within one test instance.
 */
package com.talnolia.music2018;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part: starts AudioCacheService with an action, hands each intent given to
 * startService to its service class (a service still running gets it on the same instance) and
 * runs the main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; an entry is reused until that service stops itself.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Incremented before every onStartCommand, so ids run 1, 2, 3 across start, send and deliver
     * alike.
     */
    private int startId;

    ServiceController<AudioCacheService> start(String action)
    {
        return Robolectric.buildService(AudioCacheService.class, new Intent(action)).create().startCommand(0, ++startId);
    }

    void send(AudioCacheService service, Intent intent)
    {
        // Reuses the given instance, so its state carries over to this command.
        service.onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        // After stopSelf the old instance is finished, so the next intent builds a fresh one.
        if(service == null || shadowOf(service).isStoppedBySelf())
        {
            service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            running.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    void deliverStartedServices() throws ClassNotFoundException
    {
        Intent intent;
        // Each call removes the intent it returns, and delivered services may queue more, so this
        // loops until the queue is empty.
        while((intent = shadowOf(app).getNextStartedService()) != null)
            deliver(intent);
    }

    void waitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(true)
        {
            deliverStartedServices();
            // Runs the tasks posted to the main thread so far, letting their results become
            // visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return;
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The broadcasts sent so far with this action, oldest first. */
    List<Intent> broadcasts(String action)
    {
        List<Intent> found = new ArrayList<>();
        for(Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if(action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }
}
