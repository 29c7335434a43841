/*
 * Fills a single portrait row view whose extra field shows one figure chosen by the sorting mode.
 * It does this after the base class has set place, name, kart, arrows and the lap flash.
 */
package be.obravia.smstiming.ui.race.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.util.Res;

import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.util.ParseUtils;

public class PortraitDriverController extends DriverController {

    private TextView differenceText;
    
    public PortraitDriverController(Driver driver, Context context) {
        super(driver, context);      
    }

    @Override
    public void populate(int place, SortingMode sortingMode) {
        super.populate(place, sortingMode);
        differenceText.setText(getDifference(sortingMode));
    }

    /**
     * Average mode shows the average time and BestTime shows the best lap. Every other mode falls
     * back to the gap string, and a zero time yields an empty string.
     */
    private String getDifference(SortingMode sortingMode) {
        if (sortingMode == SortingMode.Average) {
            return driver.getAverage() != 0 ? ParseUtils.makeTimeString(driver.getAverage(), true) : "";
        } else if (sortingMode == SortingMode.BestTime) {
            return driver.getLow() != 0 ? ParseUtils.makeTimeString(driver.getLow(), true) : "";
        }
        
        return driver.getGap();
    }

    @Override
    protected void initializeLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        driverView = inflater.inflate(Res.layout("live_listitem_driver"),null);
        
        positionText = (TextView)driverView.findViewById(Res.id("position_text"));
        nameText = (TextView)driverView.findViewById(Res.id("name_text"));
        kartText = (TextView)driverView.findViewById(Res.id("kart_text"));
        differenceText = (TextView)driverView.findViewById(Res.id("difference_text"));
        
        arrowImageUp = (ImageView)driverView.findViewById(Res.id("arrow_image_up"));
        arrowImageDown = (ImageView)driverView.findViewById(Res.id("arrow_image_down"));
        
        overlayImage = (ImageView)driverView.findViewById(Res.id("overlay_view"));
        overlayImage.setAlpha(0);
    }
}
