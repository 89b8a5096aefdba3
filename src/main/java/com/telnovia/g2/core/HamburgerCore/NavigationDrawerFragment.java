/*
 * Shows the app's navigation drawer. It is an ExpandableListView with a header that holds the
 * member's name, email, photo and up to three vehicle images. onCreate builds static lookup maps
 * between preferred-function type ids, display names, icons and whether a selection leaves the
 * drawer open. setupListView uses those maps to turn Utils.MemberPreferredFunctionsContractArray,
 * or built-in defaults, into groups plus an "other" group whose children are the unchecked
 * functions, then appends fixed trailing groups. Clicks are reported to the host Activity through
 * NavigationDrawerCallbacks, which onAttach requires. The host must call setUp with its
 * DrawerLayout before drawer state, the toggle or its menu handling can work. Opening or closing
 * the drawer, and ACTION_DRAWER_UPDATE broadcasts received while resumed, refresh the header.
 */
package com.telnovia.g2.core.HamburgerCore;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.DownloadMemberImageTask;
import com.telnovia.g2.core.utils.DownloadVehicleImageTask;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MemberPreferredFunctionsContractToMember;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationDrawerFragment extends Fragment {
	
	/**
	 * Intent action that makes the receiver refresh the header; it is only heard between onResume
	 * and onPause, while the receiver is registered.
	 */
	public static final String ACTION_DRAWER_UPDATE = "ACTION_DRAWER_UPDATE";
	/**
	 * Host activity cast in onAttach and cleared in onDetach; the null checks in the select
	 * methods keep a late click from calling into a detached host.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	/**
	 * Inflated in onCreateView and returned as the fragment's root view, so it is null until then
	 * and stays null if inflation fails.
	 */
	public ExpandableListView mDrawerListView;
	/**
	 * Found by setUp in the host's layout; it is the view passed to DrawerLayout to open, close
	 * and query the drawer.
	 */
	private View mFragmentContainerView;
	/**
	 * Holds a function id after a group click but a child position after a child click; it is
	 * saved in onSaveInstanceState and restored in onCreate.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * True when the fragment is re-created from saved state; setUp then skips the automatic
	 * first-use opening of the drawer.
	 */
	private boolean mFromSavedInstanceState;
	/**
	 * Persisted in default SharedPreferences; it becomes true the first time the drawer is opened
	 * and stays true.
	 */
	private boolean mUserLearnedDrawer;
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	private ImageView drawerHeaderProfileImage = null;
	private ImageView ivVehicle1 = null;
	private ImageView ivVehicle2 = null;
	private ImageView ivVehicle3 = null;
	private TextView drawerHeaderProfileName = null;
	private TextView drawerHeaderProfileEMail = null;
	
	/** Broadcast receiver **/
	private MyDrawerReceiver myReceiver = new MyDrawerReceiver();
	
	/**
	 * The activity captured in onCreate; it is reused for image downloads, preferences, the
	 * vehicle DAO and the network check service.
	 */
	private Context context = null;
	
	/**
	 * Kept parallel to groupItem: entry i holds the children of group i. Every entry is an empty
	 * list except the "other" group's, which is otherChild.
	 */
	ArrayList<ArrayList> childItem = new ArrayList<ArrayList>();
	/**
	 * Top-level rows in display order: checked preferred functions first, then "other", then the
	 * fixed trailing items.
	 */
	ArrayList<ObjectDrawerItem> groupItem = new ArrayList<ObjectDrawerItem>();
	/**
	 * Children of the "other" group. Entry i matches entry i of
	 * Utils.MemberPreferredFunctionsOtherChildArray, and selectItem relies on that match to find
	 * the function type id.
	 */
	ArrayList<ObjectDrawerItem> otherChild = new ArrayList<ObjectDrawerItem>();
	/**
	 * Scratch reference that each group's empty child list is built in before it is added to
	 * childItem.
	 */
	ArrayList<ObjectDrawerItem> child = new ArrayList<ObjectDrawerItem>();

	/**
	 * Rebuilt on every setupListView call and public, so other code holding it sees only the
	 * latest instance.
	 */
	public BaseExpandableListAdapter adapter;

	/**
	 * Icon value passed for the club info group; it starts at -1, and being public static it can
	 * be set from outside before setupListView runs.
	 */
	public static int ICON_FOR_CLUB_INDEX = -1;
	
	// PREFERRED FUNCTIONS Icons.
	
	public static HashMap<Integer,Integer> actionPreferredIdToIconId;
	/**
	 * Maps type ids 1 to 14 to display names; used to label drawer rows from the function
	 * contracts.
	 */
	public static HashMap<Integer,String> actionPreferredIdToName;
	/**
	 * Reverse of the name map, extended with ids 15 to 22 for the fixed items; group clicks go
	 * through it because rows carry only a name.
	 */
	public static HashMap<String,Integer> actionPreferredNameToId;
	/**
	 * A true value means that selecting the function leaves the drawer open; false closes it.
	 * Entries exist for ids 1 to 19, 21 and 22.
	 */
	public static HashMap<Integer, Boolean> undefinedMemberFunctions;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them after
	 * process death or configuration change.
	 */
	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Read before setUp runs, because setUp uses it to decide whether to open the drawer on
		// first use.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		// Must run before onCreateView, because setupListView looks up names and icons in these
		// maps and the click listeners use them too.
		initHasMaps();
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The list itself is the fragment's root view; the drawer_header layout is inflated
			// separately and attached as a list header.
			mDrawerListView = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
			View view = inflater.inflate(R.layout.drawer_header, null);
			// The header is added before setupListView sets the adapter, the order that older
			// ListView versions require.
			mDrawerListView.addHeaderView(view);
			setupListView();
			
			// ImageView for profile picture head.
			drawerHeaderProfileImage = (ImageView) view.findViewById(R.id.drawerHeaderProfileImage);
			
			// ImageView for vehicle1 picture.
			ivVehicle1 = (ImageView) view.findViewById(R.id.ivVehicle1);

			// ImageView for vehicle2 picture.
			ivVehicle2 = (ImageView) view.findViewById(R.id.ivVehicle2);
			
			// ImageView for vehicle3 picture.
			ivVehicle3 = (ImageView) view.findViewById(R.id.ivVehicle3);

			// TextView for user Full name.
			drawerHeaderProfileName = (TextView) view.findViewById(R.id.drawerHeaderProfileName);
			// Keeps the view's current typeface family and only adds bold style.
			drawerHeaderProfileName.setTypeface(drawerHeaderProfileName.getTypeface(), Typeface.BOLD);
			
			// TextView for user email.
			drawerHeaderProfileEMail = (TextView) view.findViewById(R.id.drawerHeaderProfileEMail);
			
			// Update the Member profile
			if (Utils.memberProfileObject != null) {
				drawerHeaderProfileName.setText(Utils.memberProfileObject.FirstName + " " + Utils.memberProfileObject.FamilyName);
				drawerHeaderProfileEMail.setText(Utils.memberProfileObject.Email);

				String strPicUrl = Utils.memberProfileObject.Picture;

				// A non-empty URL is fetched asynchronously into the image view; otherwise the
				// photo saved on disk is shown, or the default member image.
				if (strPicUrl != null && !strPicUrl.equals("")) {
					new DownloadMemberImageTask(drawerHeaderProfileImage, context).execute(strPicUrl);
				} else{
					Bitmap oBitmap = loadMemberImage();
					drawerHeaderProfileImage.setImageBitmap(oBitmap);
				}
				// Load vehicles pictures.
				setVehiclesPictures();
			}
			
		} catch (Exception e) {
			// Any failure is logged and the fragment still returns mDrawerListView, which is null
			// if inflation itself failed.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in NavigationDrawerFragment.onCreateView  EXCEPTION: " + e.getMessage());
		}
		return mDrawerListView;
	}
	
	/**setVehicles Pictures - sets a vehicle picture for at most three active vehicles.
	 * rest are "not visible".
	 */
	private void setVehiclesPictures(){
		// Puts the vehicle whose URL contains the current global id into the first slot, then
		// fills the remaining slots in list order and hides slots left over. Example: URLs [A, B,
		// C, D] with B holding the id gives iv1=B; the remaining URLs [A, C, D] fill [iv2, iv3] as
		// iv2=A and iv3=C, and D is not shown.
		try {
			@SuppressWarnings("rawtypes")
			ArrayList vehicle_imageViews_array_list = new ArrayList();
			
			vehicle_imageViews_array_list.add(ivVehicle1);
			vehicle_imageViews_array_list.add(ivVehicle2);
			vehicle_imageViews_array_list.add(ivVehicle3);
			
			ArrayList<String> urls = VehicleProfileDAO.getVehicleImageURLsFromSQLite(context);

			if (!urls.isEmpty()) {
				// The current global id is read from preferences under KEY_CURRENT_GID; only the
				// first URL containing it is moved to the first slot.
				String globalID_String = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
				for(int j = 0; j < urls.size(); j++){
					if(urls.get(j).contains(globalID_String)){		
						// Nothing has been removed from the list yet, so ivVehicle1 is the same
						// view as element 0 used just below.
						ivVehicle1.setVisibility(View.VISIBLE);		
						if (!urls.get(j).equals("")) {
							new DownloadVehicleImageTask((ImageView) vehicle_imageViews_array_list.get(0)).execute(urls.get(j));
						} else {
							ivVehicle1.setImageResource(R.drawable.vehicle_default_image);
						}
						// Removing the matched URL and the first view keeps the two lists aligned
						// by index for the fill loop that follows.
						urls.remove(j);
						vehicle_imageViews_array_list.remove(0);
						// trimToSize only shrinks capacity; the index shift from remove has
						// already happened.
						vehicle_imageViews_array_list.trimToSize();
						urls.trimToSize();
						break;
					}
				}
				
				// If no URL matched, the view list still holds all three slots and the URLs fill
				// them from the first slot.
				if (!urls.isEmpty()) {
				/*
				 * LOOPING THROUGH THE REMAINING IMAGEVIEWS AND DISPLAY VEHICLE IMAGES.
				 */
				for (int i = 0;	i < vehicle_imageViews_array_list.size();i++) {
					// Slots beyond the number of remaining URLs are hidden with GONE, so they take
					// no space in the header.
					if (i < urls.size()) {
						((ImageView) vehicle_imageViews_array_list.get(i)).setVisibility(View.VISIBLE);
						if (!urls.get(i).equals("")) 
							new DownloadVehicleImageTask((ImageView) vehicle_imageViews_array_list.get(i)).execute(urls.get(i));
						else
							((ImageView) vehicle_imageViews_array_list.get(i)).setImageResource(R.drawable.vehicle_default_image);
					
					} else{
						((ImageView) vehicle_imageViews_array_list.get(i)).setVisibility(View.GONE);
					}
				}
				} else {
					// Reached when the only URL was the matched one; the remaining slots are
					// hidden.
					for (int i = 0; i < vehicle_imageViews_array_list.size(); i++)
						((ImageView) vehicle_imageViews_array_list.get(i)).setVisibility(View.GONE);
				}
			} else {
				// NO VEHICLES IN THE LIST.
				ivVehicle1.setVisibility(View.VISIBLE);				
				// With no stored vehicles, the first slot shows the default vehicle image and the
				// other two slots are hidden.
				ivVehicle1.setImageResource(R.drawable.vehicle_default_image);		
				ivVehicle2.setVisibility(View.GONE);
				ivVehicle3.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in NavigationDrawerFragment.setVehiclesPictures  EXCEPTION: " + e.getMessage());
		}
	}

	/**
	 * Compose the left hand side drawer list.
	 */
	public void setupListView(){
		try{
			// Only the "other" group has children, so the group position is ignored and the child
			// position is passed on as an index into the other-child list.
			mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					selectItem(childPosition);
					// Returning false leaves the default child-click handling in place.
					return false;
				}
			});
			mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Rows other than "other" are mapped from display name back to an id. Ids 1 to
					// 14 are preferred functions and larger ids are the fixed items. Example: the
					// settings row gives 19, which calls selectGroupItem(19, false). Returning
					// true consumes the click so the group does not expand; the "other" row
					// returns false so it expands and collapses as usual.
					if(!groupItem.get(groupPosition).name.equalsIgnoreCase(getString(R.string.action_other))){
						int selected = actionPreferredNameToId.get(groupItem.get(groupPosition).name);
						if(selected <= 14 && selected > 0){
							selectGroupItem(selected,true);
						}else{
							selectGroupItem(selected,false);
						}
						return true;
					}
					return false;
				}
			});
			// The lists are recreated, so a repeated call builds the drawer from empty instead of
			// appending to old rows.
			childItem = new ArrayList<ArrayList>();
			groupItem = new ArrayList<ObjectDrawerItem>();
			otherChild = new ArrayList<ObjectDrawerItem>();
			MemberPreferredFunctionsContractToMember[] MemberPreferredFunctions = Utils.MemberPreferredFunctionsContractArray;
			// With no contract array loaded, onFirstRun fills in the default functions instead.
			if(MemberPreferredFunctions == null) onFirstRun();
			else{
				Utils.MemberPreferredFunctionsOtherChildArray = new ArrayList<MemberPreferredFunctionsContractToMember>();
				for(int i = 0; i < Utils.MemberPreferredFunctionsContractArray.length;i++){
					// Type 7 is shown only when the beacon mode is YOTI; otherwise it appears
					// neither as a group nor under "other". Every other type is placed by its
					// IsChecked flag.
					if (MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID != 7){
						if(MemberPreferredFunctions[i].IsChecked){
							// A checked function gets its own group with an empty child list, and
							// its contract is recorded in
							// Utils.MemberPreferredFunctionsGroupArray.
							groupItem.add(new ObjectDrawerItem(actionPreferredIdToIconId.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID), actionPreferredIdToName.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID),MemberPreferredFunctions[i].IsChecked));
							Utils.MemberPreferredFunctionsGroupArray.add(MemberPreferredFunctions[i]);
							child = new ArrayList<ObjectDrawerItem>();
							childItem.add(child);
						}
						else{
							// An unchecked function becomes a child of "other". Its contract is
							// appended to Utils.MemberPreferredFunctionsOtherChildArray at the
							// same index, which selectItem depends on.
							otherChild.add(new ObjectDrawerItem(actionPreferredIdToIconId.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID), actionPreferredIdToName.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID),false));
							Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreferredFunctions[i]);
						}
					}else if(Utils.getApplicationBeaconMode(getActivity()) == BeaconType.YOTI){ 
						if(MemberPreferredFunctions[i].IsChecked){
							groupItem.add(new ObjectDrawerItem(actionPreferredIdToIconId.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID), actionPreferredIdToName.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID),MemberPreferredFunctions[i].IsChecked));
							Utils.MemberPreferredFunctionsGroupArray.add(MemberPreferredFunctions[i]);
							child = new ArrayList<ObjectDrawerItem>();
							childItem.add(child);
						}
						else{
							otherChild.add(new ObjectDrawerItem(actionPreferredIdToIconId.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID), actionPreferredIdToName.get(MemberPreferredFunctions[i].MemberPreferredFunctionsTypeID),false));
							Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreferredFunctions[i]);
						}
					}
				}
			}
			// Shares the other-child list through Utils so it can be reached outside the fragment.
			Utils.otherChild = otherChild;
			// The Other group holds the functions that are not preferred, as its children.
			groupItem.add(new ObjectDrawerItem(null, getString(R.string.action_other), true));
			// otherChild is used directly as this group's child list, which keeps childItem
			// parallel to groupItem.
			childItem.add(otherChild);
			// Adding the last part of the hierarchy to the drawer.
			groupItem.add(new ObjectDrawerItem(R.drawable.action_about, getString(R.string.action_fusepoints),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			//--------
			groupItem.add(new ObjectDrawerItem(R.drawable.action_default_member_image, getString(R.string.action_profile),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			//--------
			groupItem.add(new ObjectDrawerItem(ICON_FOR_CLUB_INDEX, getString(R.string.action_club_info),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			//--------
			groupItem.add(new ObjectDrawerItem(R.drawable.action_add_a_car, getString(R.string.action_add_a_car),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			//--------			
			groupItem.add(new ObjectDrawerItem(R.drawable.action_add_a_car, getString(R.string.action_add_car_to_driver),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			//--------
			groupItem.add(new ObjectDrawerItem(R.drawable.action_settings, getString(R.string.action_settings),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			//--------
			groupItem.add(new ObjectDrawerItem(R.drawable.action_debug, getString(R.string.action_send_debug_log),true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);

	        // Notify expandable listview adapter
	        adapter = new DrawerItemCustomAdapter(getActivity(), R.layout.listview_item_row, groupItem, childItem);
	        // The first call installs the adapter; later calls put the freshly built adapter in
	        // place of the old one.
	        if(mDrawerListView.getExpandableListAdapter() == null)
	        	mDrawerListView.setAdapter(adapter);
	        else{
	        	adapter.notifyDataSetChanged();
	        	mDrawerListView.refreshDrawableState();
		        mDrawerListView.setAdapter(adapter);
	        }
			
		}catch(Exception e){
			// A failure part-way through is logged, and the drawer keeps whatever adapter it
			// already had.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in NavigationDrawerFragment.setupListView  EXCEPTION: " + e.getMessage());
		}
	}
	
	
	/**
	 * Load the stored member image, or the default member image if none is stored.
	 */
	private Bitmap loadMemberImage() {
		Bitmap theMemberBitmap = null;
		try {
			// Verify the existence of the Member Profile Image
			String file_path = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";
			theMemberBitmap = Utils.readBitmapFromFile(file_path);
			// When no stored image can be read, the bundled default member image is decoded
			// instead.
			if (theMemberBitmap == null) {
				theMemberBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.action_default_member_image);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, 	"EXCEPTION in NavigationDrawerFragment.loadMemberImage(): " + e.getMessage());
		}
		// If an exception was logged, this returns whatever was assigned before it, which may be
		// null.
		return theMemberBitmap;
	}
	
	public boolean isDrawerOpen() {
		// Returns false until setUp has supplied the DrawerLayout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Called by the host once its layout exists. It creates mDrawerToggle, which
	 * onConfigurationChanged and onOptionsItemSelected later use, so it must run before those are
	 * called.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		try {
			// The container is looked up in the activity's view hierarchy, so the fragment must
			// already be placed in that layout.
			mFragmentContainerView = getActivity().findViewById(fragmentId);
			mDrawerLayout = drawerLayout;

			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			// The drawer callbacks can fire after the fragment is removed; the isAdded checks stop
			// them before getActivity() would return null.
			mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.drawer_list, R.string.action_about, R.string.action_add_car) {
				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					if (!isAdded()) {
						return;
					}
					// Invalidating the menu re-runs onCreateOptionsMenu, which inflates the main
					// menu only while the drawer is open.
					getActivity().invalidateOptionsMenu(); 
					doUpdateMemberProfile();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView); 
					if (!isAdded()) {
						return;
					}
					// The first manual or automatic opening records the flag, so later launches no
					// longer open the drawer on their own; apply writes the preference
					// asynchronously.
					if (!mUserLearnedDrawer) {
						mUserLearnedDrawer = true;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
					}
					getActivity().invalidateOptionsMenu();
					doUpdateMemberProfile();
					
					// A network check service is started every time the drawer opens.
					Utils.startNetworkCheckIntentService(context);

				}
			};
			
			// The drawer opens automatically only on first use and only when the fragment was not
			// restored from saved state.
			if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}

			// syncState is posted so it runs after the current layout pass, once DrawerLayout has
			// restored its open or closed state.
			mDrawerLayout.post(new Runnable() {
				@Override
				public void run() {
					mDrawerToggle.syncState();
				}
			});

			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerLayout.refreshDrawableState();
			
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.setUp(): " + e.getMessage());
		}
	}

	/**
	 * The position is a child index within "other". It picks the function contract from
	 * Utils.MemberPreferredFunctionsOtherChildArray, and that contract's type id decides whether
	 * the drawer closes. Example: if child 2 has type id 3, the map gives true and the drawer
	 * stays open while the callback still fires. An index or id that is missing throws, the
	 * exception is logged, and the callback is skipped.
	 */
	private void selectItem(int position) {
		try {
			mCurrentSelectedPosition = position;
			if (mDrawerLayout != null && !undefinedMemberFunctions.get(Utils.MemberPreferredFunctionsOtherChildArray.get(position).MemberPreferredFunctionsTypeID))
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			if (mCallbacks != null)
				mCallbacks.onNavigationDrawerChildItemSelected(position);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.selectItem(): "	+ e.getMessage());
		}
	}

	/**
	 * The position here is a function id, not a list position. Example: id 19 maps to false, so
	 * the drawer closes before the host is told; id 5 maps to true and the drawer stays open.
	 */
	private void selectGroupItem(int position,boolean isPreferredItem) {
		try {
			mCurrentSelectedPosition = position;
			if (mDrawerLayout != null && !undefinedMemberFunctions.get(position))
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			if (mCallbacks != null)
				mCallbacks.onNavigationDrawerGroupItemSelected(position,isPreferredItem);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.selectGroupItem(): "	+ e.getMessage());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NavigationDrawerCallbacks; otherwise the failure is
			// logged and rethrown with a clearer message, so attaching fails.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.onAttach(): " + e.getMessage());
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference lets the host be collected and keeps clicks from reaching it
		// after detach.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle is told about the new configuration so its indicator matches it.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The main menu and the app-wide title appear only while the drawer is open; when closed,
		// the host's own screen controls the menu.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.main, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home or up button and opens or closes the drawer; other
		// items go to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Per the navigation drawer design guidelines, updates the action bar to show the global app
	 * 'context', rather than just what's in the current screen.
	 */
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar() {
		// Uses the framework ActionBar of the host activity, not a support-library action bar.
		return getActivity().getActionBar();
	}

	/**
	 * The host must implement this; onAttach casts the activity to it.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerChildItemSelected(int position);
		
		/**
		 * Called when a group item in the navigation drawer is selected with the boolean value to check
		 * if this is a preferred functions item or "other" option.
		 */
		void onNavigationDrawerGroupItemSelected(int position, boolean isPreferredItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister Receiver
		Utils.saveToLog(LogTypeEnum.DEBUG, "NavigationDrawerFragment.onPause()");
		try {
			// Unregistering pairs with the registration in onResume. If that registration failed,
			// unregistering throws IllegalArgumentException, which is caught and logged here.
			if (myReceiver != null) {
				Activity activity = getActivity();
				if(activity != null)
				activity.unregisterReceiver(myReceiver);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception NavigationDrawerFragment.onPause() " + e.getMessage());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Utils.saveToLog(LogTypeEnum.DEBUG, "NavigationDrawerFragment.onStop()");
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "NavigationDrawerFragment.onResume()");
			// Register Receiver
			IntentFilter filter = new IntentFilter(ACTION_DRAWER_UPDATE);
			// Registered while resumed only, so broadcasts sent while the fragment is paused do
			// not refresh the header.
			getActivity().registerReceiver(myReceiver, filter);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception NavigationDrawerFragment.onResume() " + e.getMessage());
		}
	}
	
	private class MyDrawerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast receiver registered without a handler runs on the main thread, so the
			// view updates below happen on the UI thread.
			String action = intent.getAction();
			if (action != null)
				try {
					if (action.equals(ACTION_DRAWER_UPDATE)) {
						// Update the member profile
						doUpdateMemberProfile();
					}
				} catch (Exception e) {
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.MyDrawerReceiver.onReceive(): " + e.getMessage());
				}
		}
	};
	
	/**
	 * Update user profile.
	 */
	private void doUpdateMemberProfile() {
		try {
			if (Utils.memberProfileObject != null) {
				// String concatenation turns a null field into the text "null", which the checks
				// below detect.
				String strFullName = Utils.memberProfileObject.FirstName + " " + Utils.memberProfileObject.FamilyName;
				drawerHeaderProfileName.setText(strFullName);
				drawerHeaderProfileEMail.setText(Utils.memberProfileObject.Email);

				// Any shown text containing "null" is replaced with the N/A string. Example:
				// FirstName "Dana" with a null FamilyName gives "Dana null", which is replaced.
				if (drawerHeaderProfileName.getText().toString().contains("null")) {
					drawerHeaderProfileName.setText(getString(R.string.common_na));
				}
				if (drawerHeaderProfileEMail.getText().toString().contains("null")) {
					drawerHeaderProfileEMail.setText(getString(R.string.common_na));
				}

				String strPicUrl = Utils.memberProfileObject.Picture;

				if (strPicUrl != null && !strPicUrl.equals("")) {
					new DownloadMemberImageTask(drawerHeaderProfileImage, context).execute(strPicUrl);
				} else {
					Bitmap oBitmap = loadMemberImage();
					drawerHeaderProfileImage.setImageBitmap(oBitmap);
				}					
			}
			
			/** Update vehicles pictures **/
			setVehiclesPictures();			
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.doUpdateMemberProfile(): " + e.getMessage());
		}
	}	
	
	/**
	 * Creates the lookup maps between preferred function ids, names and icons,
	 * and marks which functions keep the drawer open when selected.
	 */
	private void initHasMaps(){
		// getString needs the fragment attached, which is why this runs from onCreate. The maps
		// are static, so each new instance replaces them for all readers.
		try{
			actionPreferredIdToName = new HashMap<Integer, String>();
			actionPreferredIdToName.put(1,getString(R.string.action_preferred_functions_1));
			actionPreferredIdToName.put(2,getString(R.string.action_preferred_functions_2));
			actionPreferredIdToName.put(3,getString(R.string.action_preferred_functions_3));
			actionPreferredIdToName.put(4,getString(R.string.action_preferred_functions_4));
			actionPreferredIdToName.put(5,getString(R.string.action_preferred_functions_5));
			actionPreferredIdToName.put(6,getString(R.string.action_preferred_functions_6));
			actionPreferredIdToName.put(7,getString(R.string.action_preferred_functions_7));
			actionPreferredIdToName.put(8,getString(R.string.action_preferred_functions_8));
			actionPreferredIdToName.put(9,getString(R.string.action_preferred_functions_9));
			actionPreferredIdToName.put(10,getString(R.string.action_preferred_functions_10));
			actionPreferredIdToName.put(11,getString(R.string.action_preferred_functions_11));
			actionPreferredIdToName.put(12,getString(R.string.action_preferred_functions_12));
			actionPreferredIdToName.put(13,getString(R.string.action_preferred_functions_13));
			actionPreferredIdToName.put(14,getString(R.string.action_preferred_functions_14));
			 
			// Ids 3 and 4 share the same icon.
			actionPreferredIdToIconId = new HashMap<Integer, Integer>();
			actionPreferredIdToIconId.put(1,R.drawable.action_accident_icon);
			actionPreferredIdToIconId.put(2,R.drawable.action_roadside_icon);
			actionPreferredIdToIconId.put(3,R.drawable.action_benefits_icon);
			actionPreferredIdToIconId.put(4,R.drawable.action_benefits_icon);
			actionPreferredIdToIconId.put(5,R.drawable.action_driver_assist_icon);
			actionPreferredIdToIconId.put(6,R.drawable.action_car_u_icon);
			actionPreferredIdToIconId.put(7,R.drawable.action_car_healt_icon);
			actionPreferredIdToIconId.put(8,R.drawable.action_trip_list_icon);
			actionPreferredIdToIconId.put(9,R.drawable.action_schedule_icon);
			actionPreferredIdToIconId.put(10,R.drawable.action_how_to_get_icon);
			actionPreferredIdToIconId.put(11,R.drawable.action_buisness_trip_report_icon);
			actionPreferredIdToIconId.put(12,R.drawable.action_where_do_i_drive_icon);
			actionPreferredIdToIconId.put(13,R.drawable.action_club_info_icon);
			actionPreferredIdToIconId.put(14,R.drawable.action_near_me_icon);
			
			actionPreferredNameToId = new HashMap<String, Integer>();
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_1),1);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_2),2);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_3),3);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_4),4);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_5),5);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_6),6);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_7),7);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_8),8);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_9),9);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_10),10);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_11),11);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_12),12);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_13),13);
			actionPreferredNameToId.put(getString(R.string.action_preferred_functions_14),14);
			// Ids 15 to 22 cover the fixed trailing rows and the about entry; group clicks on ids
			// above 14 are reported as not preferred.
			actionPreferredNameToId.put(getString(R.string.action_fusepoints),15);
			actionPreferredNameToId.put(getString(R.string.action_profile),16);
			actionPreferredNameToId.put(getString(R.string.action_club_info),17);
			actionPreferredNameToId.put(getString(R.string.action_add_a_car),18);
			actionPreferredNameToId.put(getString(R.string.action_settings),19);
			actionPreferredNameToId.put(getString(R.string.action_about),20);
			actionPreferredNameToId.put(getString(R.string.action_send_debug_log),21);
			actionPreferredNameToId.put(getString(R.string.action_add_car_to_driver),22);
			
			// True for ids 3, 5, 6, 10, 13 and 14, so selecting those functions keeps the drawer
			// open.
			undefinedMemberFunctions = new HashMap<Integer, Boolean>();
			undefinedMemberFunctions.put(1, false);
			undefinedMemberFunctions.put(2, false);
			undefinedMemberFunctions.put(3, true);
			undefinedMemberFunctions.put(4, false);
			undefinedMemberFunctions.put(5, true);
			undefinedMemberFunctions.put(6, true);
			undefinedMemberFunctions.put(7, false);
			undefinedMemberFunctions.put(8, false);
			undefinedMemberFunctions.put(9, false);
			undefinedMemberFunctions.put(10, true);
			undefinedMemberFunctions.put(11, false);
			undefinedMemberFunctions.put(12, false);
			undefinedMemberFunctions.put(13, true);
			undefinedMemberFunctions.put(14, true);
			undefinedMemberFunctions.put(15, false);
			undefinedMemberFunctions.put(16, false);
			undefinedMemberFunctions.put(17, false);
			undefinedMemberFunctions.put(18, false);
			undefinedMemberFunctions.put(19, false);
			undefinedMemberFunctions.put(21, false);
			undefinedMemberFunctions.put(22, false);
			
			
		}catch(Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.initHasMaps(): " + e.getMessage());
		}
	}
	
	/**
	 * Fills the drawer with the default preferred functions when none are known yet.
	 */
	private void onFirstRun() {
		// Used when no contract array is loaded. It puts twelve functions under "other" with a
		// shared icon, each with a contract carrying only its type id, appended in the same order
		// to the other-child list. Types 8 and 12 become the first two groups.
		try {
			MemberPreferredFunctionsContractToMember MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 1;
			// otherChild is empty when this runs, so inserting at index 0 to 11 in turn is the
			// same as appending.
			otherChild.add(0, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_1), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 2;
			otherChild.add(1, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_2), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 3;
			otherChild.add(2, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_3), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 4;
			otherChild.add(3, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_4), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 5;
			otherChild.add(4, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_5), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 6;
			otherChild.add(5, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_6), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 7;
			otherChild.add(6, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_7), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 9;
			otherChild.add(7, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_9), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 10;
			otherChild.add(8, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_10), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 11;
			otherChild.add(9, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_11), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 13;
			otherChild.add(10, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_13), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 14;
			otherChild.add(11, new ObjectDrawerItem(R.drawable.action_debug,getString(R.string.action_preferred_functions_14), false));
			Utils.MemberPreferredFunctionsOtherChildArray.add(MemberPreFun);
			
			// Groups 8 and 12 are inserted at the front, while their empty child lists are
			// appended. Because every one of these lists is empty and "other" is added afterwards,
			// childItem still lines up with groupItem.
			groupItem.add(0, new ObjectDrawerItem(R.drawable.action_trips_list,getString(R.string.action_preferred_functions_8), true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 8;
			Utils.MemberPreferredFunctionsGroupArray.add(MemberPreFun);
			groupItem.add(1, new ObjectDrawerItem(R.drawable.action_trips_map,getString(R.string.action_preferred_functions_12), true));
			child = new ArrayList<ObjectDrawerItem>();
			childItem.add(child);
			MemberPreFun = new MemberPreferredFunctionsContractToMember();
			MemberPreFun.MemberPreferredFunctionsTypeID = 12;
			Utils.MemberPreferredFunctionsGroupArray.add(MemberPreFun);

		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  NavigationDrawerFragment.onFirstRun(): " + e.getMessage());
		}
	}	
	/**
	 * Return the current selection position
	 */
	public int getCurrentSelectedPosition() {
		// The value is a function id after a group click and a child index after a child click,
		// depending on which click came last.
		return mCurrentSelectedPosition;
	}
}
