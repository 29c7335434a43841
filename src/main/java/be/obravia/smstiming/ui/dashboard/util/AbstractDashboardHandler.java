package be.obravia.smstiming.ui.dashboard.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.obravia.smstiming.ui.dashboard.view.CoreDashboardActivity;

/**
 * Defines the data and view for the views that are shown in the dashboard
 * 
 */
public abstract class AbstractDashboardHandler {
    protected void openActivity(CoreDashboardActivity dashboardActivity,
            Class<?> cls, Intent aIntent) {
        if (cls.getCanonicalName().equals(
                dashboardActivity.getClass().getCanonicalName())) {
            dashboardActivity.animateOpen();
        } else {
            Intent intent = new Intent(dashboardActivity, cls);
            intent.putExtra("fromDashboard", true);
            if (aIntent != null) {
                intent.putExtras(aIntent);
            }
            dashboardActivity.openActivity(intent);
        }
    }

    protected void openActivity(CoreDashboardActivity dashboardActivity,
            Class<?> cls) {
        openActivity(dashboardActivity, cls, null);
    }

    /**
     * Gets the number of views
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     * 
     * @return Number of views
     */
    public abstract int getCount();

    public abstract View getDashboardHeader(int position,
            LayoutInflater inflater);

    /**
     * set the dashboardHeader clickable
     *
     * @param position
     * @param dashboardHeader
     */
    public abstract void setDashboardHeaderClickable(int position,
            View dashboardHeader, boolean enabled);

    public abstract View getDashboardView(
            CoreDashboardActivity dashboardActivity, int position,
            LayoutInflater inflacter, ViewGroup container,
            Bundle savedInstanceState);

    /**
     * Gets the color for a selected indicator
     * 
     */
    public abstract int getIndicatorSelectedColor();

    /**
     * Gets the color for an unselected indicator
     * 
     */
    public abstract int getIndicatorUnselectedColor();
}
