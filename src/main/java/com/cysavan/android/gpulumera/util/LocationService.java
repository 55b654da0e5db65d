/*
 * Fetches one device location through the Google Play services fused location provider, stores it
 * in AppState.lastLocation, and converts coordinates to and from EXIF GPS rational strings. init
 * must run first: it builds the client and request and starts an asynchronous connect, and
 * onConnected then asks for updates. The first non-null fix in onLocationChanged ends the updates,
 * which makes each request one-shot. checkLocationSettings also needs init, and its onResult asks
 * for a location again and may show the system settings dialog. destory disconnects and clears the
 * fields, so no other instance method may be called after it.
 */
package com.cysavan.android.gpulumera.util;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.cysavan.android.gpulumera.filter.AppState;
import com.elvaren.base.util.log.Logger;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener {

	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	protected LocationSettingsRequest mLocationSettingsRequest;

	public LocationService(Activity activity) {
		mActivity = activity;
	}

	public void init() {
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		mLocationRequest = new LocationRequest();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Updates arrive about every 1000 ms, or as often as every 500 ms if another client is
		// already receiving them.
		mLocationRequest.setInterval(1000l);
		mLocationRequest.setFastestInterval(500l);

		mGoogleApiClient.connect();
	}

	public void requestLocation() {
		try {
			if (mGoogleApiClient.isConnected()) {
				// A location is only requested while none is stored, so once a fix exists repeated
				// calls do nothing.
				if (AppState.lastLocation == null) {
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			// The SecurityException raised when location permission is missing is ignored here,
			// which means no updates are registered.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		} catch (SecurityException e) {}
	}

	@Override
	public void onLocationChanged(Location location) {
		AppState.lastLocation = location;
		if (AppState.lastLocation != null) {
			Logger.e("Location : " + AppState.lastLocation);
			// Removing the listener after the first fix stops further updates until
			// requestLocation or onConnected registers again.
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnecting leads back to onConnected, which registers for updates again.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.e("Location : Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	public void destory() {
		mGoogleApiClient.disconnect();

		mGoogleApiClient = null;
		mLocationRequest = null;
		mActivity = null;
	}

	public static String convertTagGPSFormat(double coordinate) {
		// Location.convert with FORMAT_SECONDS yields "deg:min:sec", which becomes EXIF rational
		// form; for example 37:30:15.5 becomes "37/1,30/1,15500/1000" (seconds may carry the
		// locale's decimal comma).
		String[] sep = Location.convert(coordinate, Location.FORMAT_SECONDS).split(":");
		return sep[0] + "/1," + sep[1] + "/1," + Math.round(Double.parseDouble(sep[2].replace(',', '.')) * 1000) + "/1000";
	}

	public static Float convertToDegree(String stringDMS) {
		Float result = null;
		try {
			// This reads the three EXIF rationals (degrees, minutes, seconds) that
			// convertTagGPSFormat writes. It returns null on malformed or null input.
			String[] r = stringDMS.split("[,/]");
			// Worked example: "37/1,30/1,15500/1000" splits into six numbers, giving 37 + 30/60 +
			// 15.5/3600 = 37.5043. Fewer than six parts raises an exception, which is logged and
			// yields null.
			result = (float) (Double.parseDouble(r[0]) / Double.parseDouble(r[1]) + Double.parseDouble(r[2]) / Double.parseDouble(r[3]) / 60
					+ Double.parseDouble(r[4]) / Double.parseDouble(r[5]) / 3600);
		} catch (Exception e) {
			Logger.e("convertToDegree :" + e.getMessage());
		}
		return result;
	}

	public void checkLocationSettings() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);
		// setAlwaysShow requests the settings dialog without a "never" option.
		builder.setAlwaysShow(true);

		mLocationSettingsRequest = builder.build();
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
		result.setResultCallback(this);
	}

	@Override
	public void onResult(LocationSettingsResult locationSettingsResult) {
		final Status status = locationSettingsResult.getStatus();
		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				// All location settings are satisfied. The client can
				// initialize location
				// requests here.
				requestLocation();
				break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				// Location settings are not satisfied. But could be fixed by
				// showing the user a dialog.
				requestLocation();
				try {
					// Show the dialog by calling startResolutionForResult().
					status.startResolutionForResult(mActivity, 9);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
}
