/*
 * Builds the day groups shown in the list from every stored call record. Records are sorted newest
 * first, and one group is created per distinct day among records that have a time and an existing
 * file. A second pass fills each group with its records and duration totals. Each call reads the
 * store and the file system afresh and returns new groups.
 */
package com.misaza.callrecord.views.util.expand;

import android.text.TextUtils;
import android.util.Log;

import com.misaza.callrecord.App;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.util.AppUtils;
import com.misaza.callrecord.views.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GenreDataFactory {


    public static List<Genre> makeupGenres() {
        List<Genre> genres = new ArrayList<>();
        List<CallRecordTb> callRecordTbs = CallRecordTb.listAll(CallRecordTb.class);

        // Newest records first
        Collections.sort(callRecordTbs, new Comparator<CallRecordTb>() {
            @Override
            public int compare(final CallRecordTb object1, final CallRecordTb object2) {
                // Times are compared as strings, so newest-first order holds only where the string
                // order of Time matches time order.
                if(object1 != null && object1.Time!=null && object2 != null && object2.Time!= null)
                {
                    return object2.Time.compareTo(object1.Time);
                }
                // Records without a time go last.
                return (object2 != null && object2.Time != null ? 1 : 0) - (object1 != null && object1.Time != null ? 1 : 0);

            }
        });

        for (int i = 0; i < callRecordTbs.size(); i++) {
            CallRecordTb tb = callRecordTbs.get(i);
            if(App.isDebug)
                Log.i("GenreDataFactory", "makeupGenres 32:-------->  "+tb.ContactName + " " + tb.FilePath);
            String time = "";
            time = tb.Time;
            File file = new File(tb.FilePath);
            if (!file.exists() || TextUtils.isEmpty(time))
                continue;
            List<CallRecordTb> item = new ArrayList<>();
            Genre genre = new Genre(time, item);
            // contains relies on Genre.equals, so only the first record seen for a day creates its
            // group. After the sort, that record's time becomes the title and the groups come out
            // newest day first.
            if(!genres.contains(genre)) {
                genres.add(genre);
            }

        }



        for (int i = 0; i < genres.size(); i++) {
            Genre genre = genres.get(i);
            long totalDuration = 0;

            List<CallRecordTb> dayRecords = new ArrayList<>();

            // Every record is scanned again for each group, so the work grows with groups times
            // records. The file and time checks repeat the first pass's filters.
            for (int j = 0; j < callRecordTbs.size(); j++) {
                CallRecordTb tb = callRecordTbs.get(j);
                File file = new File(tb.FilePath);
                if (!file.exists())
                    continue;
                if (genre.getTitle() == null ||  tb.Time == null || TextUtils.isEmpty(tb.Time)){
                    continue;
                }

                if (genre.getTitle().substring(0, 10).equalsIgnoreCase(tb.Time.substring(0, 10))) {
                    dayRecords.add(tb);
                    // Stores each matched record's duration on the record itself and adds it to
                    // the day's total. Each of these reads the file's duration separately.
                    tb.Duration = AppUtils.getFileDuration(tb.FilePath);
                    totalDuration += AppUtils.getFileDuration(tb.FilePath);

                }

            }
            // The call total holds the summed duration as a string, and the time total is that
            // same sum formatted by Util.
            genre.setCallTotal(String.valueOf(totalDuration));
            genre.setTimeTotal(Util.milliSecondToMinute(totalDuration));
            genre.getItems().addAll(dayRecords);
        }


        return genres;
    }


}
