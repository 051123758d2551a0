/*
 * Process-wide event bus that delivers published actions to the subscribers registered for them.
 * Every public method only queues a task on one single-thread executor, so subscribe, unsubscribe
 * and publish take effect in submission order, off the caller's thread. publish adds the event to
 * pendingEvents and queues dispatchPending, which matches the queued events against the action map
 * and calls each subscriber's onReceive on the executor thread. Both maps and the queue are
 * touched inside tasks that hold the subscribersByAction lock.
 */
package com.privito.sdk.vast;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class EventManager {

    /**
     * The two maps are kept in step: action to subscribers for delivery, and subscriber to actions
     * so that unsubscribe can find every entry without scanning.
     */
    private final Map<String, Set<EventSubscriber>> subscribersByAction;
    private final Map<EventSubscriber, Set<String>> subscriptionsBySubscriber;

    final Queue<EventMessage> pendingEvents;

    private final ExecutorService executor;

    private EventManager() {
        this(Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public final Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        }));
    }

    private EventManager(ExecutorService executor) {
        this.subscribersByAction = new HashMap<>();
        this.subscriptionsBySubscriber = new HashMap<>();
        this.executor = executor;
        this.pendingEvents = new LinkedBlockingQueue<>();
    }

    /**
     * Creates the value set on first use of a key; adding the same value twice has no effect
     * because values are held in a HashSet.
     */
    static <K, V> void addToMultimap(K key, V value, Map<K, Set<V>> multimap) {
        Set<V> set = multimap.get(key);
        if (set == null) {
            set = new HashSet<>();
            multimap.put(key, set);
        }
        set.add(value);
    }

    public static EventManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Queued as a separate task, so it runs after the publish task that queued it has released the
     * lock.
     */
    final void dispatchPending(final Context context) {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                synchronized (subscribersByAction) {
                    int pendingSize = pendingEvents.size();
                    if (pendingSize > 0) {
                        List<PendingDelivery> pendingDeliveries = new ArrayList<>(pendingSize);
                        // An event whose action has no subscribers at this moment is not kept; the
                        // clear below discards it.
                        for (EventMessage msg : pendingEvents) {
                            Set<EventSubscriber> subscribers = subscribersByAction.get(msg.action);
                            if (subscribers != null) {
                                // Holds the live subscriber set, not a copy. Delivery stays inside
                                // the lock and on the executor thread, so no subscribe or
                                // unsubscribe task can change these sets meanwhile.
                                pendingDeliveries.add(new PendingDelivery(msg, subscribers));
                            }
                        }

                        // Cleared before delivery, so an event a subscriber publishes from
                        // onReceive is queued by its own task and handled by a later dispatch.
                        pendingEvents.clear();

                        for (PendingDelivery pendingDelivery : pendingDeliveries) {
                            for (EventSubscriber subscriber : pendingDelivery.subscribers) {
                                subscriber.onReceive(context, pendingDelivery.message.action, pendingDelivery.message.extras);
                            }
                        }
                    }
                }
            }
        });
    }

    public void publish(final Context context, final String eventAction, final Bundle extras) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                synchronized (subscribersByAction) {
                    pendingEvents.add(new EventMessage(eventAction, extras));
                    dispatchPending(context);
                }
            }
        });
    }

    public void subscribe(final EventSubscriber subscriber, final List<String> actions) {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                synchronized (subscribersByAction) {
                    // A null or empty list registers the subscriber under the string key "null".
                    // dispatchPending looks up by the message's action string, so this subscriber
                    // receives events published with that action.
                    if (actions == null || actions.isEmpty()) {
                        addToMultimap("null", subscriber, subscribersByAction);
                        addToMultimap(subscriber, "null", subscriptionsBySubscriber);
                    } else {
                        for (String action : actions) {
                            addToMultimap(action, subscriber, subscribersByAction);
                            addToMultimap(subscriber, action, subscriptionsBySubscriber);
                        }
                    }
                }
            }
        });
    }

    public void unsubscribe(final EventSubscriber subscriber) {
        executor.execute(new Runnable() {

            @Override
            public final void run() {
                synchronized (subscribersByAction) {
                    Set<String> actions = subscriptionsBySubscriber.remove(subscriber);
                    if (actions != null) {
                        for (String action : actions) {
                            Set<EventSubscriber> subscribers = subscribersByAction.get(action);
                            if (subscribers != null) {
                                subscribers.remove(subscriber);
                                // Drops an emptied set, so subscribersByAction holds only actions
                                // that still have a subscriber.
                                if (subscribers.size() <= 0) {
                                    subscribersByAction.remove(action);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    static final class EventMessage {
        final String action;
        final Bundle extras;

        EventMessage(String action, Bundle extras) {
            this.action = action;
            this.extras = extras;
        }
    }

    static final class PendingDelivery {
        final EventMessage message;
        final Set<EventSubscriber> subscribers;

        PendingDelivery(EventMessage message, Set<EventSubscriber> subscribers) {
            this.message = message;
            this.subscribers = subscribers;
        }
    }

    /**
     * Holder idiom: the singleton and its executor are created on the first getInstance call.
     */
    static final class InstanceHolder {
        private static final EventManager INSTANCE = new EventManager();
    }
}
