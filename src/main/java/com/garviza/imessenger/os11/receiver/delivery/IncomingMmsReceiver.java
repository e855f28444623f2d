/*
 * Receives MMS broadcasts but does nothing with them, since onReceive is empty.
 */
package com.garviza.imessenger.os11.receiver.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingMmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
