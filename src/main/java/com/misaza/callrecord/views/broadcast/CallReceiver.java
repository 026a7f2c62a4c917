/*
 * Reacts to phone call events from PhonecallReceiver. When a call starts it may start
 * ChatHeadService, and when a call ends or is missed it stops that service. Whether a starting
 * call is handled depends first on a package check, then on the comma-separated filter stored in
 * CallRecorderPrefs. The call's number and direction are placed in the static
 * RecordCallService.model field just before the service starts.
 */
package com.misaza.callrecord.views.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.misaza.callrecord.App;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.service.ChatHeadService;
import com.misaza.callrecord.views.service.RecordCallService;
import com.misaza.callrecord.views.util.CallVerifi;
import com.misaza.callrecord.views.util.Util;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Kept from start to stop; if it is null at stop time, a fresh intent for the same service is
     * built.
     */
    private Intent intent;

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        recorderCall(number, true);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        recorderCall(number, false);
    }

    @Override
    protected void onIncomingCallRinging(Context ctx, String number, Date start) {
        super.onIncomingCallRinging(ctx, number, start);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        stopChatHeadService(false);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        stopChatHeadService(false);
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        stopChatHeadService(true);
    }

    /**
     * When the package named in the check is installed and this app is a different package, the
     * call is only logged and no service starts.
     */
    private void recorderCall(String phoneNumber, boolean isIncomingCall) {
        Log.i("CallReceiver", "recorderCall 85:-------->  ");
        if (Util.appInstalledOrNot("com.misaza.callrecord.premium") &&
                !App.getInstance().getPackageName().equalsIgnoreCase("com.misaza.callrecord.premium")) {
            Log.i("CallReceiver :", " recorderCall: 132 -------->");
        } else if (isValidateCall(phoneNumber)) {
            startChatHeadService(phoneNumber, isIncomingCall);
        }
    }

    private void startChatHeadService(String phoneNumber, boolean isIncomingCall) {
        // A fresh record replaces any earlier one and holds only the number and direction.
        RecordCallService.model = new CallRecordTb();
        RecordCallService.model.PhoneNumber = phoneNumber;
        RecordCallService.model.isIncommingCall = isIncomingCall;
        intent = new Intent(App.getInstance().getBaseContext(), ChatHeadService.class);
        App.getInstance().getBaseContext().startService(intent);
    }

    /**
     * For missed calls the intent gets the misscall action before stopService. The field is then
     * cleared, so the next start builds a new intent.
     */
    private void stopChatHeadService(boolean isMissCalled) {
        if (intent == null) {
            intent = new Intent(App.getInstance().getBaseContext(), ChatHeadService.class);
            if (isMissCalled) {
                intent.setAction("misscall");
            }
        }
        if (intent != null) {
            if (isMissCalled) {
                intent.setAction("misscall");
            }
            App.getInstance().getBaseContext().stopService(intent);
            intent = null;
        }
    }

    private boolean isValidateCall(String numberPhone) {
        boolean isRecorder = false;
        preferences = App.getInstance().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Without a stored filter, every call qualifies. Otherwise the tokens are tried in order,
        // and the first match returns true. For a starred saved contact, a filter of UNKNOWN then
        // FAVORITE fails the first token and passes the second. If no token matches, false is
        // returned.
        if (preferences.contains("CallRecorderFilter")) {
            String filter = preferences.getString("CallRecorderFilter", CallVerifi.ALLCALL.toString());

            String filters[] = filter.split(",");
            for (int i = 0; i < filters.length; i++) {
                //Record all calls
                if (filters[i].equals(CallVerifi.ALLCALL.toString())) {
                    return true;
                }
                if (filters[i].equals(CallVerifi.UNKNOWN.toString())) {
                    if (!Util.contactExists(App.getInstance().getBaseContext(), numberPhone)) {
                        return true;
                    }
                    continue;
                }
                if (filters[i].equals(CallVerifi.CONTACTS.toString())) {
                    if (Util.contactExists(App.getInstance().getBaseContext(), numberPhone)) {
                        return true;
                    }
                    continue;
                }
                if (filters[i].equals(CallVerifi.FAVORITE.toString())) {
                    if (Util.contactStarred(App.getInstance().getBaseContext(), numberPhone)) {
                        return true;
                    }
                    continue;
                }
                // The whitelist token counts only when Util.belongWhiteList accepts the number;
                // tokens that are not recognised are skipped.
                if (filters[i].equals(CallVerifi.WHITELIST.toString()) && Util.belongWhiteList(numberPhone)) {
                    return true;
                }


            }
        } else {
            return true;
        }

        return isRecorder;
    }
}
