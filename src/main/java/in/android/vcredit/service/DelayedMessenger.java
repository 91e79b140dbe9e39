/*
 * Runs MessageCallback.nextMessage on a new background thread and delivers the result to onMessage
 * on the Handler thread after delayMillis.
 */
package in.android.vcredit.service;

import android.os.Handler;
import android.os.Message;

public class DelayedMessenger {

    private MessageCallback messageSource;
    private Long delayMillis;

    private DelayedMessenger(MessageCallback messageSource) {
        // Default delay is 0, so schedule delivers as soon as the Handler's looper gets to it.
        this(messageSource, 0L);
    }

    public DelayedMessenger(MessageCallback messageSource, Long delayMillis) {
        this.messageSource = messageSource;
        this.delayMillis = delayMillis;
    }

    public static void schedule(MessageCallback source) {
        DelayedMessenger schedule = new DelayedMessenger(source);
        schedule.dispatch();
    }

    public static void scheduleWithDelay(MessageCallback source, Long delayMillis) {
        DelayedMessenger schedule = new DelayedMessenger(source, delayMillis);
        schedule.dispatch();
    }

    public void dispatch() {
        // The no-argument Handler binds to the Looper of the thread calling dispatch, so dispatch
        // must run on a thread that has one, and onMessage runs there.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageSource.onMessage(msg);
            }
        };

        new Thread() {
            @Override
            public void run() {
                // nextMessage runs off the calling thread; a null result is replaced by an empty
                // message with what 0, so onMessage still gets called.
                Message message = messageSource.nextMessage();
                if (message == null) {
                    handler.sendEmptyMessageDelayed(0, delayMillis);
                } else {
                    handler.sendMessageDelayed(message, delayMillis);
                }
            }
        }.start();
    }

    public interface MessageCallback {
        Message nextMessage();

        void onMessage(Message message);
    }
}
