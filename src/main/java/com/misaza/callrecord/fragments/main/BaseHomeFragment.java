/*
 * Gives home-screen fragments shared behavior: the toolbar home button opens the main activity's
 * navigation drawer from the start edge, the options menu is turned on once the activity exists,
 * and the fragment is registered with the shared event bus only between onStart and onStop, so
 * subscriber methods in subclasses receive events only while the fragment is started.
 */
package com.misaza.callrecord.fragments.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;

import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.views.events.BaseEventBus;

public class BaseHomeFragment extends Fragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getMainActivity().getmDrawerLayout().openDrawer(GravityCompat.START);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BaseEventBus.getInstance().unregister(this);
        super.onStop();
    }
}
