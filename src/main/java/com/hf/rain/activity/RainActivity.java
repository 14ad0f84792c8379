/*
 * Shows a paged rain view for the device's current location plus saved places, with a left sliding
 * drawer listing the same places. onCreate checks the network, starts a location request, shows a
 * two-second splash and builds the drawer and widgets. A complete location result in onResult
 * rebuilds leftPageList from the fresh fix followed by the records in nickname_list.txt, then
 * initListView and initViewPager turn that list into drawer rows and RainFragment pages in the
 * same order. Adding a place goes through AddPositionActivity, a geo lookup and the handler before
 * a record is appended to the file; deleting rewrites the file and requests the location again to
 * rebuild the list. loadType and isDeleted choose between rebuilding every page and appending one.
 */
package com.hf.rain.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.weather.api.WeatherAPI;
import cn.com.weather.listener.AsyncResponseHandler;

import com.hf.rain.R;
import com.hf.rain.adapter.LeftPageAdapter;
import com.hf.rain.adapter.RainViewpagerFragmentAdapter;
import com.hf.rain.apkdownload.APKDownLoader;
import com.hf.rain.data.Point;
import com.hf.rain.dto.LeftPageDto;
import com.hf.rain.fragments.RainFragment;
import com.hf.rain.location.Location;
import com.hf.rain.utils.LogUtil;
import com.hf.rain.utils.WeatherUtils;
import com.hf.rain.views.MyDialog;
import com.dorvonia.voicecognition.android.RSVPRecognitionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;

public class RainActivity extends BaseActivity implements View.OnClickListener, Location.LocationListener {

	private Context mContext = null;

	private LinearLayout llLocationView = null;
	private TextView tvCancel = null;
	private ImageView ivMenu = null;
	private ImageView ivMike = null;
	private ViewPager mPager = null;
	private RainViewpagerFragmentAdapter mAdapter = null;
	/**
	 * One RainFragment per leftPageList entry, built in list order, so a drawer row position is
	 * also a pager position.
	 */
	private ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();

	private MenuDrawer mDrawer = null;

	private View leftView = null;
	private ListView mListView = null;
	private LeftPageAdapter leftPageAdapter = null;
	private List<LeftPageDto> leftPageList = new ArrayList<LeftPageDto>();

	private LinearLayout llAdd = null;
	private LinearLayout llDelete = null;

	/**
	 * True while the drawer is in delete-selection mode, entered by a long press on any row but
	 * the first; drawer state changes, any key press and the add button all reset it.
	 */
	public boolean isLongPressed = false;

	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;

	/**
	 * Set by a deletion so the next full rebuild in initViewPager clears the old pages before
	 * adding new ones.
	 */
	private boolean isDeleted = false;

	private Location mLocation = null;

	private Point mPoint = null;
	/**
	 * City id from the geo lookup, written in the callback and read by the handler when it fills
	 * in mPoint.id.
	 */
	private String cityId = null;

	/**
	 * True: the next initViewPager builds a page for every leftPageList entry and selects the
	 * first; false: it appends one page for mPoint and selects the end. It starts true, the first
	 * build sets it false and a deletion sets it true again.
	 */
	private boolean loadType = true;

	private MyDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		mContext = this;

		// Without a network the activity closes at once, so no location request, drawer or dialog
		// is created.
		if (!WeatherUtils.checkNet(mContext)) {
			Toast.makeText(mContext, getResources().getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
			finish();
		} else {

			// The result comes back through onResult, which uses the drawer and llLocationView set
			// up by the calls below.
			mLocation = new Location(mContext);
			mLocation.location(this);

			showLogo();
			initMenuDrawer();
			initMyDialog();
			initWidget();
			updateApk();
		}
	}

	private void showLogo() {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background sleep, so the splash opens at once
				// under request code 11; onPostExecute closes it with the same code after about
				// 2000 ms.
				startActivityForResult(new Intent(RainActivity.this, LogoActivity.class), 11);
			}

			@Override
			protected Object doInBackground(Object... params) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				finishActivity(11);
			}

		}.execute();
	}

	@Override
	public void onResult(int event, Bundle bundle) {
		// A deletion's dialog closes on any answer, also one that shows no list.
		cancelMyDialog();
		switch (event) {
			case Location.LOCATION_SUCCESSED:
				// Lat and lng go to the constructor and are also assigned to the fields; address
				// joins city, district and street with no separator, and the nickname is the city.
				// Example: city "A", district "B", street "C" give address "ABC".
				mPoint = new Point(bundle.getDouble("lat"), bundle.getDouble("lng"));
				mPoint.lat = bundle.getDouble("lat");
				mPoint.lng = bundle.getDouble("lng");
				mPoint.id = bundle.getString("city_id");
				mPoint.address = new StringBuilder().append(bundle.getString("city")).append(bundle.getString("district"))
						.append(bundle.getString("street")).toString();
				mPoint.nickName = bundle.getString("city");

				// The list is shown only when all four strings are present; otherwise mPoint is
				// kept but the drawer is unchanged and the location view stays visible.
				if (bundle.getString("city_id") != null && bundle.getString("city") != null && bundle.getString("district") != null && bundle.getString("street") != null) {
					showLocation(mPoint);
				}
				LogUtil.log("mPoint", bundle.toString());
				break;
			default:
				break;
		}
	}

	private void showLocation(Point point) {
		if (point != null) {
			// Rebuilt from scratch each time: here index 0 is the live location, which is never
			// written to the file, and saved places follow in file order.
			leftPageList.clear();

			LeftPageDto dto = new LeftPageDto();
			dto.setLatitude(point.lat);
			dto.setLongitude(point.lng);
			dto.setCityId(point.id);
			dto.setAddress(point.address);
			dto.setNickName(point.nickName);
			leftPageList.add(dto);

			// Each record is "lat:lng:cityId:address:nickName," with address and nickname encoded
			// by escape; split drops the empty string after the last comma. Example:
			// "1.5:2.5:X:Road%3A1:Home," gives lat 1.5, lng 2.5, id X, address "Road:1" and
			// nickname "Home".
			String nickNameList = WeatherUtils.readFile(mContext, "/nickname_list.txt");
			if (nickNameList != null && nickNameList.length() > 0) {
				String[] nickNameArray = nickNameList.split(",");
				for (int i = 0; i < nickNameArray.length; i++) {
					LeftPageDto dto1 = new LeftPageDto();
					String[] tempArray = nickNameArray[i].split(":");
					dto1.setLatitude(Double.valueOf(tempArray[0]));
					dto1.setLongitude(Double.valueOf(tempArray[1]));
					dto1.setCityId(tempArray[2]);
					dto1.setAddress(Uri.decode(tempArray[3]));
					dto1.setNickName(Uri.decode(tempArray[4]));
					leftPageList.add(dto1);
				}
			}

			initListView();

			// Once a list exists the placeholder is hidden and the drawer can be dragged open from
			// the screen edge; before that touch mode stays TOUCH_MODE_NONE, so only ivMenu opens
			// it.
			llLocationView.setVisibility(View.GONE);
			mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
		}
	}

	private void initMenuDrawer() {
		mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);

		leftView = LayoutInflater.from(this).inflate(R.layout.left_page, null);
		mDrawer.setMenuView(leftView);
		mDrawer.setDrawerIndicatorEnabled(true);
		mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The division comes first and is integer: a 1080-pixel-wide screen gives 1080 / 5 * 4 =
		// 864 pixels, and 1084 gives the same.
		mDrawer.setMenuSize(dm.widthPixels / 5 * 4);

		mDrawer.setDropShadow(R.drawable.menu_shadow);

		mDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				// Every drawer state change leaves delete mode and hides the delete button; the
				// adapter is null until the first complete location result builds the list.
				isLongPressed = false;
				llDelete.setVisibility(View.GONE);

				if (leftPageAdapter != null) {
					leftPageAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {

			}

		});

		llAdd = (LinearLayout) leftView.findViewById(R.id.llAdd);
		llAdd.setOnClickListener(this);

		llDelete = (LinearLayout) leftView.findViewById(R.id.llDelete);
		llDelete.setOnClickListener(this);
	}

	private void initListView() {
		mListView = (ListView) leftView.findViewById(R.id.listView);
		// A fresh adapter is created on each call over the same leftPageList, so the rows mirror
		// the current list.
		leftPageAdapter = new LeftPageAdapter(mContext, leftPageList, this);
		mListView.setAdapter(leftPageAdapter);

		WeatherUtils.setListViewHeightBasedOnChildren(mListView, mContext);

		// The pages are rebuilt here as well, keeping pager pages in step with the rows.
		initViewPager();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In delete mode a tap toggles the row's mark in the adapter's isSelected, keyed
				// by position, and row 0, the live location, cannot be marked. Outside delete mode
				// a tap closes the drawer and moves the pager to the same index.
				if (isLongPressed) {
					if (position != 0) {
						if (!leftPageAdapter.isSelected.get(position)) {
							leftPageAdapter.isSelected.put(position, true);
						} else {
							leftPageAdapter.isSelected.put(position, false);
						}

						leftPageAdapter.notifyDataSetChanged();
					}
				} else {
					if (mDrawer.isMenuVisible()) {
						mDrawer.closeMenu();
					}

					mPager.setCurrentItem(position);
				}
			}

		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on a saved place enters delete mode with a 300 ms vibration and
				// shows the delete button; returning false leaves the event unconsumed.
				if (position != 0) {
					isLongPressed = true;

					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(300);

					llDelete.setVisibility(View.VISIBLE);

					leftPageAdapter.notifyDataSetChanged();
				}
				return false;
			}

		});
	}

	private void initMyDialog() {
		mDialog = new MyDialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the dialog stays up until cancelMyDialog dismisses it, which onResult
		// and initViewPager do.
		mDialog.setCancelable(false);
	}

	private void showMyDialog() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	private void cancelMyDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private void updateApk() {
		APKDownLoader apkDownLoader = new APKDownLoader(this);
		apkDownLoader.checkVersion(APKDownLoader.CheckType.MAIN);
	}

	private void initWidget() {
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setOnClickListener(this);

		llLocationView = (LinearLayout) findViewById(R.id.locationView);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(this);

		ivMike = (ImageView) findViewById(R.id.ivMike);
		ivMike.setOnClickListener(this);
	}

	private void initViewPager() {
		// Full rebuild: after a deletion the old pages are cleared first; without that each
		// rebuild would append a second copy of every page.
		if (loadType) {
			if (isDeleted) {
				fragmentsList.clear();
			}

			for (int i = 0; i < leftPageList.size(); i++) {
				Fragment fragment = new RainFragment();
				Bundle bundle = new Bundle();
				bundle.putDouble("lat", leftPageList.get(i).getLatitude());
				bundle.putDouble("lng", leftPageList.get(i).getLongitude());
				bundle.putString("city_id", leftPageList.get(i).getCityId());
				bundle.putString("address", leftPageList.get(i).getAddress());
				bundle.putString("name", leftPageList.get(i).getNickName());
				fragment.setArguments(bundle);
				fragmentsList.add(fragment);
			}
		} else {
			// Append mode, used after a place is added: only the new point gets a page and the
			// existing pages stay.
			Fragment fragment = new RainFragment();
			Bundle bundle = new Bundle();
			bundle.putDouble("lat", mPoint.lat);
			bundle.putDouble("lng", mPoint.lng);
			bundle.putString("city_id", mPoint.id);
			bundle.putString("address", mPoint.address);
			bundle.putString("name", mPoint.nickName);
			fragment.setArguments(bundle);
			fragmentsList.add(fragment);
		}

		cancelMyDialog();

		mPager = (ViewPager) findViewById(R.id.vPager);
		mAdapter = new RainViewpagerFragmentAdapter(mContext, getSupportFragmentManager(), fragmentsList);
		mPager.setAdapter(mAdapter);

		if (mDrawer.isMenuVisible()) {
			mDrawer.closeMenu();
		}

		// The first full build selects page 0 and switches to append mode for later additions.
		if (loadType) {
			loadType = false;
			mPager.setCurrentItem(0);
		} else {
			// Asks for index fragmentsList.size(), one past the page just appended; ViewPager
			// clamps an index beyond its adapter's count to the last page.
			mPager.setCurrentItem(fragmentsList.size());
		}

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}

	private void getNewPointInfo(Intent forResultIntent) {
		// The extra holds "lat,lng"; the same strings are parsed into mPoint and passed to getGeo
		// in the order longitude, latitude.
		String[] latLngArray = forResultIntent.getStringExtra("latLng").split(",");
		mPoint = new Point(Double.valueOf(latLngArray[0]), Double.valueOf(latLngArray[1]));
		mPoint.lat = Double.valueOf(latLngArray[0]);
		mPoint.lng = Double.valueOf(latLngArray[1]);
		mPoint.address = forResultIntent.getStringExtra("address");
		mPoint.nickName = forResultIntent.getStringExtra("nickName");

		WeatherAPI.getGeo(mContext, latLngArray[1], latLngArray[0], new AsyncResponseHandler() {
			@Override
			public void onComplete(JSONObject content) {
				super.onComplete(content);

				try {
					JSONObject geo = content.getJSONObject("geo");
					// Only ids of nine or more characters are used, cut to their first nine;
					// shorter ids and JSON errors leave the point unsaved with no message to the
					// user.
					if (geo.getString("id") != null) {
						if (geo.getString("id").length() >= 9) {
							cityId = geo.getString("id").substring(0, 9);
							// The handler was created with the activity, so showNewPointInfo runs
							// on that thread rather than inside the callback.
							Message msg = new Message();
							msg.what = MSG_GET_CITY_SUCCESS;
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private static final int MSG_GET_CITY_SUCCESS = 0;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GET_CITY_SUCCESS:
					// mPoint still holds the coordinates, address and nickname from
					// getNewPointInfo; only the id is filled in here.
					mPoint.id = cityId;
					showNewPointInfo(mPoint);
					break;
				default:
					break;
			}
		}
	};

	private void showNewPointInfo(Point point) {
		if (point != null) {
			String nickNameList = WeatherUtils.readFile(mContext, "/nickname_list.txt");
			// A nickname is used when a saved record ends with it, as ":nickName,".
			if (nickNameList != null && nickNameList.contains(":" + escape(point.nickName) + ",")) {
				// Duplicate nickname: nothing is saved and no page is added. Example: with
				// "1.5:2.5:X:Road:Home," saved, adding the nickname "Home" is refused.
				Toast.makeText(mContext, getResources().getString(R.string.used_nickname), Toast.LENGTH_SHORT).show();
			} else {
				showMyDialog();

				LeftPageDto dto = new LeftPageDto();
				dto.setLatitude(point.lat);
				dto.setLongitude(point.lng);
				dto.setCityId(point.id);
				dto.setAddress(point.address);
				dto.setNickName(point.nickName);
				// The new entry goes at the end of the list, matching the file order and the page
				// initViewPager appends in append mode.
				leftPageList.add(dto);

				String saveContent = new StringBuilder().append(point.lat).append(":").append(point.lng).append(":").append(point.id).append(":").append(escape(point.address))
						.append(":").append(escape(point.nickName)).toString();
				// Appended with a trailing comma so the file stays a comma-separated sequence of
				// records.
				WeatherUtils.writeFile(mContext, "/nickname_list.txt", new StringBuilder().append(saveContent).append(",").toString(), true);

				// Rebuilds the rows, then the pager in append mode, whose cancelMyDialog closes
				// the dialog shown above.
				initListView();
			}
		}
	}

	/**
	 * A saved address or nickname with its '%', ':' and ',' percent-encoded, so they cannot split
	 * the record; showLocation decodes them with Uri.decode.
	 */
	private static String escape(String field) {
		// The percent sign is replaced first; done last it would turn "%3A" into "%253A". Example:
		// "a:b,c%" becomes "a%3Ab%2Cc%25". A null field becomes "null".
		return String.valueOf(field).replace("%", "%25").replace(":", "%3A").replace(",", "%2C");
	}

	private void goBack() {
		// A second back press within 2000 ms of the toast exits; otherwise the toast is shown and
		// the time restarts.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			Toast.makeText(mContext, getResources().getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key first leaves delete mode, else closes an open drawer; only the back key with
		// delete mode off and the drawer closed reaches goBack. The method always returns false.
		if (isLongPressed) {
			isLongPressed = false;
			llDelete.setVisibility(View.GONE);
			leftPageAdapter.notifyDataSetChanged();
		} else {
			if (mDrawer != null) {
				if (mDrawer.isMenuVisible()) {
					mDrawer.closeMenu();
				} else {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						goBack();
					}
				}
			}
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.llAdd:
				isLongPressed = false;
				llDelete.setVisibility(View.GONE);
				// The list exists only once a location has arrived.
				if (leftPageAdapter != null) {
					leftPageAdapter.notifyDataSetChanged();
				}
				Intent intentAdd = new Intent(mContext, AddPositionActivity.class);
				// Request code 0 brings the chosen place back through onActivityResult to
				// getNewPointInfo.
				startActivityForResult(intentAdd, 0);
				overridePendingTransition(R.anim.in_righttoleft, R.anim.out_lefttorright);
				break;
			case R.id.llDelete:
				showMyDialog();

				List<LeftPageDto> firstDataList = new ArrayList<LeftPageDto>();
				// Row 0, the live location, is set aside: it is never written to the file and is
				// re-added after the rewrite.
				firstDataList.add(leftPageList.get(0));

				List<LeftPageDto> saveList = new ArrayList<LeftPageDto>();
				List<LeftPageDto> removeList = new ArrayList<LeftPageDto>();

				// Rows from 1 on are split into kept and removed by their marks in isSelected.
				for (int i = 1; i < leftPageList.size(); i++) {
					if (leftPageAdapter.isSelected.get(i)) {
						removeList.add(leftPageList.get(i));
					} else {
						saveList.add(leftPageList.get(i));
					}
				}

				leftPageList.clear();
				leftPageList.addAll(saveList);

				// The whole file is deleted and rewritten from the kept rows, one record each, in
				// the same format showNewPointInfo uses.
				File file = new File(mContext.getFilesDir() + "/nickname_list.txt");
				if (file.exists()) {
					file.delete();
				}

				for (int i = 0; i < leftPageList.size(); i++) {
					String saveContent = new StringBuilder().append(leftPageList.get(i).getLatitude()).append(":").append(leftPageList.get(i).getLongitude()).append(":")
							.append(leftPageList.get(i).getCityId()).append(":").append(escape(leftPageList.get(i).getAddress())).append(":").append(escape(leftPageList.get(i).getNickName()))
							.toString();
					WeatherUtils.writeFile(mContext, "/nickname_list.txt", new StringBuilder().append(saveContent).append(",").toString(), true);
				}

				// Row 0 now sits at the end; the location request below rebuilds the list with the
				// fresh location first again.
				leftPageList.addAll(firstDataList);

				// The rebuild after the next location result clears and recreates every page; the
				// dialog shown above closes in onResult.
				loadType = true;
				isDeleted = true;

				mLocation.location(this);
				break;
			case R.id.tvCancel:
				goBack();
				break;
			case R.id.ivMenu:
				if (mDrawer != null) {
					if (mDrawer.isMenuVisible()) {
						mDrawer.closeMenu();
					} else {
						mDrawer.openMenu();
					}
				}
				break;
			case R.id.ivMike:
				Intent intentMike = new Intent(mContext, RSVPRecognitionActivity.class);
				startActivity(intentMike);
				overridePendingTransition(R.anim.in_righttoleft, R.anim.out_lefttorright);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request 0 with RESULT_OK and an intent is handled; a cancelled add changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
					if (intent != null) {
						getNewPointInfo(intent);
					}
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

}
