/*
 * Shows a map with up to four selectable regions and draws a hot-area overlay over the region in
 * view. Region names, centres and zoom levels are read from the map.xml asset, and four of them
 * are picked for the buttons by indices stored in default preferences. On resume, or when the
 * refresh broadcast arrives, init runs on a worker thread and initUI then runs on the UI thread to
 * label the buttons and show the current region. Every fetch of hot areas, whether for a chosen
 * region or for the visible screen after a zoom, replaces the single HotOverlay held in hotOverlay
 * and posts message 2 to repaint the map.
 */
package com.norteren.jikenews.ui.item;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.HotAreaAsyncTast;
import com.norteren.jikenews.model.HotArea;
import com.norteren.jikenews.model.HotGeoPoint;
import com.norteren.jikenews.model.Region;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.HotOverlay;
import com.norteren.jikenews.ui.manager.ThreadMgr;
import com.norteren.utils.CityHelper;
import com.norteren.utils.Utils;
import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.MapActivity;
import com.mapbar.android.maps.MapController;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.OnZoomChangeListener;
import com.mapbar.android.maps.Overlay;
import com.mapbar.android.maps.Projection;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HotMapActivity extends MapActivity {
	/** 刷新地区选择 */
	public static final String ACTION_REFRESH_PROVINCES = "ACTION_REFRESH_PROVINCES";
	/** 如果需要刷新，就重新初始化地图 */
	public static boolean reset = true;
	/** 地区选择ID数组 */
	public static final int tabId[] = { R.id.custom_1, R.id.custom_2, R.id.custom_3, R.id.custom_4 };
	/** 名称 */
	private CheckBox cityNameBtn;
	/** 热度 */
	private CheckBox cityHotBtn;
	/** 地图控件 */
	private MapView mapView = null;
	/** 地图控制类 */
	private MapController mapController = null;
	/** 地图层 */
	private List<Overlay> overlays = null;
	/** 地区热度及新闻热度绘制层 */
	private HotOverlay hotOverlay = null;
	/** 当前选择的项目 */
	private int currentTabIndex = 0;
	/** 地区选择 */
	private Area[] areas = new Area[tabId.length];
	/** 控件消息处理器 */
	private Handler handler = new Handler() {
		// Message 1 refetches hot areas for the visible screen and message 2 only repaints the
		// map; any exception is printed and swallowed here, so the handler keeps running.
		public void handleMessage(android.os.Message msg) {
			try {
				if (msg.what == 1) {
					moveByLatLng();
				} else if (msg.what == 2) {
					mapView.invalidate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_map);
		cityNameBtn = (CheckBox) findViewById(R.id.city_name);
		cityNameBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Before the first fetch there is no overlay, so a toggle then has no effect;
				// later fetches read the box state when they build the new overlay.
				if(hotOverlay!=null)
				{
				    hotOverlay.setShowName(isChecked);
				  //更新显示
	                if(mapView!=null&&overlays!=null)
	                {
	                    // The list is cleared and the same overlay is added back, so it ends up as
	                    // the only overlay before the repaint.
	                    clearOverlay();
	                    overlays.add(hotOverlay);
	                    mapView.invalidate();
	                }
				}
			}
		});
		cityHotBtn = (CheckBox) findViewById(R.id.city_hot);
		cityHotBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(hotOverlay!=null)
				{
				    hotOverlay.setShowHot(isChecked);
				    //更新显示
				    if(mapView!=null&&overlays!=null)
	                {
	                    clearOverlay();
	                    overlays.add(hotOverlay);
	                    mapView.invalidate();
	                }
				}
			}
		});
		//初始化地图界面参数
		mapView = (MapView) findViewById(R.id.main_map);
		mapController = mapView.getController();
		mapView.setSatellite(false);
		mapView.setBuiltInZoomControls(true);
		mapView.setAnimationCacheEnabled(false);
		overlays = mapView.getOverlays();
		mapView.setOnZoomChangeListener(new OnZoomChangeListener() {
			@Override
			public void onZoomChanged(int zoom) {
				// After every zoom step the overlays are dropped and hot areas are fetched again
				// for the new visible bounds, so stale points are not drawn at the wrong scale.
				clearOverlay();
				moveByLatLng(true);
			}
		});
		// The flag is static and so shared by every instance; setting it here makes the first
		// onResume after creation load the regions.
		reset = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		//更改地区选择设置，需要重新初始化
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REFRESH_PROVINCES);
		// The receiver is only registered between onResume and onPause, so refresh broadcasts sent
		// while the activity is paused are not received.
		registerReceiver(broadcastReceiver, intentFilter);
		if (reset) {
			// The loading runs only while the flag is set and the flag is then cleared, so later
			// resumes keep the regions already loaded.
			findViewById(tabId[currentTabIndex]).setSelected(true);
			ThreadMgr.exec(new Runnable() {
				@Override
				public void run() {
					// init fills areas first, and initUI reads areas, so initUI must not run
					// before init has finished; that is why it is posted to the UI thread after
					// init.
					init();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initUI();
						}
					});
				}
			});
			reset = false;
		}
	}
	/** 刷新地区选择广播 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_REFRESH_PROVINCES.equals(action)) {
				ThreadMgr.exec(new Runnable() {
					@Override
					public void run() {
						init();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initUI();
							}
						});
					}
				});
			}
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(broadcastReceiver);
	}
	/**
	 * 显示地图上的地区热度
	 * 
	 * @param index
	 *            区域索引
	 */
	private void show(final int index) {
		clearOverlay();
		Area area = areas[index];
		// GeoPoint takes latitude first, while Area's constructor takes longitude first.
		GeoPoint geoPoint = new GeoPoint(area.latE6, area.lngE6);
		mapController.setCenter(geoPoint);
		mapController.setZoom(area.zoom);
		mapController.animateTo(geoPoint);
		// When no province matches the region name, the map is still recentred, but no hot areas
		// are fetched and the overlays stay cleared.
		Region province = CityHelper.getProvinceByName(areas[index].name);
		if(province!=null)
		{
			String code = province.getCode();
			new HotAreaAsyncTast(this, code) {

				@Override
				protected void onPostExec(ApiResult<HotArea[]> result) {
					if (result != null && result.isSuccess()) {
						HotArea[] hotAreas = result.getResult();
						HotGeoPoint _hotGeoPoints[] = new HotGeoPoint[hotAreas.length];
						for(int i=0;i<hotAreas.length;i++)
						{
							_hotGeoPoints[i] = new HotGeoPoint(hotAreas[i]);
						}
						// An empty result leaves the map without an overlay, because the overlays
						// were already cleared at the start of show.
						if (_hotGeoPoints != null && _hotGeoPoints.length > 0) {
							clearOverlay();
							if(hotOverlay!=null)
							{
								// The previous overlay is released before it is replaced, so only
								// one HotOverlay is kept in the field at a time.
								hotOverlay.onDestroy();
							}
							hotOverlay = new HotOverlay(HotMapActivity.this, handler, _hotGeoPoints);
							hotOverlay.setShowHot(cityHotBtn.isChecked());
							hotOverlay.setShowName(cityNameBtn.isChecked());
							overlays.add(hotOverlay);
							handler.sendEmptyMessage(2);
						}
					}
				}
			}.execute();
		}
	}
	/** 地区选择 */
	public void onClick(View v) {
		int id = v.getId();
		// The tab index is the position of the clicked view's id in tabId; clicking the tab that
		// is already selected does nothing.
		int index = Utils.indexOf(tabId, id);
		int lastIndex = currentTabIndex;
		currentTabIndex = index;
		if (index != lastIndex) {
			findViewById(tabId[lastIndex]).setSelected(false);
			findViewById(tabId[index]).setSelected(true);
			show(index);
		}
	}
	/** 初始化 */
	private void init() {
		InputStream in = null;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Each value is a position in map.xml's document order of province elements; the
			// defaults 0 to 3 pick the first four, and every stored value must be below the number
			// of provinces.
			int custom_0 = sp.getInt("custom_0", 0);
			int custom_1 = sp.getInt("custom_1", 1);
			int custom_2 = sp.getInt("custom_2", 2);
			int custom_3 = sp.getInt("custom_3", 3);
			// Insertion order keeps document order; a repeated province name replaces the earlier
			// Area but keeps the earlier position.
			HashMap<String, Area> hashMap = new LinkedHashMap<String, Area>();
			in = getAssets().open("map.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("province".equals(tagName)) {
						String name = parser.getAttributeValue(null, "name");
						int lng = Integer.parseInt(parser.getAttributeValue(null, "lng"));
						int lat = Integer.parseInt(parser.getAttributeValue(null, "lat"));
						int zoom = Integer.parseInt(parser.getAttributeValue(null, "zoom"));
						hashMap.put(name, new Area(name, lng, lat, zoom));
					}
					break;
				}
				type = parser.next();
			}
			// 按设置选取各按钮对应的地区
			Area[] _areas = hashMap.values().toArray(new Area[0]);
			areas[0] = _areas[custom_0];
			areas[1] = _areas[custom_1];
			areas[2] = _areas[custom_2];
			areas[3] = _areas[custom_3];
		} catch (XmlPullParserException e) {
			// If parsing fails, the exception is printed and any slot of areas not yet assigned
			// keeps its previous value, which is null on the first load.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/** 更新UI */
	private void initUI() {
		// Each of the four buttons is labelled with the name of the region at the same index in
		// areas.
		for (int i = 0; i < tabId.length; i++) {
			TextView tv = (TextView) findViewById(tabId[i]);
			tv.setId(tabId[i]);
			tv.setText(areas[i].name);
		}
		// 更新地图地区
		findViewById(tabId[currentTabIndex]).setSelected(true);
		show(currentTabIndex);
	}
	/**
	 * 显示当前屏地区热度
	 * 
	 * @param isShowWait
	 *            是否显示等待视图
	 */
	public void moveByLatLng(boolean isShowWait) {
		Projection projection = mapView.getProjection();
		GeoPoint topLeft = projection.fromPixels(0, 0);// 获得左上角地理坐标
		// Pixel (width,height) is the bottom-right corner, so bottomRight has the lower latitude and
		// larger longitude.
		GeoPoint bottomRight = projection.fromPixels(mapView.getWidth(), mapView.getHeight());// 获得右下角地理坐标
		// 将经纬度转化为json串
		StringBuffer sb_pointD = new StringBuffer();
		// Example: with topLeft at (lng 116000000, lat 40000000) and bottomRight at (117000000,
		// 39000000), the string is [{L:116000000,B:39000000},{L:117000000,B:40000000}], the lowest
		// longitude and latitude first, then the highest.
		sb_pointD.append("[").append("{").append("L:").append(topLeft.getLongitudeE6()).append(",").append("B:")
		         .append(bottomRight.getLatitudeE6()).append("}").append(",").append("{").append("L:").append(bottomRight.getLongitudeE6())
				 .append(",").append("B:").append(topLeft.getLatitudeE6()).append("}").append("]");
		String latlng = sb_pointD.toString();
		new HotAreaAsyncTast(this, latlng) {

			@Override
			protected void onPostExec(ApiResult<HotArea[]> result) {
				if (result != null && result.isSuccess()) {
					HotArea[] hotAreas = result.getResult();
					HotGeoPoint _hotGeoPoints[] = new HotGeoPoint[hotAreas.length];
					for(int i=0;i<hotAreas.length;i++)
					{
						_hotGeoPoints[i] = new HotGeoPoint(hotAreas[i]);
					}
					if (_hotGeoPoints != null && _hotGeoPoints.length > 0) {
						clearOverlay();
						if(hotOverlay!=null)
						{
							hotOverlay.onDestroy();
						}
						hotOverlay = new HotOverlay(HotMapActivity.this, handler, _hotGeoPoints);
						hotOverlay.setShowHot(cityHotBtn.isChecked());
						hotOverlay.setShowName(cityNameBtn.isChecked());
						overlays.add(hotOverlay);
						handler.sendEmptyMessage(2);
					}
				}
			}
		}.execute();
	}
	/**
	 * 显示当前屏地区热度
	 */
	public void moveByLatLng() {
		this.moveByLatLng(false);
	}
	/** 清除所有层 */
	private void clearOverlay() {
		// resetDraw is called on each HotOverlay before the list is emptied, so removed overlays
		// are reset too.
		for (Overlay overlay : overlays) {
			if (overlay instanceof HotOverlay) {
				((HotOverlay) overlay).resetDraw();
			}
		}
		overlays.clear();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (hotOverlay != null) {
			hotOverlay.resetDraw();
		}
		// When this activity is embedded in a parent activity, key events go to the parent; the
		// overlay is reset first in either case.
		Activity activity = getParent();
		if (activity != null) {
			return activity.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 地区定义
	 */
	public static class Area {
		public String name;
		public int lngE6;
		public int latE6;
		public int zoom;

		/**
		 * The coordinates are kept as the integers read from map.xml and are passed straight to
		 * GeoPoint.
		 */
		public Area(String name, int lng, int lat, int zoom) {
			super();
			this.name = name;
			this.lngE6 = lng;
			this.latE6 = lat;
			this.zoom = zoom;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
