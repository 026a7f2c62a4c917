/*
 * Shows the call records that belong to one phone number passed in the launching intent, using the
 * search-activity base class for display and supplying its rows through getList.
 */
package com.misaza.callrecord.fragments.main;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.misaza.callrecord.models.CallRecordTb;

import java.util.ArrayList;
import java.util.List;

public class CallListActivity extends BaseCallSearchActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public List<CallRecordTb> getList() {
        List<CallRecordTb> list = CallRecordTb.listAll(CallRecordTb.class);
        Bundle bundle = getIntent().getExtras();
        List<CallRecordTb> matchingList = new ArrayList<>();
        if (bundle.containsKey("key_to_show_detail_list")) {
            String phoneNumber = bundle.getString("key_to_show_detail_list");
            for (int i = 0; i < list.size(); i++) {
                CallRecordTb tb = list.get(i);
                // A record matches when its number contains the last eight characters of the
                // passed number; for "0912345678" that is "12345678". A number of eight characters
                // or fewer, or an intent without the key, gives an empty list.
                if (phoneNumber.length() > 8 && tb.PhoneNumber.contains(phoneNumber.substring(phoneNumber.length() - 8))) {
                    matchingList.add(tb);
                }
            }
        }
        return matchingList;
    }
}
