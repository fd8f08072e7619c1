package com.sybelio.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's event bus (not served by any registry): a process-wide bus keyed by int
 * event ids. An event goes to the listeners registered for its id, in registration order, on the
 * main thread: at once when sent from the main thread, else posted to the main Looper.
 */
public class EventCenterManager {
    private static final Map<Integer, List<OnHandleEventListener>> LISTENERS = new HashMap<>();

    public static void addEventListener(int event, OnHandleEventListener listener) {
        synchronized (LISTENERS) {
            List<OnHandleEventListener> list = LISTENERS.get(event);
            if (list == null) {
                list = new ArrayList<>();
                LISTENERS.put(event, list);
            }
            list.add(listener);
        }
    }

    public static void deleteEventListener(int event, OnHandleEventListener listener) {
        synchronized (LISTENERS) {
            List<OnHandleEventListener> list = LISTENERS.get(event);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public static void synSendEvent(final EventMessage message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(message);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(message);
                }
            });
        }
    }

    private static void deliver(EventMessage message) {
        List<OnHandleEventListener> copy;
        synchronized (LISTENERS) {
            List<OnHandleEventListener> list = LISTENERS.get(message.mEvent);
            if (list == null) {
                return;
            }
            // A copy, since listeners may unregister while handling.
            copy = new ArrayList<>(list);
        }
        for (OnHandleEventListener listener : copy) {
            listener.onHandleEvent(message);
        }
    }

    /** An event id with an optional payload. */
    public static class EventMessage {
        public int mEvent;
        public Object mObject;

        public EventMessage(int event) {
            this.mEvent = event;
        }

        public EventMessage(int event, Object object) {
            this.mEvent = event;
            this.mObject = object;
        }
    }

    public interface OnHandleEventListener {
        void onHandleEvent(EventMessage message);
    }
}
