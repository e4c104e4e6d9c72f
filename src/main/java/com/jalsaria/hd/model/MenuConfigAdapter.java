/*
 * Renders ConfigItem entries as list rows. Each row shows the item's display title in config_title
 * and its value in config_value. New rows are built by inflating the given layout into a fresh
 * LinearLayout, and recycled rows are reused directly; the key title is never shown.
 */
package com.jalsaria.hd.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.hd.droidguard.ui.R;

import java.util.ArrayList;

public class MenuConfigAdapter extends ArrayAdapter<ConfigItem> {

	/**
	 * Kept because getView inflates this layout itself instead of using ArrayAdapter's default
	 * text row.
	 */
	int resource;

	public MenuConfigAdapter(Context context, int resource, ArrayList<ConfigItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		LinearLayout configView;

		ConfigItem ci = getItem(position);

		if (convertView == null) {
			// If convertView is null, then inflate the appropriate layout file
			configView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			// With attachToRoot set to true the layout becomes a child of configView, which is why
			// a recycled convertView can be cast to LinearLayout.
			vi.inflate(resource, configView, true);
		} else {
			configView = (LinearLayout) convertView;
		}

		// Locate the TextViews in configView
		TextView title = (TextView)configView.findViewById(R.id.config_title);
		TextView value = (TextView)configView.findViewById(R.id.config_value);

		// Set the text appropriately
		title.setText(ci.getDisplayTitle());
		value.setText(ci.getValue());

		return configView;
	}
}
