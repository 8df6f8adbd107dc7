/*
 * Binds cursor rows into gallery items, each showing a name from one cursor column, a picture and
 * a drop-down icon. The constructor uses the adapter type to pick the name column and to decode
 * one shared placeholder bitmap, and bindView reuses these for every row. newView only inflates
 * the layout. bindView attaches a ViewHolder on a view's first bind, and on later binds of a
 * recycled view it clears the old images before setting new ones. For the albums type, rows whose
 * column 2 is non-null leave the picture to the hosting activity.
 */
package com.evdalin.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdalin.audiozesttrial.MediaMain;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Constants;

public class ImageArrayAdapter extends CursorAdapter
{
	private static final String LOG_TAG = ImageArrayAdapter.class.getSimpleName();
	BitmapFactory.Options opts = new BitmapFactory.Options();
	private final LayoutInflater mInflater;
	private int mAdapterType;
	private int mTextColumn;
	private Bitmap mBitmap;
	private Bitmap mDropDownBitmap;
	private Context mContext;

	public ImageArrayAdapter(Context context, Cursor items, int flags, int atype)
	{
		super(context, items, flags);
		this.opts.outHeight = 128;
		this.opts.outWidth = 128;
		this.opts.inScaled = true;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAdapterType = atype;
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the named
		// column. The default case takes column 1 and leaves mBitmap null, so its rows get a null
		// image.
		switch(mAdapterType)
		{
			case Constants.ARTISTS_LIST :
				mTextColumn = items.getColumnIndexOrThrow(Constants.artist_proj[1]);
				mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.artist128);
				break;
			case Constants.PLAYLIST_LIST :
				mTextColumn = items.getColumnIndexOrThrow(Constants.ms_playlist_proj[1]);
				mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.list128);
				break;
			case Constants.GENRES_LIST :
				mTextColumn = items.getColumnIndexOrThrow(Constants.genre_proj[1]);
				mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.genre128);
				break;
			case Constants.ALBUMS_LIST :
				mTextColumn = items.getColumnIndexOrThrow(Constants.album_proj[1]);
				mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.album128);
				break;
			default :
				mTextColumn = 1;
				break;
		}
		// Decoded once here and shared by every row, rather than decoded on each bind.
		mDropDownBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.drop_down);
	}

	public static class ViewHolder
	{
		public ImageView vImage;
		public TextView vName;
		public ImageView vDropDown;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// A freshly inflated view has no tag yet, so the view lookups run only on its first bind.
		ViewHolder holder = (ViewHolder) view.getTag();
		if(holder == null)
		{
			holder = new ViewHolder();
			holder.vImage = (ImageView)view.findViewById(R.id.gallery_ItemImage);
			holder.vName = (TextView) view.findViewById(R.id.gallery_ItemName);
			holder.vDropDown = (ImageView)view.findViewById(R.id.gallery_ItemDropDown);
			view.setTag(holder);
		}
		else
		{
			// On a recycled view, the previous drawables are detached from the view and cleared
			// before this row's images are set.
			holder.vImage.getDrawable().setCallback(null);
			holder.vImage.setImageBitmap(null);
			holder.vDropDown.getDrawable().setCallback(null);
			holder.vDropDown.setImageBitmap(null);
		}

	    if (mAdapterType == Constants.ALBUMS_LIST)
	    {
	        // Column 2 only decides whether column 1, the size 128 and the target view go to the
	        // host's getAlbumBitmap. This path casts the context to MediaMain, so an album adapter
	        // built with any other context throws ClassCastException.
	        String sAlbumArt = cursor.getString(2);
	        if (sAlbumArt != null) 
	        {
	            ((MediaMain)mContext).getAlbumBitmap(cursor.getString(1), 128, holder.vImage);
	            holder.vName.setText(cursor.getString(mTextColumn));
	        }
	        else
	        {
				holder.vImage.setImageBitmap(mBitmap);
				holder.vName.setText(cursor.getString(mTextColumn));
	        }
	    }
	    else
	    {
			holder.vName.setText(cursor.getString(mTextColumn));
			holder.vImage.setImageBitmap(mBitmap);
	    }
		holder.vDropDown.setImageBitmap(mDropDownBitmap);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// attachToRoot is false because the adapter view adds the returned row itself.
		return mInflater.inflate(R.layout.gallery_layout, parent, false);
	}
}
