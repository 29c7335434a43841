/*
 * Fills a landscape row split across two inflated views: driverView holds place, name, arrows and
 * overlay, and timeView holds gap, times, laps and kart. populate first runs the shared base
 * update. It then shows the gap only when sorting by laps, and it rewrites the lap figures only
 * once the lap count has risen above this class's own stored count.
 */
package be.obravia.smstiming.ui.race.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.util.Res;

import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.util.ParseUtils;

public class LandscapeDriverController extends DriverController {

    public View timeView;
    
    private TextView gapText;
    private TextView bestTimeText;
    private TextView lastTimeText;
    private TextView lapsText;
    private TextView averageText;
    
    private long prevTime = -1;
    /**
     * This is separate from the base class field of the same name. It starts at -1, so the first
     * populate with any non-negative lap count fills the time fields.
     */
    private long prevLaps = -1;
    private Context mContext;
    
    public LandscapeDriverController(Driver driver, Context context) {
        super(driver, context);
        mContext = context;
    }
    
    @Override
    public void populate(int place, SortingMode sortingMode) {
        super.populate(place, sortingMode);
        setGap(sortingMode);
        
        if (prevLaps < driver.getLaps()) {
            // The colour is picked before prevTime is updated, so the new last time is compared
            // with the one from the previous lap.
            lastTimeText.setTextColor(getLastTimeColor());
            // A zero value is shown as an empty field rather than a formatted time.
            bestTimeText.setText(driver.getLow() != 0 ? ParseUtils.makeTimeString(driver.getLow(), true) : "");
            lastTimeText.setText(driver.getLastTime() != 0 ? ParseUtils.makeTimeString(driver.getLastTime(), true) : "");
            lapsText.setText(driver.getLaps() != 0 ? Integer.toString(driver.getLaps()) : "");
            averageText.setText(driver.getAverage() != 0 ? ParseUtils.makeTimeString(driver.getAverage(), true) : "");
            
            prevTime = driver.getLastTime();
            prevLaps = driver.getLaps();
        }
    }

    private int getLastTimeColor() {
        // With no earlier lap to compare with, the normal text colour is used.
        if (prevTime == -1) {
            return mContext.getResources().getColor(Res.color("app_normaltextcolor"));
        } else {
            // A longer last time than before gets the worse colour, so 46000 after 45000 is worse.
            // An equal or shorter time gets the better colour.
            if (prevTime < driver.getLastTime()) {
                return mContext.getResources().getColor(Res.color("live_worsetimecolor"));
            } else {
                return mContext.getResources().getColor(Res.color("live_bettertimecolor"));       
            }
        }
    }
    
    private void setGap(SortingMode sortingMode) {
        // Other sorting modes remove the gap from the layout entirely rather than leaving a blank
        // space.
        if (sortingMode == SortingMode.Laps) {
            gapText.setText(driver.getGap());
            gapText.setVisibility(View.VISIBLE);
        } else {
            gapText.setVisibility(View.GONE);
        }
        
    }

    @Override
    protected void initializeLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        driverView = inflater.inflate(Res.layout("live_listitem_driver_landscape"),null);
        timeView = inflater.inflate(Res.layout("live_listitem_time"),null);
        
        positionText = (TextView)driverView.findViewById(Res.id("position_text"));
        nameText = (TextView)driverView.findViewById(Res.id("name_text"));
        arrowImageUp = (ImageView)driverView.findViewById(Res.id("arrow_image_up"));
        arrowImageDown = (ImageView)driverView.findViewById(Res.id("arrow_image_down"));
        
        overlayImage = (ImageView)driverView.findViewById(Res.id("overlay_view"));
        overlayImage.setAlpha(0);
        
        gapText = (TextView)timeView.findViewById(Res.id("gap_text"));
        bestTimeText = (TextView)timeView.findViewById(Res.id("besttime_text"));
        lastTimeText = (TextView)timeView.findViewById(Res.id("lasttime_text"));
        lapsText = (TextView)timeView.findViewById(Res.id("laps_text"));
        averageText = (TextView)timeView.findViewById(Res.id("average_text"));
        // Here the kart number lives in the time view, not in the driver view as in the portrait
        // row.
        kartText = (TextView)timeView.findViewById(Res.id("kart_text"));
    }

}
