/*
 * Sends each method name once as a meta event on an EventQueue. Names that arrive before a queue
 * is set are buffered and flushed when it is. unsentMethods also serves as the lock for both
 * paths, and sentMethods keeps a name from being sent twice.
 */
package com.lanviza.engine;

import com.lanviza.queue.EventQueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Analytics {

    /**
     * Holds names tracked before setEventQueue; the flush empties it.
     */
    private final HashSet<String> unsentMethods = new HashSet<String>();
    private final HashSet<String> sentMethods = new HashSet<String>();

    private EventQueue eventQueue;

    public void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;

        synchronized (unsentMethods) {
            if (unsentMethods.size() > 0) {
                for (String unsentMethod : unsentMethods) {
                    send(unsentMethod);
                }

                unsentMethods.clear();
            }
        }
    }

    /**
     * Runs under the same lock as the flush in setEventQueue, so no name is buffered after it.
     */
    void trackMethod(String method) {
        synchronized (unsentMethods) {
            if (null == eventQueue) {
                unsentMethods.add(method);

                return;
            }
            send(method);
        }
    }

    private void send(String method) {

        // Duplicate names stop here, so each name is sent once per Analytics instance.
        if (!sentMethods.contains(method)) {
            eventQueue.addMetaEvent(27, "method", method);

            sentMethods.add(method);
        }
    }

    /**
     * A read-only view that still shows later sends, not a snapshot.
     */
    Set<String> getSentMethods() {
        return Collections.unmodifiableSet(sentMethods);
    }

    Set<String> getUnsentMethods() {
        return Collections.unmodifiableSet(unsentMethods);
    }
}
