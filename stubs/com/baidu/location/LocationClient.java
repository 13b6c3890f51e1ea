/*
 * Stand-in for the outside location library, which can't be had here: only the members that the
 * SDK calls, spelled as it calls them, doing the work with Android's LocationManager.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Locations from the GPS provider after openGPS(), else from the network provider.
 * getLocation() hands the receive listeners the last location and returns 0, or returns
 * NOT_STARTED or NO_LOCATION. In Background mode start() asks for updates every time span and
 * tells the location-changed listeners of each.
 */
public class LocationClient implements LocationListener {
	public static final int NOT_STARTED = 1;
	public static final int NO_LOCATION = 2;

	private final LocationManager manager;
	private final List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
	private final List<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
	private LocServiceMode mode = LocServiceMode.Immediat;
	private boolean gps = false;
	private boolean started = false;
	private int timeSpan = 5000;
	private String prodName;
	private String coorType;

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setServiceMode(LocServiceMode mode) {
		this.mode = mode;
	}

	public void openGPS() {
		gps = true;
	}

	public void closeGPS() {
		gps = false;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void addRecerveListener(ReceiveListener listener) {
		receiveListeners.add(listener);
	}

	public void removeReceiveListeners() {
		receiveListeners.clear();
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		changedListeners.add(listener);
	}

	public void removeLocationChangedLiteners() {
		changedListeners.clear();
	}

	public void start() {
		started = true;
		if (mode == LocServiceMode.Background) {
			manager.requestLocationUpdates(provider(), timeSpan, 0, this, Looper.getMainLooper());
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(this);
	}

	public int getLocation() {
		if (!started) {
			return NOT_STARTED;
		}
		Location location = manager.getLastKnownLocation(provider());
		if (location == null) {
			return NO_LOCATION;
		}
		String json;
		try {
			JSONObject point = new JSONObject();
			point.put("x", location.getLongitude());
			point.put("y", location.getLatitude());
			JSONObject content = new JSONObject();
			content.put("point", point);
			content.put("radius", location.getAccuracy());
			json = new JSONObject().put("content", content).toString();
		} catch (JSONException e) {
			return NO_LOCATION;
		}
		for (ReceiveListener listener : new ArrayList<ReceiveListener>(receiveListeners)) {
			listener.onReceive(json);
		}
		return 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		for (LocationChangedListener listener : new ArrayList<LocationChangedListener>(changedListeners)) {
			listener.onLocationChanged();
		}
	}

	private String provider() {
		return gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
