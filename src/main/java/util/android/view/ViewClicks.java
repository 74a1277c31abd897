package util.android.view;

import android.util.Log;
import android.view.View;

import app.analytics.FirebaseUtil;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Throttled click binding for {@link View}, with a minimal Consumer interface of its own.
 */
public class ViewClicks {
    private static void checkNotNull(Object value, String message) {
        Objects.requireNonNull(value, message);
    }

    /**
     * Create an observable of click events for {@code view}.
     * <p>
     * *Warning:* The created observable uses {@link View#setOnClickListener} to observe clicks.
     * Only one observable can be used for a view at a time.
     *
     * @param view the view to observe
     * @return an observable of click events
     */
    public static Observable2<View> clicks(View view) {
        checkNotNull(view, "view == null");
        return new ViewClickObservable(view);
    }


    /**
     * Passes a click on only when more than intervalMillis has passed since the last click that
     * was passed on; dropped clicks do not restart the window.
     */
    final private static class ThrottledClickListener implements View.OnClickListener {
        private Consumer<View> consumer;
        private final View view;
        private long intervalMillis;
        private long lastClickTime;

        @Override
        public void onClick(View v) {
            long currentClickTime = Calendar.getInstance().getTimeInMillis();//获取当前时间
            // abs keeps a backward wall-clock jump from making the gap negative; a large jump back
            // lets the click through.
            long deltaClickTime = Math.abs(currentClickTime - lastClickTime);//时间间隔
            Log.i("RxView", "onClick, " + deltaClickTime);
            // Strictly greater: with a 1 s window, a click exactly 1000 ms later is dropped.
            // lastClickTime starts at 0, so the first click always passes.
            if (deltaClickTime > intervalMillis) {
                lastClickTime = currentClickTime;
                try {
                    consumer.accept(view);//点击间隔大于设定间隔时才执行
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FirebaseUtil.logMessage("RxView", "onClick, deltaClickTime = " + deltaClickTime);
        }

        /**
         * Only MILLISECONDS and SECONDS are accepted, e.g. 2 SECONDS becomes 2000 ms; any other
         * unit throws.
         */
        ThrottledClickListener(long interval, TimeUnit timeUnit, View view) {
            Log.i("RxView", "Listener, " + hashCode());
            this.view = view;
            if (timeUnit == TimeUnit.MILLISECONDS) {
                this.intervalMillis = interval;
            } else if (timeUnit == TimeUnit.SECONDS) {
                this.intervalMillis = interval * 1000L;
            } else {
                throw new IllegalArgumentException("TimeUnit not support");
            }
        }

        void setConsumer(Consumer<View> consumer) {
            this.consumer = consumer;
        }
    }

    public static abstract class Observable2<T> {
        protected abstract void subscribeActual(Consumer<T> consumer, long interval, TimeUnit unit);

        public final void subscribe(Consumer<T> observer) {
            // Default throttle window is one second.
            subscribeWithin(observer, 1, TimeUnit.SECONDS);
        }

        /**
         * Anything other than a NullPointerException is rethrown wrapped in one, so callers must
         * read getCause(), e.g. to find an unsupported TimeUnit.
         */
        public final void subscribeWithin(Consumer<T> observer, long interval, TimeUnit timeUnit) {
            try {
                subscribeActual(observer, interval, timeUnit);
            } catch (NullPointerException ex) {
                throw ex;
            } catch (Throwable ex) {
                NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
                npe.initCause(ex);
                throw npe;
            }
        }
    }


    /**
     * Observable of click events for a view.
     * <p>
     * *Warning:* It uses {@link View#setOnClickListener} to observe clicks.
     * Only one observable can be used for a view at a time.
     */
    private static class ViewClickObservable extends ViewClicks.Observable2<View> {
        private final View view;
        private ThrottledClickListener listener;

        ViewClickObservable(final View view) {
            Log.i("RxView", "ViewClickObservable " + hashCode());
            this.view = view;
        }

        @Override
        protected void subscribeActual(Consumer<View> consumer, long interval, TimeUnit unit) {
            // One listener per observable: later subscribes only swap the consumer and keep the
            // first interval and unit.
            if (listener == null) {
                listener = new ThrottledClickListener(interval, unit, view);
                view.setOnClickListener(listener);
            }
            listener.setConsumer(consumer);
        }
    }

    public interface Consumer<T> {
        /**
         * Performs this operation on the given argument.
         *
         * @param t the input argument
         */
        void accept(T t) throws Exception;
    }
}
