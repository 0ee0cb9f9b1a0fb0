package org.solsafen.argusfree;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lists the ways to run an itinerary in the run-mode dialog, one row per entry of
 * array_select_itinerary.
 */
public class DeviceListAdapter extends ArrayAdapter<String> {

	public DeviceListAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
	}
}
