/*
 * Shows an array of title strings as list rows. It inflates the row layout only when no recycled
 * view is passed in, and keeps the title and image views in a ViewHolder tag so later calls skip
 * the lookups.
 */
package com.evdalin.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalin.audiozesttrial.R;

public class TrackArrayAdapter extends ArrayAdapter<String>
{
	private final Activity context;
	private final String[] mTitles;
	
	public TrackArrayAdapter(Activity context, String[] titles)
	{
		super(context, R.layout.listview_item_layout, titles);
		this.context = context;
		mTitles = titles;
	}
	
	static class ViewHolder
	{
		public TextView vTitle;
		public ImageView vPlus;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		if(rowView == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			// Inflated with a null parent, so no layout params from the list are applied to the
			// row.
			rowView = inflater.inflate(R.layout.listview_item_layout, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.vTitle = (TextView) rowView.findViewById(R.id.row_title);
			viewHolder.vPlus = (ImageView) rowView.findViewById(R.id.track_select);
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// A position past the end of the array shows the fixed text "Internal Error" rather than
		// throwing ArrayIndexOutOfBoundsException.
		if(position < mTitles.length)
		{
			holder.vTitle.setText(mTitles[position]);
		}
		else
		{
			holder.vTitle.setText("Internal Error");
		}
		return rowView;
	}
}
