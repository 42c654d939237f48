/*
 * Watches location updates for an entry geofence and an exit geofence. For each enabled geofence
 * it compares the new fix with a stored centre and radius, and on a crossing it posts a
 * notification and sends a named event as a STUN message. Per-geofence flags in PersistentLayer
 * act as latches, so each event fires once per crossing rather than on every update. SendSTUN
 * reports back through result(), which warns the user when the event could not be sent.
 */
package com.renlenix.lhings.model.services;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.LocationClient;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.daos.DatabaseHandler;
import com.renlenix.lhings.daos.Device;
import com.renlenix.lhings.lyncnat.STUNMessage;
import com.renlenix.lhings.lyncnat.STUNMessageFactory;
import com.renlenix.lhings.model.OnProcessComplete;
import com.renlenix.lhings.model.PersistentLayer;
import com.renlenix.lhings.model.net.SendSTUN;
import com.renlenix.lhings.utils.KeyValueBean;

public class LocationUpdateService extends IntentService implements OnProcessComplete {

    /**
     * Latest fix, set in onHandleIntent before any checkGeofence call reads it.
     */
    Location currentLocation;
    /**
     * Notification id, incremented on each post so that notifications stack instead of replacing
     * one another.
     */
    int id = 0;


    public LocationUpdateService() {
        super("LocationUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents flagged with a location-client error are dropped without touching any geofence
        // state.
        if (!LocationClient.hasError(intent)) {
            Bundle b = intent.getExtras();

            if(b.containsKey(LocationClient.KEY_LOCATION_CHANGED)){
                currentLocation =(Location)b.get(LocationClient.KEY_LOCATION_CHANGED);
                // Each array holds latitude at index 0, longitude at 1 and radius at 2, in the
                // metres that distanceTo returns. A null array or a disabled event skips that
                // geofence.
                double[] geoDataIn = (double[]) PersistentLayer.getEventData(getString(R.string.event_geofence_data_in));
                double[] geoDataOut = (double[]) PersistentLayer.getEventData(getString(R.string.event_geofence_data_out));

                if(geoDataIn!=null && PersistentLayer.isEventEnabled(getString(R.string.event_geofence_in_title))) {//inside geofence is on
                    // "IN" and "OUT" are tags, not real providers: checkGeofence reads them back
                    // through getProvider() to know which geofence it is testing.
                    Location targetINLocation = new Location("IN");
                    targetINLocation.setLatitude(geoDataIn[0]);
                    targetINLocation.setLongitude(geoDataIn[1]);
                    checkGeofence(targetINLocation, geoDataIn[2]);
                }

                if(geoDataOut!=null  && PersistentLayer.isEventEnabled(getString(R.string.event_geofence_out_title))) { //outside geofence is on
                    Location targetOUTLocation= new Location("OUT");
                    targetOUTLocation.setLatitude(geoDataOut[0]);
                    targetOUTLocation.setLongitude(geoDataOut[1]);
                    checkGeofence(targetOUTLocation, geoDataOut[2]);
                }
            }
        }
    }

    /**
     * Example: the fix is 80 m from the centre and the radius is 100. For "IN" with the in-latch
     * false, the latch is set, the user is notified and the event is sent, and later fixes inside
     * stay silent. A distance exactly equal to the radius matches neither branch, so no latch
     * changes.
     */
    private void checkGeofence(Location location, double radius) {
        float distance = currentLocation.distanceTo(location);

        if(distance < radius){ //IN REGION
            if (location.getProvider().equals("IN"))
                if(!PersistentLayer.getLastGeo(getString(R.string.event_geofence_data_in))) {
                    PersistentLayer.setLastGeo(getString(R.string.event_geofence_data_in), true);
                    onGeofence(R.string.event_geofence_in_title, distance, currentLocation.getAccuracy());
                    send(PlugLhings.getStringFromRes(R.string.event_geofence_in_title));
                }

            // Being inside the exit geofence re-arms its latch, so the next time the fix leaves it
            // the exit event fires again.
            if (location.getProvider().equals("OUT"))
                PersistentLayer.setLastGeo(getString(R.string.event_geofence_data_out),false);

        }else if(distance > radius) {//OUT OF REGION
            if (location.getProvider().equals("OUT"))
                if(!PersistentLayer.getLastGeo(getString(R.string.event_geofence_data_out))) {
                    PersistentLayer.setLastGeo(getString(R.string.event_geofence_data_out),true);
                    onGeofence(R.string.event_geofence_out_title, distance, currentLocation.getAccuracy());
                    send(PlugLhings.getStringFromRes(R.string.event_geofence_out_title));
                }

            // Leaving the entry geofence clears its latch, so the next time the fix enters it the
            // entry event fires again.
            if (location.getProvider().equals("IN"))
                PersistentLayer.setLastGeo(getString(R.string.event_geofence_data_in),false);
         }


    }

    /**
     * Only event picks the notification text. The distance and accuracy passed in are not used.
     */
    private void onGeofence(int event,float distance, float accuracy) {

        if(event == R.string.event_geofence_in_title) {
                notifyUser(event,R.string.event_geofence_in_notification);
        }else
                notifyUser(event, R.string.event_geofence_out_notification);
    }


    /**
     * Finds the device stored for the current username and builds an event message with an empty
     * payload from its UUID. SendSTUN sends it asynchronously with this service as the callback.
     */
    private void send(String name) {
        DatabaseHandler myDB = new DatabaseHandler(PlugLhings.getContext());
        Device device = myDB.getDevice(null, DatabaseHandler.usernameColumn(), PersistentLayer.getUsername());
        STUNMessage eventMessage = STUNMessageFactory.getFactory().getEventMessage(PersistentLayer.getUsername(), device.getDevUUID(), name, "");
        new SendSTUN(this, true).execute(eventMessage.getBytes());

    }


    /**
     * Only the no-connection and timeout keys produce a notification. Any other result is ignored.
     */
    @Override
    public void result(KeyValueBean data) {

        switch(data.getKey()){

            case M_NO_CONNECTION: // no internet connection
                notifyUser(R.string.event_not_sent,R.string.no_connection_message);
                break;
            case M_TIMEOUT: // network timeout
                notifyUser(R.string.event_not_sent,R.string.event_not_sent_timeout);
                break;
        }
    }

    private void notifyUser(int title, int message){

        NotificationCompat.Builder lhingsNotification =
                new NotificationCompat.Builder(PlugLhings.getContext())
                        .setContentTitle(getString(title))
                        .setContentText(getString(message))
                        .setSmallIcon(R.drawable.ic_launcher);

        NotificationManager lhingsNotificationManager = (NotificationManager) PlugLhings.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The post-increment makes the first notification id 0.
        lhingsNotificationManager.notify(this.id++, lhingsNotification.build());
    }


}
