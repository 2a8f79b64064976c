/*
 * Tracks the device location from both the GPS and network providers and passes each result to a
 * LocationResult, along with the last provider status and a provider tag. Start registers both
 * listeners, records which providers are enabled, may open the location settings screen, and arms
 * a fallback timer. Stop removes the listeners and cancels that timer. When one listener fires
 * while the other provider is enabled, the new fix is paired with the other provider's last known
 * fix and getBestLocation picks one; otherwise the new fix is passed on directly. Status, Provider
 * and the two cached fixes are shared fields written by both listeners, the timer task and
 * getBestLocation.
 */
package com.syviria.mil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import com.syviria.mcl.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to both GPS and network providers and reports through LocationResult. If neither sends
 * an update, a one-shot timer reports the last known fix after 20000 ms unless Stop runs first.
 */
public class GPSLocation
{
	/**
	 * Latest fix per provider, compared by getBestLocation and the timer task.
	 */
	Location GPS_Loc = null;
	Location Net_Loc = null;

	/**
	 * Updated by each listener's enable and disable callbacks; decides whether a new fix is
	 * compared against the other provider.
	 */
	boolean	GPS_Enabled 	= false;
	boolean	Network_Enabled = false;
	
	public enum LocStatus {
		OUT_OF_SERVICE, TMP_UNAVAILABLE, AVAILABLE
	};
	/**
	 * A single value shared by both providers, so whichever reported a status change last sets it.
	 */
	LocStatus		Status 		= LocStatus.AVAILABLE;
	
	public enum LocProvider{
		GPS, NETWORK, UNKNOWN
	};
	/**
	 * Stays UNKNOWN until some result is reported.
	 */
	LocProvider 	Provider	= LocProvider.UNKNOWN; 
	
	Timer 		timer;
	LocationManager lm;
	LocationResult locationResult;
	Activity		UnityActivity;	

	boolean	Started 		= false;

	public GPSLocation(Activity activity) {
		UnityActivity = activity;
		Started = false;
	}
	
	/**
	 * Calls made while already started are ignored, including their result argument. If a request
	 * throws, that provider delivers no updates.
	 */
	public void	Start ( Context context, LocationResult result ) {
		synchronized (this) {
			if ( Started==false ) {
						locationResult 	= result;
						lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
						
						try {
							// A minimum time of 0 ms and a minimum distance of 0 m ask for every
							// update the provider produces.
							lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0	, 0, locationListenerGps );
						} catch(Exception ex){}
						try {
					    	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER , 0, 0, locationListenerNetwork);
						} catch(Exception ex){}
						
						try {// exceptions will be thrown if provider is not permitted.
					    	GPS_Enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
					    } catch(Exception ex){}
					    try {
					    	Network_Enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					    } catch(Exception ex){}
					    
					    // A disabled provider opens the location settings screen, opened only
					    // once for both providers.
					    if(!GPS_Enabled){
					    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
							UnityActivity.startActivity(intent);  
					    }
					    if(!Network_Enabled && GPS_Enabled){
					    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
							UnityActivity.startActivity(intent);  
					    }
					    
						timer = new Timer();
						// Cancelled by Stop or by the first update from either listener. Start
						// after Stop makes a new Timer.
						timer.schedule( new GetLastLocation(), 20000 );
				Started = true;
			}
		}
	}
	
	/**
	 * Does nothing unless started. The cached fixes, Status and Provider are not reset, so a later
	 * Start begins with the old values.
	 */
	public void	Stop () {
		
		synchronized (this) {
			if ( Started==true ) {
						lm.removeUpdates(locationListenerGps);
					    lm.removeUpdates(locationListenerNetwork);					    
					    timer.cancel();
					    Started = false;
			}
		}
	}
	
	LocationListener locationListenerGps = new LocationListener()
	{
				public void onLocationChanged( Location location )
				{
			    	// Cancelling an already cancelled Timer has no effect, so later fixes can call
			    	// this safely.
			    	timer.cancel();
			    	
			    	// getBestLocation sets Provider itself.
			    	if(Network_Enabled){
			    		GPS_Loc = location;
			    		Net_Loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    		locationResult.gotLocation( getBestLocation(), Status, Provider);
			    	} 
			    	else {
			    		Provider = LocProvider.GPS;
				        locationResult.gotLocation( location, Status, Provider );
				    }				    
				}
				
				public void onProviderDisabled( String provider )
				{
					Log.v( "libmil", "GPS is currently disabled" );
					GPS_Enabled = false;
				}
				
				public void onProviderEnabled( String provider )
				{
					Log.v( "libmil", "GPS is currently enabled" );
					GPS_Enabled = true;
				}
				
				public void onStatusChanged( String provider, int status, Bundle extras )
				{
					onStatusChangedForBoth( provider, status, extras );
				}
	};
	
	LocationListener locationListenerNetwork = new LocationListener()
	{
	    public void onLocationChanged(Location location)
	    {
		    timer.cancel();
		    
		    // Mirror of the GPS listener, with the roles of the two providers swapped.
		    if ( GPS_Enabled ) {
		    	GPS_Loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			    Net_Loc = location;
			    locationResult.gotLocation( getBestLocation(), Status, Provider);
		    } 
		    else{
		    	Provider = LocProvider.NETWORK;
			    locationResult.gotLocation( location, Status, Provider );
		    }
	    }
	    
        public void onProviderDisabled(String provider)
        {
        	Log.v( "libmil", "Network is currently disabled" );
        	Network_Enabled = false;
        }
        
        public void onProviderEnabled(String provider)
        {
        	Log.v( "libmil", "Network is currently enabled" );
        	Network_Enabled = true;
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	onStatusChangedForBoth( provider, status, extras );
        }
	};

	/**
	 * When the newer fix comes from GPS, network wins only if it is at least as accurate and less
	 * than 10 s older. Example: GPS at 20000 ms, accuracy 30 m; network at 15000 ms, accuracy 20
	 * m. The gap is 5000 ms and 20 ≤ 30, so network wins; with network at 5000 ms, GPS wins. Equal
	 * times take the second branch. If both fixes are null, it returns null tagged NETWORK.
	 */
	public Location getBestLocation(){
		Location result = null;
		
		if (GPS_Loc == null){
			Provider = LocProvider.NETWORK;
			result = Net_Loc;
		}
		else if ( Net_Loc == null ) {
			Provider = LocProvider.GPS;
			result = GPS_Loc;
		} 
		else {
			if (GPS_Loc.getTime() > Net_Loc.getTime()) {
				if( ( Net_Loc.getAccuracy() <= GPS_Loc.getAccuracy()
					 && (GPS_Loc.getTime() - Net_Loc.getTime()) < 10*1000 ) )
				{
					Provider = LocProvider.NETWORK;				
					result = Net_Loc;
				} else {
					Provider = LocProvider.GPS;
					result = GPS_Loc;
				}
			}
			else {
				if (GPS_Loc.getAccuracy() <= Net_Loc.getAccuracy()
						&& (Net_Loc.getTime() - GPS_Loc.getTime()) < 10*1000 )
				{
					Provider = LocProvider.GPS;
					result = GPS_Loc;
				} 
				else {
					Provider = LocProvider.NETWORK;				
					result = Net_Loc;
				}
			}
		}
		return result;
	}
	
	/**
	 * The provider argument is ignored. Unrecognised codes leave Status unchanged.
	 */
	public void onStatusChangedForBoth( String provider, int status, Bundle extras )
	{
		switch( status )
		{
			case LocationProvider.OUT_OF_SERVICE: {
				Log.v( "libmil", "Status Changed: Out Of Service" );
				Status = LocStatus.OUT_OF_SERVICE;
				break;
			}

			case LocationProvider.TEMPORARILY_UNAVAILABLE: {
				Log.v( "libmil", "Status Changed: Temporarily Unavailable" );
				Status = LocStatus.TMP_UNAVAILABLE;
				break;
			}

			case LocationProvider.AVAILABLE: {
				Log.v( "libmil", "Status Changed: Available" );
				Status = LocStatus.AVAILABLE;
				break;
			}
		}
	}
		
	class GetLastLocation extends TimerTask {
		/**
		 * Runs on the Timer's own thread, not the listener thread.
		 */
		public void run() {
			
			// Throws SecurityException when location permission is denied; the fix stays null.
			if(GPS_Enabled)
				try { GPS_Loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch(Exception ex){}
			
			if(Network_Enabled) 
				try { Net_Loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch(Exception ex){}

			if ( GPS_Loc!=null && Net_Loc != null ) {
				// Equal timestamps go to the network fix.
				if ( GPS_Loc.getTime() > Net_Loc.getTime() ) {
					Provider = LocProvider.GPS;
					locationResult.gotLocation( GPS_Loc, Status, Provider);
				} else {
					Provider = LocProvider.NETWORK;
					locationResult.gotLocation( Net_Loc, Status, Provider);
				}				
				return;
			}
			
			if( GPS_Loc != null ){
				Provider = LocProvider.GPS;
				locationResult.gotLocation( GPS_Loc, Status, Provider);
				return;
			}
			
			if (Net_Loc != null) {
				Provider = LocProvider.NETWORK;
				locationResult.gotLocation( Net_Loc, Status, Provider);
				return;
			}			
			// With no fix from either source, null is reported with the current Status and
			// Provider.
			locationResult.gotLocation( null, Status, Provider);
			return;
		}
	}

	/**
	 * Called from listener callbacks and from the Timer thread.
	 */
	public static abstract class LocationResult {		
		public abstract void gotLocation( Location location, LocStatus status, LocProvider provider );
	};
}
