/*
 * Saves a waypoint entered in a dialog. It reads the name and coordinates, rejects a missing
 * altitude, and writes the point to a file in the waypoint directory named after the waypoint. If
 * a user is logged in it also uploads the file in the background. It then sets the point as the
 * home location or adds it to the map overlay, redraws the track view and closes the dialog.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.location.Location;
import android.widget.EditText;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

class SaveWaypointListener implements DialogInterface.OnClickListener
	{
	final sTracksDialog dialog;
	final EditText nameText, latText, lonText, altText;
	final dialogs.DialogBuilder confirmDialog;
	
	public void onClick(DialogInterface dialogInterface, int button)
		{
		String nameStr = nameText.getText().toString();
		double lon = dialog.parseDouble(lonText.getText());
		double lat = dialog.parseDouble(latText.getText());
		double alt = dialog.parseDouble(altText.getText());
		
		// An altitude of zero or below counts as missing: a message is shown, nothing is saved and
		// the dialog stays open.
		if (alt <= 0)
			{
			dialog.showMessage("Bitte eine Höhe angeben.");
			return;
			}

		// The Location only carries latitude, longitude and altitude for the waypoint and the home
		// position.
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		
		// Date and time come from a single timestamp, so they always belong together.
		Date current = new GregorianCalendar().getTime();
		String dateStr = dates.DateFormatter.format("yyyy-MM-dd", current);
		String timeStr = dates.DateFormatter.format("HH:mm:ss", current);
		geo.Waypoint point = new geo.Waypoint(nameStr, dateStr, timeStr,
				location.getLongitude(), location.getLatitude(),
				location.getAltitude());
		
		// The file name is the entered name plus .wpt, so the name Lake gives Lake.wpt.
		File wptFile = new File(dialog.waypointDir, strings.LabelFormatter.concat(nameStr, ".wpt"));
		
		point.write(wptFile);
		
		if (!dialog.userName.equals(""))
			{
			net.AuthRequest request = new net.AuthRequest(dialog,
					null,
					dialog.requestTimeout);
			
			request.setHost(dialog.serverHost);
			request.setPort(9667);
			request.setDevice(dialog.deviceId);
			request.setUser(dialog.userName);
			request.setPassword(dialog.password);
			
			new WaypointUploadTask(dialog, request, wptFile).start();
			}
		
		// Only the exact name "Home" replaces the home location; any other name is added as a
		// waypoint marker.
		if (nameStr.equals("Home"))
			{
			dialog.homeLocation = location;
			dialog.trackOverlay.setHomeLocation(location);
			}
		else
			dialog.trackOverlay.addWaypoint(
					point.getName(),
					point.getLocation(),
					true);
			
		dialog.trackView.postInvalidate();
		
		confirmDialog.dismiss();
		}
	
	/**
	 * The longitude field comes before the latitude field in this parameter list, so callers must
	 * pass them in that order.
	 */
	SaveWaypointListener(
			sTracksDialog d, EditText nameEntry,
			EditText lon,
			EditText lat,
			EditText alt,
			dialogs.DialogBuilder dialogToClose)
		{
		dialog = d;
		nameText = nameEntry;
		latText = lat;
		lonText = lon;
		altText = alt;
		
		confirmDialog = dialogToClose;
		}
	}
