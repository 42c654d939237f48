package com.renlenix.lhings.view.activities;

import static com.renlenix.lhings.controllers.ControllerProtocol.*;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renlenix.lhings.R;
import com.renlenix.lhings.controllers.Controller;
import com.renlenix.lhings.controllers.PlugLhings;
import com.renlenix.lhings.utils.NameValueBean;
import com.renlenix.lhings.view.fragments.DialogListener;
import com.renlenix.lhings.view.fragments.OfflineDialogFragment;
import com.renlenix.lhings.view.fragments.ResetDialogFragment;

import java.io.IOException;
import java.util.List;

/**
 * Lets the user place a geofence marker and radius on the map, then sends latitude, longitude and
 * radius to the Controller's inbox; replies arrive through the outbox handler.
 */
public class GeofenceConfActivity extends SherlockFragmentActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, TextView.OnEditorActionListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		Handler.Callback, DialogListener, View.OnTouchListener {

	/* Handlers */
	private Handler inbox, outbox;

	/* Controller */
	private Controller controller;

	/* Radius selector */
	private SeekBar radiusBar;

	/* Maps 's components */
	private GoogleMap mMap;
	private Geocoder gc;
	private Circle circle;
	private Marker marker;
	/* Radius Magnitudes */
	private final double default_radius = 300.0;

	// Text that shows radius
	private TextView addr_radius_show;

	/* Reference for the Activity's services */
	private LocationClient locationClient;
	
	/* Dialog */
	private ProgressDialog progressDialog= null;

	/* Edit Text that shows the address that exists in the marker */
	private EditText addressEdit;
	private String address;
	private ImageButton saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Setup view */
		setContentView(R.layout.geofence_configuration_activity);

		/* Reference to the current activity */
		PlugLhings.setCurrentActivity(this);

		/* Setup AcctionBar */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		/* Controller */
		controller = Controller.getInstance();

		/* Handlers */
		outbox = new Handler(this);
		// This handler must be removed in onDestroy, or the controller keeps posting to a finished
		// activity.
		controller.addOutboxHandler(outbox);
		inbox = controller.getInboxHandler();
		
		/* Location services */
		locationClient = new LocationClient(this, this, this);// Pass connector &
															// listener

		/* Maps 's components */
		gc = new Geocoder(getApplicationContext());// Geocoder

		/* Find View's components by ID */
		radiusBar = (SeekBar) findViewById(R.id.radius);
		// Seven steps, 0 to 6, mapped in onProgressChanged to 300, 600, 1000, 1500, 2000, 3000 and
		// 5000 metres.
		radiusBar.setMax(6);// [0,6]
		addressEdit = (EditText) findViewById(R.id.addr_edit);
		addr_radius_show = (TextView) findViewById(R.id.addr_radius_show);
		saveButton = (ImageButton) findViewById(R.id.save);

		// The keyboard stays hidden on entry, and touching the layout hides it again through
		// onTouch.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		findViewById(R.id.geofence_configuration_layout).setOnTouchListener(this);
		/*
		 * Recover the geofence data passed in the intent
		 */

		Intent i = getIntent();
		// The array holds latitude, longitude and radius in that order. The "in" extra is checked
		// first and wins if both are present. If neither is present, eventType stays null and data
		// is null, so setup draws no marker.
		double[] data = i.getDoubleArrayExtra(getString(R.string.event_geofence_data_in));
		if (data != null) {
			eventType = getString(R.string.event_geofence_data_in);
		} else {
		
			data = i.getDoubleArrayExtra(getString(R.string.event_geofence_data_out));
		
			if (data != null) {
				eventType = getString(R.string.event_geofence_data_out);
				
			}
		}
		setup(data);
	}

	
	/* SUPER CLASS METHODS */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu; this adds items to the action bar if it is present. */
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			/* Return to the DashboardActivity */
			Intent intent_dashboard = new Intent(this, DashboardActivity.class);
			startActivity(intent_dashboard);
			finish();
			break;

		case R.id.reset:
			/* Prompt the user */
			ResetDialogFragment resetDialog = new ResetDialogFragment();
			resetDialog.show(getSupportFragmentManager(), getString(R.string.reset));
			break;

		case R.id.offline:
			/* Prompt the user */
			OfflineDialogFragment offlineDialog = new OfflineDialogFragment();
			offlineDialog.show(getSupportFragmentManager(), getString(R.string.offline));
			break;
		case R.id.getstarted:
			Intent intent_tutorial = new Intent(this,GetStartedActivity.class);
			startActivity(intent_tutorial);
			break;
		default:
			success =  false;
		}
		return success;
	}

	@Override
	protected void onStart() {
		super.onStart();
		/* Connect the client */
		if (!locationClient.isConnected() && !locationClient.isConnecting()) {
			locationClient.connect();
		}
	}

	@Override
	public void onPause() {
		// Clears the current-activity reference; onResume sets it back.
		clearReferences();

		/* Disconnect the client */
		if (locationClient.isConnected() || locationClient.isConnecting()) {
			locationClient.disconnect();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		/* Destroy handlers */
		controller.removeOutboxHandler(outbox);
		clearReferences();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		/* Set current activity */
		PlugLhings.setCurrentActivity(this);

		/* Connect the client */
		if (!locationClient.isConnected() && !locationClient.isConnecting()) {
			locationClient.connect();
		}
	}

	@Override
	protected void onStop() {
		if (locationClient.isConnected() || locationClient.isConnecting()) {
			locationClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * Clears the current activity reference if it points to this activity.
	 */
	private void clearReferences() {
		Activity currActivity = PlugLhings.getCurrentActivity();
		// Another activity may already have registered itself before this one pauses; the
		// comparison keeps its reference from being cleared.
		if (currActivity != null && currActivity.equals(this)) {
			PlugLhings.setCurrentActivity(null);
		}
	}
	
	private String eventType;

	/* PRIVATE METHODS */
	private void setup(double[] data) {

		/* Check if the map has been already instantiated */
		if (mMap == null) {
			/* Recover the map from the layout */
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			/*
			 * Check if we were successful in obtaining the map and if there is
			 * configured geofence data to show.
			 */
			if (mMap != null) {
				if(data!=null){
					// A NaN in any of the three fields means no geofence is set yet. The map stays
					// empty until the user types an address.
					if (!(Double.isNaN(data[0])) && !(Double.isNaN(data[1]))
									&& !(Double.isNaN(data[2]))) {
						LatLng latLng = new LatLng(data[0], data[1]);
						double radius = data[2];
	
						/*
						 * Set up the Marker in the configured location
						 */
						marker = mMap.addMarker(new MarkerOptions().position(latLng).title(
								getString(R.string.event_geofence_marker_title)));
	
						/*
						 * Set up the Circle in the configured location. The
						 * circle is the area that delimits the Geofence.
						 */
						circle = mMap
								.addCircle(new CircleOptions()
										.center(marker.getPosition())
										.radius(radius)
										.fillColor(
												getResources().getColor(
														R.color.geofence_configuration_circle))
										.strokeColor(
												getResources().getColor(R.color.blue_lhings))
										.strokeWidth(1));
	
						/* Initiate the SeekBar at the correct position */
						switch ((int) radius) {
						// The change listener is attached only at the end of setup, so these
						// setProgress calls do not fire onProgressChanged and the circle keeps the
						// stored radius. The radius is cut to int first; any value other than the
						// seven steps leaves the bar where it was, so 750.0 keeps it at 0.
						case 300:
							radiusBar.setProgress(0);
							break;
						case 600:
							radiusBar.setProgress(1);
							break;
						case 1000:
							radiusBar.setProgress(2);
							break;
						case 1500:
							radiusBar.setProgress(3);
							break;
						case 2000:
							radiusBar.setProgress(4);
							break;
						case 3000:
							radiusBar.setProgress(5);
							break;
						case 5000:
							radiusBar.setProgress(6);
							break;
						}
	
						/* Show the radius in text from the seekbar */
						addr_radius_show.setText(circle.getRadius() + "m");
						/* Show the address in the EditText */
						try {
							// The reverse lookup runs on the UI thread. On IOException it only
							// logs, and the address field stays empty.
							List<Address> listAddresses = gc.getFromLocation(latLng.latitude,
									latLng.longitude, 1);
								if (listAddresses != null && listAddresses.size() > 0) {
									String storedAddress = listAddresses.get(0).getAddressLine(0);
									addressEdit.setText(storedAddress);
								}
						} catch (IOException e) {
							e.printStackTrace();
						}
	
						/*
						 * Center the camera on the marker, with zoom 15
						 */
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								marker.getPosition(), 15));
					}
				}
			}
		}
			/* Connect to listeners */
		radiusBar.setOnSeekBarChangeListener(this);
		addressEdit.setOnEditorActionListener(this);
		saveButton.setOnClickListener(this);
	}

	/* INTERFACE METHODS */

	/* BEGIN SeekBar LISTERNER METHODS */

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (marker == null) {
			/* Show a Toast */
			Toast.makeText(getApplicationContext(), getString(R.string.event_geofence_no_address), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The bar's maximum is 6, so the zero fallback is not reached from the bar.
		double radius = 0;

		switch (progress) {
		case 0:
			radius = 300;
			break;
		case 1:
			radius = 600.0;
			break;
		case 2:
			radius = 1000.0;
			break;
		case 3:
			radius = 1500.0;
			break;
		case 4:
			radius = 2000.0;
			break;
		case 5:
			radius = 3000.0;
			break;
		case 6:
			radius = 5000.0;
			break;
		}
		// Without a marker, moving the bar changes neither the map nor the label;
		// onStartTrackingTouch shows a toast instead.
		if (marker != null) {
			if (circle != null) {
				circle.setCenter(marker.getPosition());
				circle.setRadius(radius);

				/* Show the radius in text from the seekbar */
				addr_radius_show.setText(circle.getRadius() + "m");

			} else {
				// A marker exists but no circle yet, so one is built at the chosen radius.
				addCircle(radius);
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Needs marker and mMap to be non-null. The label gets a space here, so 300 shows as "300.0
	 * m", while the other places show "300.0m".
	 */
	private void addCircle(double radius) {
		CircleOptions circleOptions = new CircleOptions()
				.center(marker.getPosition())
				.radius(radius)
				.fillColor(getResources().getColor(R.color.geofence_configuration_circle))
				.strokeColor(getResources().getColor(R.color.blue_lhings))
				.strokeWidth(1);

		/*
		 * Set up the Circle around the marker. The
		 * circle is the area that delimits the Geofence.
		 */
		circle = mMap.addCircle(circleOptions);

		/* Show the radius in text from the seekbar */
		addr_radius_show.setText(circle.getRadius() + " m");
	}

	@Override
	public void onClick(View v) {
		/* Start progress dialog */
		onDisplayProgressDialog(R.string.saving);
		
		// The progress dialog is already showing, so both branches must end it. The failure branch
		// dismisses it at once; the success branch leaves it up until the controller replies
		// through handleMessage. The array layout matches the one read in onCreate.
		if (check()) {
			/* Setup data */
			LatLng mlatLng = marker.getPosition();
			double[] data = new double[3];
			data[0] = mlatLng.latitude;
			data[1] = mlatLng.longitude;
			data[2] = circle.getRadius();

			/* Send data to the Controller through the Inbox */
			sendMessageToController(Message.obtain(inbox,
					V_REQUEST_CONFIGURE_EVENT, new NameValueBean(eventType,data)));
		}else{
			/* Stop progress dialog and show error */
			onSavetButtonClickResponse(R.string.geofence_configuration_missing_data);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		String address = v.getText().toString();
		// Empty text is ignored and false is returned, so the editor does its default action.
		if (!(address.isEmpty())) {
			setAddress(v.getText().toString());
			// Geocoder.isPresent only exists from API 9, so on API 8 the lookup is tried directly;
			// this is why NewApi is suppressed.
			if (Build.VERSION.SDK_INT == 8) {
				result = setMarker();
			} else {
				if (Geocoder.isPresent()) {
					result = setMarker();
				}
			}
		}
		return result;
	}

	private boolean setMarker() {
		boolean result;
		Address address;
		InputMethodManager mgr;
		result = false;
		try {
			// Only the first match is used. If nothing matches, the method returns early and
			// leaves the marker, circle and text as they are.
			List<Address> listAddresses = gc.getFromLocationName(getAddress(), 1);
			/* No match for the typed address */
			if (listAddresses == null || listAddresses.isEmpty()) {
				return false;
			}
			address = listAddresses.get(0);
			
			if (marker != null) {
			    marker.setPosition(new LatLng(address.getLatitude(),
						address.getLongitude()));
				circle.setCenter(marker.getPosition());
			} else {
				marker = mMap.addMarker(new MarkerOptions()
						.position(
								new LatLng(address.getLatitude(), address
										.getLongitude()))
						.title(getString(R.string.event_geofence_marker_title))
						.alpha(1)
						.flat(true));
												
				// A new marker starts at 300 m, the radius of step 0 on the bar.
				addCircle(default_radius);
			}
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					marker.getPosition(), 15));
			/* Hide the keyboard */
			mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
			// The typed text is replaced with the geocoder's first address line for the match.
			addressEdit.setText(address.getAddressLine(0));
			result = true;
		} catch (IOException e) {
			Toast.makeText(this, "Service Not Available", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
		return result;
	}

	private void setAddress(String address) {
		this.address = address;
	}

	private String getAddress() {
		return address;
	}

	/**
	 * Checks that a marker and its circle have been placed on the map.
	 *
	 */
	private boolean check() {
		boolean result = false;
		if (marker != null && circle != null) {
			result = true;
		} 
		return result;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		// With no resolution available, nothing happens and the client is not retried here.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}
	}

	/*
	 * Called by Location Services when the client is connected.
	 */
	@Override
	public void onConnected(Bundle data) {
		// Display the connection status
		Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();

		/*
		 * If no geofence is configured yet, center the map on the last known
		 * location.
		 */
		if (marker == null) {
			// Returns null when no last fix is known; the camera then stays where it was. Zoom 10
			// is wider than the 15 used around a marker.
			Location currentLocation = locationClient.getLastLocation();
			if (currentLocation != null) {
				/* Center the map to the actual location */
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						currentLocation.getLatitude(), currentLocation
								.getLongitude()), 10));
			}
		}
	}

	/*
	 * Called by Location Services if the client is disconnected
	 */
	@Override
	public void onDisconnected() {
		// Display the connection status
		Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		Intent intent;

		switch (msg.what) {
		// Disconnects the location client and goes back to FirstActivity, finishing this screen.
		case C_REQUEST_LOGGED_OUT:
			/* Disconnect location services's listeners */
			locationClient.disconnect();
			/* Return to the FirstActivity */
			intent = new Intent(this, FirstActivity.class);
			startActivity(intent);
			finish();
			break;

		case C_RESPONSE_SET_EVENT:
			/* Disconnect location services's listeners */
			locationClient.disconnect();
			/* Show the save result */
			if (msg.arg1 == 0) {
				onSavetButtonClickResponse(R.string.geofence_configuration_failed);
				
			// Dialog informing that the data was configured successfully
			} else {
				onSavetButtonClickResponse(R.string.geofence_configuration_ok);
				
			}
			result = false;
			break;

		// Closes with RESULT_FIRST_USER, so the caller can tell this outcome apart from RESULT_OK
		// and RESULT_CANCELED.
		case C_RESPONSE_OFFLINE:
			/* Disconnect location services's listeners */
			locationClient.disconnect();
			/* Stop progress dialog */
			progressDialog.dismiss();			
			/* Set the result */
			setResult(RESULT_FIRST_USER, new Intent());
			/* Close this activity */
			finish();
			break;

		default:
			result = false;
		}

		return result;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		/* Display progress dialog */
		onDisplayProgressDialog(R.string.connecting);
		
		/* Get tag */
		String dialogName = dialog.getTag();

		/* Message */
		Message message = null;

		/* Check who is calling this method */
		if (dialogName.equals(getString(R.string.reset))) {
			// Sent at the front of the queue, so the reset or offline request runs before any
			// messages already waiting.
			message = Message.obtain(inbox, V_REQUEST_RESET, null);
		} else if (dialogName.equals(getString(R.string.offline))) {
			message = Message.obtain(inbox, V_REQUEST_OFFLINE,
					null);
		}
		/* Send message */
		inbox.sendMessageAtFrontOfQueue(message);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	/* PRIVATE METHODS */
	/* Dialog */
	private void onDisplayProgressDialog(int title){
		/* Shows a non-cancelable progress dialog with the given title */
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		// The user cannot dismiss it; it ends only through onSavetButtonClickResponse or
		// handleMessage.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/* Show the changes in the UI */
	private void onSavetButtonClickResponse(final int messageId)
	{
		/* Stop progress dialog */
		progressDialog.dismiss();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.geofence_configuration)
				.setMessage(messageId)
				.setCancelable(false)
				.setNeutralButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								/* Go back and set the OK or FAILED result */
								if (messageId == R.string.geofence_configuration_ok) {
									// OK and failed both finish the activity with a result;
									// missing data only closes the dialog, so the user can keep
									// editing.
									setResult(RESULT_OK, new Intent());
									finish();
								} else if(messageId == R.string.geofence_configuration_failed){
									setResult(RESULT_CANCELED, new Intent());
									finish();
								} else if((messageId == R.string.geofence_configuration_missing_data)){
									dialog.dismiss();
								}
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void sendMessageToController(Message message) {
		inbox.sendMessage(message);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		/* Hide the soft keybord */
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		// Returns false so the touch still goes on to normal handling.
		return false;
	}
	
	/**
	 * Request code passed to startResolutionForResult.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/* LAYOUT STATE VARIABLES */
	static final String STATE_LATITUDE = "latitude";
	static final String STATE_LONGITUDE = "longitude";
	static final String STATE_RADIUS = "radius";
	static final String STATE_ADDRESS = "address";

}
