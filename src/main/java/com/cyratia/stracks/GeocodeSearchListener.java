/*
 * Handles a dialog button click by geocoding the street and city fields. If a match is found, it
 * shows the coordinates as a toast and moves the dialog's map to them.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.EditText;

import java.util.List;

class GeocodeSearchListener
  implements DialogInterface.OnClickListener
{
  final sTracksDialog dialog;
  final EditText streetField;
  final EditText cityField;
  final Geocoder geocoder;

  GeocodeSearchListener(sTracksDialog dialog, EditText streetField, EditText cityField, Geocoder geocoder)
  {
    this.dialog = dialog;
    this.streetField = streetField;
    this.cityField = cityField;
    this.geocoder = geocoder;
  }

  public void onClick(DialogInterface dialogInterface, int which)
  {
    // The query is the street and city joined by a comma, so empty fields still produce a lone
    // comma.
    String where = streetField.getText().toString() + "," + cityField.getText().toString();
    try
    {
      // At most one result is requested, and only that first one is used.
      List<Address> addresses = geocoder.getFromLocationName(where, 1);

      if (addresses.size() > 0) {
        Address address = addresses.get(0);

        double lat = address.getLatitude();
        double lon = address.getLongitude();

        dialog.showToast(dialog.format("lat = %.6f  lon = %.6f", lat, lon));

        // A Location with provider "gps" carries the found coordinates to setPosition.
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lon);

        dialog.mapView.setPosition(loc, true);
      }
    }
    catch (Exception e) {
      // Any failure, such as a geocoder I/O error or a null list, is only printed, and the map
      // stays where it was.
      e.printStackTrace();
    }
  }
}
