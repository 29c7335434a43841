/*
 * Keeps one driver's row in step with live race data. A subclass builds the views in
 * initializeLayout during construction, and each populate call writes place, nickname and kart,
 * then compares them with the values kept from the previous call to show place arrows and to
 * replay a fading overlay when the lap count rises.
 */
package be.obravia.smstiming.ui.race.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.SortingMode;

import java.util.Calendar;

public abstract class DriverController {

    protected Driver driver;
    
    public View driverView;
    
    protected TextView positionText;
    protected TextView nameText;
    protected TextView kartText;
    
    protected ImageView arrowImageUp;
    protected ImageView arrowImageDown;
    
    protected ImageView overlayImage;
    
    private MyCounter myCounter;
    
    /**
     * -1 means populate has not run yet, so the first call sets no arrow and starts no flash.
     */
    protected int prevLaps = -1;
    protected int prevPlace = -1;
    
    private long lastPositionChanged;
    
    public DriverController(Driver driver, Context context) {
        myCounter = new MyCounter(3000, 100);
        this.driver = driver;
        // This runs before any subclass constructor body or field initializer, so implementations
        // must use the context parameter rather than their own fields.
        initializeLayout(context);
    }
    
    public Driver getDriver() {
        return driver;
    }
    
    public void populate(int place, SortingMode sortingMode) {
        positionText.setText(Integer.toString(place));
        nameText.setText(driver.getNickName());
        kartText.setText(Integer.toString(driver.getKart()));
        
        showArrows(place);

        // The flash restarts only when laps grew since the previous call; cancelling first makes a
        // lap during a running fade start it over.
        if (prevLaps != -1 && prevLaps < driver.getLaps()) {
            myCounter.cancel();
            myCounter.start();
        }
        
        prevLaps = driver.getLaps();
    }
    
    private void showArrows(int place) {
        Calendar c = Calendar.getInstance();
        
        if (prevPlace != -1) {
            if (prevPlace != place) {
                // A smaller place number is a gain: moving from 5 to 3 shows the up arrow and
                // hides the down one.
                arrowImageUp.setVisibility(prevPlace > place ? View.VISIBLE : View.GONE);
                arrowImageDown.setVisibility(prevPlace < place ? View.VISIBLE : View.GONE);
                
                lastPositionChanged = c.getTimeInMillis();
            } else {
                // Arrows stay until a populate call finds the place unchanged more than 20 seconds
                // after the last change.
                if (c.getTimeInMillis() - lastPositionChanged > 1000 * 20) {
                    arrowImageUp.setVisibility(View.GONE);
                    arrowImageDown.setVisibility(View.GONE);
                }
            }
        }
        prevPlace = place;
    }

    protected abstract void initializeLayout(Context context);
    
    public class MyCounter extends CountDownTimer {

        public MyCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            overlayImage.setAlpha(0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast binds before the division: 3000 ms left gives alpha 200, and 1500 gives
            // 100, fading toward 0 at 100 ms ticks.
            overlayImage.setAlpha((int) millisUntilFinished / 15);
        }
        
    }

}
