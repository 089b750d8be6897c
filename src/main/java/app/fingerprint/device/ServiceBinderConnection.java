/*
 * Passes the binder from the connection callback to a consumer through a one-slot queue, where
 * take() waits until a binder arrives.
 */
package app.fingerprint.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class ServiceBinderConnection implements ServiceConnection {

    public boolean connected = false;

    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            // put blocks while an earlier binder is still waiting in the queue.
            this.binderQueue.put(service);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
