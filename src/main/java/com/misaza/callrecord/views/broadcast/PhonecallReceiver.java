/*
 * Turns phone state broadcasts and outgoing call broadcasts into ringing, start, end and missed
 * events for subclasses. onReceive keeps the dialed number from NEW_OUTGOING_CALL and maps each
 * EXTRA_STATE string to a TelephonyManager state. onCallStateChanged compares that state with the
 * previous one, kept in static fields, to choose the event. This state lasts only as long as the
 * process.
 */
package com.misaza.callrecord.views.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

/**
 * Follows the TelephonyManager call states across broadcasts and turns them into call events.
 * A receiver instance lives for one broadcast only, so the state is kept in static fields.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starting at IDLE means the first OFFHOOK counts as outgoing unless a RINGING came before it.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set at RINGING and again at OFFHOOK, so a missed call reports the ring time and an ended
     * call reports the time it went off hook.
     */
    private static Date callStartTime;
    /**
     * Decides which end event fires when the state returns to IDLE.
     */
    private static boolean isIncoming;
    /**
     * Holds the dialed or incoming number of the current call until the next call overwrites it.
     */
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing number only comes with NEW_OUTGOING_CALL; it is kept for the OFFHOOK state.
        if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
            savedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
        } else {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Any other state string, null included, is treated as IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, state, number);
        }
    }

    /**
     * The default only logs; subclasses may override it to react to ringing.
     */
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        Log.i("PhonecallReceiver", "onIncomingCallRinging 42:-------->  " + number);
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    /**
     * Incoming: IDLE -> RINGING -> OFFHOOK -> IDLE, or RINGING -> IDLE when missed.
     * Outgoing: IDLE -> OFFHOOK -> IDLE.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        // A repeated state fires no event; it only refreshes the number.
        if (lastState == state) {
            // With READ_CALL_LOG each state comes twice, once without the number.
            if (number != null) {
                savedNumber = number;
            }
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // The number may be null if the copy without a number arrives first; the repeat
                // then fills savedNumber through the branch above.
                savedNumber = number;
                onIncomingCallRinging(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // For example, IDLE to OFFHOOK is an outgoing call that uses the number saved from
                // NEW_OUTGOING_CALL, while RINGING to OFFHOOK is an answered incoming call whose
                // start time is reset to the answer time.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // For example, RINGING to IDLE is a missed call reported with the ring time;
                // OFFHOOK to IDLE ends the call, with isIncoming choosing which event and the end
                // time taken now.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after a real change, so the repeated broadcasts never change which
        // transition is seen next.
        lastState = state;
    }
}
