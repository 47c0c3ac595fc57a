package com.lanviza.modules.metrics.collectors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.event.Event;
import com.lanviza.modules.metrics.Collector;
import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Locations the app records; {@link #flush} queues one {@link Collector#LOCATION} event per
 * location (latitude, longitude, accuracy in m, time in ms, provider).
 */
public class LocationModule {

    private final EventQueue queue;
    private final List<Location> locations = new ArrayList<Location>();

    public LocationModule(EventQueue queue, LocationManager locationManager) {
        this.queue = queue;
    }

    public synchronized void onLocation(Location location) {
        locations.add(location);
    }

    public synchronized void flush() {
        for (Location location : locations) {
            Map props = new HashMap(5);
            props.put("latitude", location.getLatitude());
            props.put("longitude", location.getLongitude());
            props.put("accuracy", location.getAccuracy());
            props.put("time", location.getTime());
            props.put("provider", location.getProvider());
            queue.addEvent(new Event(Collector.LOCATION, props));
        }
        locations.clear();
    }
}
