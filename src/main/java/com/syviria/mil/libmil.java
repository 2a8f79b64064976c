/*
 * Exposes GPS tracking to a caller as start and stop calls plus a pipe-separated location string.
 * GPSStart creates and starts a GPSLocation on the activity's UI thread and blocks until that has
 * run. Each non-null result is formatted into a volatile string, which GPSGetLocation returns.
 */
package com.syviria.mil;

import android.app.Activity;
import android.location.Location;

import com.syviria.mcl.Log;

public class libmil 
{
	private Activity UnityActivity = null;
	
	private boolean Running = false;
	private GPSLocation	GPSLoc = null;
	/**
	 * Fields are latitude|longitude|accuracy|time|status ordinal|provider ordinal; all six are
	 * zero until a fix arrives.
	 */
	private volatile String GPSLocation = "0|0|0|0|0|0";
	
	public libmil( Activity inActivity )
	{
		Log.i( "libmil", "libmil Constructor: " + inActivity );
		UnityActivity = inActivity;
	}
	
	public boolean GPSIsRunning()
	{
		return Running;
	}
	
	public void GPSStart()
	{
		synchronized( this ) {
			
			if ( Running==false ) {

				Runnable run = new Runnable() {
					
					@Override
					public void run() {
						
						if (GPSLoc == null) {
							GPSLoc = new GPSLocation(UnityActivity);
							GPSLoc.Start(UnityActivity, locationResult );
						}						
						// Here this is the Runnable, so the notify wakes the caller waiting on
						// run.
						synchronized( this ) { this.notify(); }
					}
				};
				
				// The caller holds run's monitor from posting until wait, so the UI thread's
				// notify cannot happen before the wait starts.
				synchronized ( run ) {
					UnityActivity.runOnUiThread( run );
					try {
						run.wait();
					} catch( InterruptedException e ) {
						e.printStackTrace();
					}					 
				}			
				Running = true;
			}
		}
	}
	
	public void GPSStop()
	{
		synchronized( this ){
			if( Running ){
				if( GPSLoc != null ) {
					GPSLoc.Stop();
					GPSLoc = null;
				}
			}
			// Cleared even when not running.
			Running = false;
		}
	}

	public String GPSGetLocation()
	{		
		return GPSLocation;
	}
	
	GPSLocation.LocationResult locationResult = new GPSLocation.LocationResult() {
		
	    @Override
	    public void gotLocation( Location location, GPSLocation.LocStatus status, GPSLocation.LocProvider prov )
	    {
	    	// Null results are ignored, keeping the previous string.
	    	if( location == null )
	    		return;
	    	// Accuracy and time are printed as doubles, so a time of 1500000000000 ms becomes
	    	// 1.5E12.
	    	GPSLocation = String.valueOf(location.getLatitude())
					  + "|" + String.valueOf(location.getLongitude())
					  + "|" + String.valueOf((double) location.getAccuracy() )
					  + "|" + String.valueOf((double) location.getTime() )
					  + "|" + String.valueOf(status.ordinal())
					  + "|" + String.valueOf(prov.ordinal());
	    }
	};
}
