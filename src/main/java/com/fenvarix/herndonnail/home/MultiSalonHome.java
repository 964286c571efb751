/*
 * Shows a splash layout for two seconds, then swaps in a screen with a collapsible list of two
 * locations. A Timer fires on a background thread and posts init to a Handler made on the main
 * thread, so the view changes run on the UI thread. Tapping the header shows or hides the list and
 * turns the arrow. Tapping a row passes its position to startSalon, which writes that location's
 * ids, coordinates and name into static fields of Globals and SpaHome, calls
 * Globals.refreshStaticVariables, then opens SpaHome.
 */
package com.fenvarix.herndonnail.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.fenvarix.herndonnail.R;
import com.fenvarix.herndonnail.SpaHome;
import com.fenvarix.herndonnail.constants.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiSalonHome extends Activity {
    String msg, salonsInfoStr;
    ListView locationListView;
    Handler handler;
    List<String> locationsData;
    List<String> allLocations;
    ImageButton button1, button2, button3, button4, button5, button6;
    ImageView dropDownImage;
    RelativeLayout pickLocation;
    LocationAdapter adapter;
    /**
     * Static and set to the latest instance in onCreate; the adapter's inflater and each row click
     * use it as the context.
     */
    public static Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ctx = this;
        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
        // Send screen view.
        t.sendView("/Home");
        Timer timer = new Timer();
        // Made in onCreate on the main thread, so Runnables posted from the timer thread run there
        // too.
        handler = new Handler();
        // Show the location picker after a short splash delay
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        init();
                    }
                });
            }
        };
        // One-shot delay of 2000 ms; until it fires, the layout set above stays on screen.
        timer.schedule(timerTask, 2000);
    }

    void init() {
        setContentView(R.layout.multisalon_home);
        msg = getIntent().getStringExtra("message");
        locationListView = (ListView) findViewById(R.id.location_list);

        dropDownImage = (ImageView) findViewById(R.id.downarrow);
        pickLocation = (RelativeLayout) findViewById(R.id.pick_layout);
        pickLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hidden goes to visible with a -90 turn, and visible goes to GONE with a 90 turn.
                if (locationListView.getVisibility() == View.VISIBLE) {
                    locationListView.setVisibility(View.GONE);
                    rotate(90);
                } else {
                    locationListView.setVisibility(View.VISIBLE);
                    rotate(-90);
                }
            }
        });

        // List order sets the row positions that startSalon reads, so entry 0 and entry 1 must
        // match its index 0 and index 1 branches.
        allLocations = new ArrayList<String>();

        allLocations.add("Highland Village");
        allLocations.add("Coppell");
        adapter = new LocationAdapter(ctx);
        locationListView.setAdapter(adapter);
    }

    private void rotate(float degree) {
        // Pivots at the view's centre; each call starts from 0 degrees, so the arrow ends at
        // exactly 90 or -90 and never builds up over taps.
        final RotateAnimation rotateAnim = new RotateAnimation(0.0f, degree,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        // A zero duration plus fill-after snaps the arrow at once and keeps the end angle after
        // the animation.
        rotateAnim.setDuration(0);
        rotateAnim.setFillAfter(true);

        dropDownImage.startAnimation(rotateAnim);
    }

    class LocationAdapter extends BaseAdapter {
        LayoutInflater inflater;
        TextView locationName;

        public LocationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads allLocations on each call, so init fills the list before it sets the adapter.
            return allLocations.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer, not the location text.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.location_item, null);
            locationName = (TextView) view.findViewById(R.id.location_name);
            // Drops a fixed phrase, then every hyphen, then trims the ends; "A - B" becomes "A  B"
            // with two inner spaces, and the current entries show unchanged.
            locationName.setText(allLocations.get(position).replace("Zen Massage", "").replace("-", "").trim());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final so this listener keeps the row's own index.
                    startSalon(ctx, position);
                }
            });
            return view;
        }
    }

    /**
     * An index other than 0 or 1 matches no branch: the static fields keep their earlier values,
     * yet refresh and launch still run.
     */
    public static void startSalon(Context ctx, int index) {
        if (index == 0) {
            Globals.SALON_ID = 413;
            Globals.APPT_ID = 4425;
            Globals.SPECIALS_ID = 4420;
            Globals.MENU_ID = 4421;
            Globals.MENU_ID_2 = 8;
            Globals.GALLERY_ID_1 = 4424;
            Globals.GALLERY_ID_2 = 6;
            Globals.GALLERY_ID_3 = 7;
            Globals.GALLERY_ID_4 = 2719;
            Globals.GALLERY_ID_5 = 2993;
            Globals.EVENTS_ID = 3250;
            Globals.STAFF_ID_2 = 4422;
            Globals.LASTMIN_APPT_ID = 4675;
            // Coordinates are kept as decimal-degree strings, with negative longitude meaning
            // west.
            SpaHome.lat = "33.091788";
            SpaHome.lon = "-97.046676";
            Globals.SALON_NAME="Serenity Day Spa - Highland Village";
            Globals.IS_INTEGRATION_ENABLED=1;
        } else if (index == 1) {

            Globals.SALON_ID = 414;
            Globals.APPT_ID = 4416;
            Globals.SPECIALS_ID = 4415;
            Globals.MENU_ID = 4418;
            Globals.MENU_ID_2 = 8;
            Globals.GALLERY_ID_1 = 4417;
            Globals.GALLERY_ID_2 = 6;
            Globals.GALLERY_ID_3 = 7;
            Globals.GALLERY_ID_4 = 2719;
            Globals.GALLERY_ID_5 = 2993;
            Globals.EVENTS_ID = 3250;
            Globals.STAFF_ID_2 = 4426;
            Globals.LASTMIN_APPT_ID = 4676;
            SpaHome.lat = "32.954569";
            SpaHome.lon = "-97.015008";
            Globals.SALON_NAME="Serenity Day Spa - Coppell";
            Globals.IS_INTEGRATION_ENABLED=1;
        }
        // Runs after every field above is written and before SpaHome starts, so that screen starts
        // with the chosen location's values already set.
        Globals.refreshStaticVariables();
        ctx.startActivity(new Intent(ctx, SpaHome.class));
    }
}
