/*
 * Runs a delayed retry by rebuilding the thumbnail request from the failed listener's fields, with
 * the retry count raised by one.
 */
package kr.co.lanleto.companity.common;

class ThumbnailRetryRunnable implements Runnable {
    final ThumbnailLoadListener listener;

    ThumbnailRetryRunnable(ThumbnailLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AppUtils.loadThumbnailWithRetry(listener.filename, listener.subPath,
                listener.retryCount + 1, listener.handler,
                listener.callback, listener.context, listener.size);
    }
}
