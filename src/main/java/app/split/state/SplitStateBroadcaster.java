/*
 * Keeps a broadcast receiver registered only while state is wanted, and fans state updates out to
 * listeners. The listening flag and the presence of listeners decide, through updateReceiver,
 * whether the receiver is registered against the stored context and intent filter. Subclasses
 * implement handleIntent to interpret received intents, and notifyListeners delivers each state to
 * every listener.
 */
package app.split.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.play.core.internal.ag;
import com.google.android.play.core.listener.StateUpdatedListener;
import com.google.android.play.core.splitcompat.p;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class SplitStateBroadcaster<StateT> {
    public final ag splitHelper;
    private final IntentFilter filter;
    private final Context context;
    protected final Set<StateUpdatedListener<StateT>> listeners = new HashSet();
    private StateReceiver receiver = null;
    private volatile boolean listening = false;

    protected SplitStateBroadcaster(ag splitHelper, IntentFilter intentFilter, Context context) {
        this.splitHelper = splitHelper;
        this.filter = intentFilter;
        this.context = p.c(context);
    }

    private final void updateReceiver() {
        // At most one receiver is registered: only when listening is on or listeners exist, and
        // none is registered yet.
        if ((this.listening || !this.listeners.isEmpty()) && this.receiver == null) {
            StateReceiver stateReceiver = new StateReceiver(this);
            this.receiver = stateReceiver;
            this.context.registerReceiver(stateReceiver, this.filter);
        }
        // Unregisters once neither listening nor any listener remains, then clears the field so a
        // later call can register again.
        if (!this.listening && this.listeners.isEmpty()) {
            StateReceiver currentReceiver = this.receiver;
            if (currentReceiver != null) {
                this.context.unregisterReceiver(currentReceiver);
                this.receiver = null;
            }
        }
    }

    protected abstract void handleIntent(Context context, Intent intent);

    public final synchronized void notifyListeners(StateT t) {
        // Iterates a copy, so a listener that adds or removes listeners during onStateUpdate does
        // not disturb the loop.
        Iterator iterator = new HashSet(this.listeners).iterator();
        while (iterator.hasNext()) {
            ((StateUpdatedListener) iterator.next()).onStateUpdate(t);
        }
    }

    /**
     * Shares the instance lock with notifyListeners and isReceiving, so a register or unregister
     * never interleaves with those calls.
     */
    public final synchronized void setListening(boolean listening) {
        this.listening = listening;
        updateReceiver();
    }

    public final synchronized boolean isReceiving() {
        return this.receiver != null;
    }

}
