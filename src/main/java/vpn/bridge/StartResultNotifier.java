/*
 * Delivers a tunnel start outcome to the callback parked in StatusStreamHandler.pendingCallback,
 * clearing it first so that each callback fires at most once.
 */
package vpn.bridge;

public final class StartResultNotifier implements Runnable {
    public final boolean success;
    public final String message;

    public StartResultNotifier(String message, boolean success) {
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        // Read and cleared without taking StatusStreamHandler.lock; postStatus runs this on the
        // main thread.
        TunnelStartCallback callback = StatusStreamHandler.pendingCallback;
        StatusStreamHandler.pendingCallback = null;

        if (callback != null) {
            callback.onTunnelStarted(success, message);
        }
    }
}
