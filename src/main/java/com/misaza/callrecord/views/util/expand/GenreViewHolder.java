/*
 * Binds a day group's header row. It shows the group's title converted by AppUtils, shows a call
 * count with the day's time total, and turns the arrow when the group expands or collapses.
 * Callers pass the group to both setters, and only Genre groups get a title or count line set from
 * their data.
 */
package com.misaza.callrecord.views.util.expand;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaza.callrecord.App;
import com.misaza.callrecord.views.util.AppUtils;
import com.hr.callrecord.free.R;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.ParseException;

public class GenreViewHolder extends GroupViewHolder {

    private TextView genreName;
    private ImageView arrow;
    private TextView tvTimeTotal;

    public GenreViewHolder(View itemView) {
        super(itemView);
        genreName = (TextView) itemView.findViewById(R.id.tvMonth);
        tvTimeTotal = (TextView) itemView.findViewById(R.id.tvTimeTotal);

        arrow = (ImageView) itemView.findViewById(R.id.list_item_genre_arrow);
    }

    /**
     * A Genre with an empty title leaves the text unchanged. A ParseException from the conversion
     * is passed on to the caller.
     */
    public void setGenreTitle(ExpandableGroup genre) throws ParseException {
        if (genre instanceof Genre) {
            if(genre.getTitle() != null && !TextUtils.isEmpty(genre.getTitle()))
                genreName.setText(AppUtils.convertMonth(genre.getTitle()));
        } else {
            genreName.setText("Error");
        }
    }

    public void setTvTimeTotal(ExpandableGroup genre) {
        if (genre instanceof Genre) {
            String number = " ";
            // The plural string is used for more than one item and the singular for zero or one.
            // For example, three records give "3", a space, the calls string, a space, then the
            // time total.
            if(genre.getItemCount()>1){
                number += App.getInstance().getResources().getString(R.string.calls);
            }
            else {
                number += App.getInstance().getResources().getString(R.string.call);
            }
            tvTimeTotal.setText(genre.getItemCount() + number + " " + ((Genre) genre).getTimeTotal());
        }

    }

    @Override
    public void expand() {
        // The base expand runs before the arrow turns.
        super.expand();
        animateExpand();
    }

    @Override
    public void collapse() {
        animateCollapse();
    }

    private void animateExpand() {
        // Rotates about the arrow's centre from 360 to 180 degrees over 300 ms. Fill-after keeps
        // the final angle, so the arrow stays flipped once the animation ends.
        RotateAnimation rotate = new RotateAnimation(360f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }

    private void animateCollapse() {
        // Reverses the expand rotation, bringing the arrow back to its starting angle.
        RotateAnimation rotate = new RotateAnimation(180f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }
}
