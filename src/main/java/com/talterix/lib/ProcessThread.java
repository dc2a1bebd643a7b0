/*
 * Background ticker that fakes playback progress. Starting from p, it adds 1000 each second up to
 * dur and sends every new value to the handler as "p" and "d" in a Bundle. Setting noStop to false
 * ends the loop at its next check.
 */
package com.talterix.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ProcessThread extends Thread {
    int position;
    int dur;
    Handler handler;
    public volatile boolean noStop = true;

    public ProcessThread(int p, int d, Handler handler) {
        super();
        position = p;
        dur = d;
        this.handler = handler;
    }

    @Override
    public void run() {
        while (position < dur && noStop) {
            // Clamped to dur so the last tick equals dur: p=2500 and d=4000 send 3500, then 4000,
            // then stop.
            position = Math.min(position + 1000, dur);
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putInt("p", position);
            data.putInt("d", dur);
            message.setData(data);
            handler.sendMessage(message);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
