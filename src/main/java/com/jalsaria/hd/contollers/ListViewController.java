/*
 * Shows the saved bookmarks in a ListView and turns a tap on a row into a connect, edit or delete
 * action. refreshListView reads every row from BookmarkHelper, filling the adapter with names and
 * rIDs with the matching row ids in the same order, so one list position indexes both. A tap
 * records the row's name and id and opens the options dialog. The chosen index goes back to
 * MainActivity, or to a delete confirmation that deletes the row and refreshes the list.
 * refreshListView must run once before any tap or getBookmarkDataAtIndex, because rIDs is created
 * there.
 */
package com.jalsaria.hd.contollers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.BookmarkHelper;

import java.io.File;
import java.util.ArrayList;

public class ListViewController {
	private ListView listView = null;
	private MainActivity activity = null;
	private BookmarkHelper bh = null;
	private ArrayAdapter<String> listAdapter = null;
	/**
	 * Row ids parallel to the adapter's names: the row at list position 2 has its id at
	 * rIDs.get(2).
	 */
	private ArrayList<Long> rIDs;//bookmark rowId
	private final static int CONNECT = 0;
	private final static int EDIT = 1;
	private final static int DELETE = 2;
	/**
	 * Dialog labels indexed by CONNECT, EDIT and DELETE, so the index the dialog reports maps
	 * straight onto the switch in ListClick.
	 */
	private String[] options = new String[3];
	private String selectedName;
	private Long selectedRID;
	private DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Looks the bookmark up again by selectedRID when an option is picked, so the action
			// applies to the row last tapped.
			BookmarkData bmData = bh.getBookmark(selectedRID);
			switch (which) {
			case CONNECT:
				activity.onClickConnect(bmData);
				break;
			case EDIT:
				activity.onClickEdit(bmData);
				break;
			case DELETE:
				onClickDelete(bmData);
				break;
			}
		}
	};
	
	public ListViewController(ListView view, MainActivity activity){
		this.listView = view;
		this.activity = activity;
		this.bh = ((AppSetting)activity.getApplication()).getBookmarkHelp();
		options[CONNECT] = activity.getResources().getString(R.string.list_connect);
		options[EDIT] = activity.getResources().getString(R.string.list_edit);
		options[DELETE] = activity.getResources().getString(R.string.list_delete);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				TextView siteNameTx = (TextView)itemView.findViewById(R.id.site_name);
				selectedName = (String) siteNameTx.getText();
				selectedRID = rIDs.get(position);
				showOptions();
			}
		});
	}

	/**
	 * Requires refreshListView to have run, and index must be below the current row count.
	 */
	public BookmarkData getBookmarkDataAtIndex(int index) {
		Long rID = rIDs.get(index);
		return bh.getBookmark(rID);
	}
	
	public void refreshListView(){
		// initial bookmark list item
		if (listAdapter != null) {
			// Clearing names and ids together keeps them index-aligned; the first call creates
			// both instead.
			listAdapter.clear();
			rIDs.clear();
		} else {
			listAdapter = new SiteNameAdapter(activity, R.layout.bookmarklist_item);
			rIDs = new ArrayList<Long>();
		}
		Cursor cursor = bh.getAll();
		// Skipped for an empty table because getAllBookmarkName reads the first row before it
		// checks for more.
		if (cursor.getCount() > 0 ) 
			this.getAllBookmarkName(cursor);
		cursor.close();
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}
	
	private void getAllBookmarkName(Cursor cursor) {
		cursor.moveToFirst();
		// Appends each row's name and id in cursor order, so the two lists stay index-matched.
		do{
			DebugMessage.getInstance().debug("get bookmark : "+cursor.getString(BookmarkHelper.SQL_INDEX_ROW_ID), DebugMessage.DEBUG_NORMAL);
			listAdapter.add(cursor.getString(BookmarkHelper.SQL_INDEX_NAME));
			rIDs.add(cursor.getLong(BookmarkHelper.SQL_INDEX_ROW_ID));
		}while (cursor.moveToNext());
	}
	
	private class SiteNameAdapter extends ArrayAdapter<String>{
		public SiteNameAdapter(Context context, int resource) {
			super(context, resource);
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Reuses a recycled row view when the list offers one and inflates the item layout
			// only otherwise.
			View v = convertView;
			if(v == null){
				v = inflater.inflate(R.layout.bookmarklist_item, null);
			}
			ImageView siteIconImg = (ImageView)v.findViewById(R.id.default_img);
			TextView siteNameTx = (TextView)v.findViewById(R.id.site_name);
			siteNameTx.setText(super.getItem(position));
			// Reads this row's bookmark to choose the icon: cloud devices get a fixed icon and
			// other devices get a per-site image.
			BookmarkData data = bh.getBookmark(rIDs.get(position));
			if (data.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD) {
				siteIconImg.setImageResource(R.drawable.cloud_icon);
				
			} else {
				// Per-site icons are stored in the app's private files directory as
				// site_<rowId>.png, e.g. site_7.png for row 7; without that file the default image
				// is shown.
				String fileName = "site_"+rIDs.get(position)+".png";
				File imgFile = getContext().getFileStreamPath(fileName);
				if(imgFile.exists()){
					System.out.println(fileName+"exist");
				    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				    siteIconImg.setImageBitmap(myBitmap);
				}else{
					siteIconImg.setImageResource(R.drawable.default_image);
				}	
			}
			
			return v;
		}
	}
	
	private void showOptions(){
		AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(activity);
		optionsBuilder.setTitle(selectedName);
		optionsBuilder.setItems(options, ListClick);
		optionsBuilder.setNeutralButton(activity.getResources().getString(R.string.Btn_Cancel), null);
		optionsBuilder.show();
	}
	
	private void onClickDelete(final BookmarkData bmData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(bmData.getName());
		// Cloud sites get a message chosen by OEM type 4 or 3; for any other OEM type no message
		// is set, and the dialog shows only the title and the buttons.
		if (bmData.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD) {
			AppSetting appSetting = ((AppSetting) activity.getApplication());
			if (appSetting.getOEMType() == 4) {
				builder.setMessage(activity.getResources().getString(R.string.Text_Delete_CloudSite_AVERTX));
			} else if (appSetting.getOEMType() == 3) {
				builder.setMessage(activity.getResources().getString(R.string.Text_Delete_CloudSite_PCO));
			}
		} else {
			builder.setMessage(activity.getResources().getString(R.string.Text_Delete_Site));
		}
		builder.setNegativeButton(activity.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
		// Deletes by selectedRID, the row last tapped, then rebuilds the list from the database so
		// positions and ids line up again.
		builder.setPositiveButton(activity.getResources().getText(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//delete from db and update list
		    	bh.delete(selectedRID);
		    	refreshListView(); 
		    }
		});
		builder.show();
	}
	
	/**
	 * Returns the first bookmark whose stored address equals the argument exactly
	 * (case-sensitive). Returns null when there is no match, when the table is empty or when
	 * address is null, and closes the cursor on every path.
	 */
	public BookmarkData getMatchedBmData(String address){
		Cursor cursor = bh.getAll();
		if (cursor.getCount() > 0 && address != null) {
			cursor.moveToFirst();
			do {
				if (address.compareTo(cursor.getString(BookmarkHelper.SQL_INDEX_ADDRESS)) == 0) {
					BookmarkData found = bh.getBookmarkFromCursor(cursor);
					cursor.close();
					return found;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return null;
	}
}
