/*
 * Passes each message this handler receives to a listener that it holds only through a weak
 * reference, so queued messages never keep the listener reachable. Once the listener has been
 * collected, later messages are dropped silently.
 */
package app.callbacks;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    private final WeakReference<MessageListener> listenerRef;

    /**
     * Uses the no-argument Handler constructor, so the handler binds to the calling thread's
     * Looper. Callers must keep their own strong reference to the listener, or it can be collected
     * at any time.
     */
    public WeakHandler(MessageListener listener) {
        this.listenerRef = new WeakReference<MessageListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = this.listenerRef.get();
        if (null != listener) {
            listener.handleMessage(msg);
        }
    }

}
