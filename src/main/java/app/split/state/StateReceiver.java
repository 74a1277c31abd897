package app.split.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver a SplitStateBroadcaster registers; it hands each broadcast to that broadcaster.
 */
final class StateReceiver extends BroadcastReceiver {
    private final SplitStateBroadcaster<?> broadcaster;

    StateReceiver(SplitStateBroadcaster<?> broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcaster.handleIntent(context, intent);
    }
}
