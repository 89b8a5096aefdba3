/*
 * Builds the rows of an expandable navigation drawer: each group row comes from an
 * ObjectDrawerItem in groupItem, and its children come from the list at the same index in
 * childItems. Every row is inflated anew from layoutResourceId. Group rows show an icon, the name
 * and a child count, while child rows are indented and hide the separator line. A name is drawn
 * faded when its function id, looked up in NavigationDrawerFragment.actionPreferredNameToId, is
 * flagged in undefinedMemberFunctions. Exceptions while building a row are logged, and the row is
 * returned as far as it was filled in.
 */
package com.telnovia.g2.core.HamburgerCore;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.DownloadImageTask;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.util.ArrayList;

/**
 * Drawer adapter whose groups come from groupItem and whose children come from childItems at the
 * same index.
 */
public class DrawerItemCustomAdapter extends BaseExpandableListAdapter
{
	ArrayList<ObjectDrawerItem> groupItem = null;
	public ArrayList<ArrayList> childItems = new ArrayList<ArrayList>();
	int layoutResourceId;
	Context mContext = null;
	private NavigationDrawerCallbacks mCallbacks;

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int groupPosition, int childPosition);
	}

	public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ArrayList<ObjectDrawerItem> groupItem, ArrayList<ArrayList> childItem)
	{

		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.groupItem = groupItem;
		// Both lists are kept as the objects the caller passed, so the caller's later changes to
		// them appear after notifyDataSetChanged.
		this.childItems = childItem;
	}

	@Override
	public int getGroupCount()
	{
		return this.groupItem.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		int data = 0;
		// A group index out of range, or a null childItems, is logged and reported as zero
		// children.
		try{
			data = this.childItems.get(groupPosition).size();
		}
		catch (Exception ex){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in DrawerItemCustomAdapter.getChildrenCount  EXCEPTION: " + ex.getMessage());
		}
		return data;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		Toast.makeText(mContext, "getChild" + childPosition, Toast.LENGTH_SHORT).show();
		return null;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are the positions themselves, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		View item = convertView;

		try {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			// convertView is never reused and a new row is inflated every time; the passed
			// convertView is returned only if inflation throws.
			item = inflater.inflate(layoutResourceId, parent, false);

			ImageView imageViewIcon = (ImageView) item.findViewById(R.id.imageViewIcon);
			TextView textViewName = (TextView) item.findViewById(R.id.textViewName);

			RelativeLayout mainRelativeLayout = (RelativeLayout) item.findViewById(R.id.common);

            View v = item.findViewById(R.id.groupItemsrangeLine);

			//the grey line for the group items
			ObjectDrawerItem objectItem = groupItem.get(groupPosition);
			// The separator line is made visible only for the action_settings and
			// action_fusepoints entries, matched case-insensitively against the localized strings;
			// other rows keep the layout's visibility.
			if (objectItem.name.equalsIgnoreCase(mContext.getString(R.string.action_settings)) ||
					objectItem.name.equalsIgnoreCase(mContext.getString(R.string.action_fusepoints))){
				v.setVisibility(View.VISIBLE);
			}

			// An unchecked entry shows only its name with the common layout hidden, and skips the
			// icon, the fading and the child count.
			if (objectItem.isCheked == false) {
				textViewName.setText(objectItem.name);
				mainRelativeLayout.setVisibility(View.INVISIBLE);

				return item;
			}

			if (objectItem.icon != null) {
				// club logo: cached bitmap, then the saved file, then a download
				if (objectItem.icon.intValue() == NavigationDrawerFragment.ICON_FOR_CLUB_INDEX) {

					// A bitmap read from BrowserLogo.png is cached in
					// Utils.HAMBURGER_CLUB_ICON_BITMAP for later rows; if the file exists but
					// decodes to null, the icon keeps the layout's default.
					if (Utils.HAMBURGER_CLUB_ICON_BITMAP != null) {
						imageViewIcon.setImageBitmap(Utils.HAMBURGER_CLUB_ICON_BITMAP);
					} else {
						FileSystem fileSystem = new FileSystem(mContext);
						fileSystem.initRootPath();

						String imagePath = fileSystem.getRootPathTelnovia() + "BrowserLogo.png";

						File newFile = new File(imagePath);
						if (newFile.exists()) {
							Bitmap map = Utils.readBitmapFromFile(imagePath);
							if (map != null) {
								imageViewIcon.setImageBitmap(map);
								Utils.HAMBURGER_CLUB_ICON_BITMAP = map;
							}
						} else {
							// With no saved file the app icon is shown at once, and the download
							// starts only when the club info has a non-empty BrowserLogo address.
							if (Utils.clubInfoForMember != null && !UtilsCommon.isEmpty(Utils.clubInfoForMember.BrowserLogo)) {
								imageViewIcon.setImageResource(R.drawable.app_icon);
								new DownloadImageTask(imageViewIcon, "BrowserLogo", Utils.HAMBURGER_CLUB_ICON_BITMAP, mContext).execute(Utils.clubInfoForMember.BrowserLogo);
							} else {
								imageViewIcon.setImageResource(R.drawable.app_icon);
							}
						}
					}
				}
				// default icons
				else {
					// Any other icon value is used directly as a drawable resource id.
					imageViewIcon.setImageResource(objectItem.icon);
				}
			}


			// The action_other entry skips the lookup, so it is never faded.
			if (!objectItem.name.equalsIgnoreCase(mContext.getString(R.string.action_other))){
				int functionId = (int) NavigationDrawerFragment.actionPreferredNameToId.get(objectItem.name);
				if (NavigationDrawerFragment.undefinedMemberFunctions.get(functionId)){
					textViewName.setAlpha(0.40f);
				}
			}

			// The count suffix is added only for groups with children: a group named Trips with
			// three children reads "Trips     (3)".
			int sizeOfList = childItems.get(groupPosition).size();
			String name = objectItem.name;
			if (sizeOfList != 0)
				name += "     (" + sizeOfList + ")";
			textViewName.setText(name);

		}
		catch (Exception ex){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in DrawerItemCustomAdapter.getGroupView return item: " + item + ", EXCEPTION: " + ex.getMessage());
		}

		return item;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		View item = convertView;

		try {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			item = inflater.inflate(layoutResourceId, parent, false);

			ImageView imageViewIcon = (ImageView) item.findViewById(R.id.imageViewIcon);
			TextView textViewName = (TextView) item.findViewById(R.id.textViewName);

			View v = item.findViewById(R.id.groupItemsrangeLine);
			// Child rows always hide the separator line and indent both icon and text by 20
			// pixels.
			v.setVisibility(View.GONE);

			ArrayList<ObjectDrawerItem> list = childItems.get(groupPosition);

			// Each child needs a non-null icon and a name present in actionPreferredNameToId;
			// otherwise the catch logs the exception and returns the partly filled row.
			imageViewIcon.setImageResource(list.get(childPosition).icon);
			imageViewIcon.setPadding(20, 0, 0, 0);
			textViewName.setText(list.get(childPosition).name);
			textViewName.setPadding(20, 0, 0, 0);

			int functionId = (int) NavigationDrawerFragment.actionPreferredNameToId.get(list.get(childPosition).name);
			if (NavigationDrawerFragment.undefinedMemberFunctions.get(functionId)){
				textViewName.setAlpha(0.40f);
			}

		}
		catch (Exception ex){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in DrawerItemCustomAdapter.getChildView return item: " + item + ", EXCEPTION: " + ex.getMessage());
		}


		return item;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Returning true lets taps on child rows reach the list's child-click handling.
		return true;
	}


	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		super.registerDataSetObserver(observer);
	}
}
