/*
 * Loads every track from the track data manager when the fetcher is created. It then exposes that
 * list and the track names in the same order.
 */
package com.sms.timing.display;

import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.system.ApplicationController;

import java.util.ArrayList;
import java.util.Vector;

public class TracksFetcher
{
    /**
     * Filled during construction, so tracks added later are not seen by this instance.
     */
    private final Vector<Track> _tracks = ApplicationController.instance().getDatabaseManager().getTrackDM().getAll();
    
    public Vector<Track> getTracks()
    {
        return _tracks;
    }
    
    /**
     * Builds a new list each call, with one name per track by index; it is empty when there are no
     * tracks.
     */
    public ArrayList<String> getNameList()
    {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0 ; i < _tracks.size() ; i++)
        {
            result.add(_tracks.get(i).getName());
        }
        return result;
    }
}
