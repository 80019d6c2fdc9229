/*
 * Runs the main screen: five tabs under a header bar that changes per tab and can show the weather
 * for one of four chosen cities. onCreate registers a receiver for three broadcasts, builds the
 * tabs, sets up tab 0's header, starts an update check and fetches the weather. Tab touches and
 * the receiver both lead to setHead and setWeather, which rewrite the header's left area. Dialogs
 * let the user search by keyword, pick four province/city pairs, which refreshWeather reads back
 * from default SharedPreferences, or pick four map provinces. Weather results go to MemCacheMgr
 * under "weathers", and weaIndex selects which of the four slots is drawn.
 */
package com.norteren.jikenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.jikenews.asynctask.impl.DownloadAsyncTast;
import com.norteren.jikenews.asynctask.impl.UpgradeAsyncTast;
import com.norteren.jikenews.asynctask.impl.WeatherAsyncTast;
import com.norteren.jikenews.model.Region;
import com.norteren.jikenews.model.Version;
import com.norteren.jikenews.model.Weather;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.SearchResultActivity;
import com.norteren.jikenews.ui.TodayActivity;
import com.norteren.jikenews.ui.WeatherActivity;
import com.norteren.jikenews.ui.item.CityNewsActivity;
import com.norteren.jikenews.ui.item.FocusActivity;
import com.norteren.jikenews.ui.item.HotMapActivity;
import com.norteren.jikenews.ui.item.MoreActivity;
import com.norteren.jikenews.ui.item.RealtimeActivity;
import com.norteren.jikenews.ui.item.SearchActivity;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.jikenews.ui.manager.ThreadMgr;
import com.norteren.ui.JikeTabActivity;
import com.norteren.utils.CityHelper;
import com.norteren.utils.Constants;
import com.norteren.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MainTabActivity extends JikeTabActivity {

    /**
     * Handles the three ACTION_* broadcasts declared below. onCreate registers it and onDestroy
     * unregisters it, so it only acts while this activity exists. The city dialog in this class
     * sends ACTION_REFRESH_WEATHER back to it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_REFRESH_WEATHER.equals(action)) {
                // Exceptions from refreshWeather are dropped, so a failure while reading saved
                // cities or starting the weather tasks does not escape onReceive.
                try {
                    refreshWeather();
                } catch (Exception e) {
                }
            } else if (ACTION_CHANGE_WEATHER.equals(action)) {
                // The slot number picks one of the four cities resolved in refreshWeather, so it
                // must be 0 to 3. It is kept in weaIndex so later tab switches and incoming
                // results show the same city. A missing extra falls back to slot 0.
                weaIndex = intent.getIntExtra("index", 0);
                setWeather(weaIndex);
            } else if (ACTION_NET_UNGELIVABLE.equals(action)) {
                // Replaces the tab content background with the offline image. No code here
                // restores it.
                findViewById(android.R.id.tabcontent).setBackgroundResource(R.drawable.ipad_jike_netoff);
            }
        }
    };

    /**
     * The receiver filters on these action strings. They are public, so other classes can build
     * intents that match them.
     */
    public static final String ACTION_REFRESH_WEATHER = "ACTION_REFRESH_WEATHER";
    public static final String ACTION_CHANGE_WEATHER = "ACTION_CHANGE_WEATHER";
    public static final String ACTION_NET_UNGELIVABLE = "ACTION_NET_UNGELIVABLE";

    /**
     * Icon resources indexed by the number that getWeaIconNum takes from a weather code. There are
     * 26 entries, which limits that number to 0 to 25; anything larger shows entry 0.
     */
    public final int[] wCodes = {R.raw.w0, R.raw.w1, R.raw.w2, R.raw.w3, R.raw.w4,
            R.raw.w5, R.raw.w6, R.raw.w7, R.raw.w8, R.raw.w9, R.raw.w10, R.raw.w11, R.raw.w12, R.raw.w13,
            R.raw.w14, R.raw.w15, R.raw.w16, R.raw.w17, R.raw.w18, R.raw.w19, R.raw.w20, R.raw.w21, R.raw.w22,
            R.raw.w23, R.raw.w24, R.raw.w25};
    /**
     * Header refresh button. setHead shows or hides it for each tab, so it must be assigned before
     * the first setHead call.
     */
    private ImageView mBtnRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        // Assigned here, before initBar and setHead(0), because setHead dereferences mBtnRefresh.
        mBtnRefresh = ((ImageView) findViewById(R.id.refresh));
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the focus, realtime and city tabs have a refresh. On the search and more
                // tabs setHead hides the button, and a click there would match none of these
                // branches.
                if (getCurrentActivity() instanceof FocusActivity)
                    ((FocusActivity) getCurrentActivity()).refresh();
                else if (getCurrentActivity() instanceof RealtimeActivity)
                    ((RealtimeActivity) getCurrentActivity()).refresh();
                else if (getCurrentActivity() instanceof CityNewsActivity)
                    ((CityNewsActivity) getCurrentActivity()).refresh();
            }
        });
        // All three actions go into one filter, so a single receiver handles refresh, slot change
        // and offline notices.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_WEATHER);
        intentFilter.addAction(ACTION_CHANGE_WEATHER);
        intentFilter.addAction(ACTION_NET_UNGELIVABLE);
        registerReceiver(broadcastReceiver, intentFilter);
        TabHost _TabHost = getTabHost();
        // initBar adds the tabs in order 0 to 4. setHead, onClick and setWeather compare
        // getCurrentTab() against those same indexes.
        initBar(_TabHost);
        //默认分页
        setHead(0);

        // The update check and the weather fetch both start background tasks. refreshWeather is
        // wrapped so that any exception it throws does not abort onCreate.
        checkVersion();
        try {
            refreshWeather();
        } catch (Exception e) {
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //解注册
        unregisterReceiver(broadcastReceiver);
        //清除缓存
        ThreadMgr.exec(new Runnable() {

            @Override
            public void run() {
                // FileHelper.clearCache runs on a ThreadMgr worker instead of on the UI thread
                // during teardown.
                FileHelper.clearCache();
            }
        });
    }

    /**
     * 初始化标签
     *
     * @param _TabHost
     */
    private void initBar(final TabHost _TabHost) {
        // Each of the five blocks below builds one tab. It makes an ImageView indicator with a
        // selector background, centres it in a RelativeLayout and adds the tab with an Intent for
        // that tab's activity. Tabs get indexes in the order they are added, so focus is 0 and
        // more is 4.
        ImageView ivFocus = new ImageView(this);
        ivFocus.setId(R.id.iv_focus);
        ivFocus.setBackgroundResource(R.drawable.foot_focus_selector);
        ivFocus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns true for every event, so the TabHost never handles the
                // touch itself. The tab switches on ACTION_DOWN, and setHead is called with the
                // same index so the header always matches the visible tab.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _TabHost.setCurrentTab(0);
                    setHead(0);
                }
                return true;
            }
        });
        RelativeLayout rl = new RelativeLayout(this);
        rl.setGravity(Gravity.CENTER_HORIZONTAL);
        rl.addView(ivFocus);
        _TabHost.addTab(_TabHost.newTabSpec("focus")
                .setIndicator(rl)
                .setContent(new Intent(this, FocusActivity.class)));

        ImageView ivTime = new ImageView(this);
        ivTime.setId(R.id.iv_time);
        ivTime.setBackgroundResource(R.drawable.foot_time_selector);
        ivTime.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _TabHost.setCurrentTab(1);
                    setHead(1);
                }
                return true;
            }
        });
        RelativeLayout rl1 = new RelativeLayout(this);
        rl1.setGravity(Gravity.CENTER_HORIZONTAL);
        rl1.addView(ivTime);
        _TabHost.addTab(_TabHost.newTabSpec("time")
                .setIndicator(rl1)
                .setContent(new Intent(this, RealtimeActivity.class)));
        ImageView ivHotarea = new ImageView(this);
        ivHotarea.setId(R.id.iv_hotarea);
        ivHotarea.setBackgroundResource(R.drawable.foot_hotarea_selector);
        ivHotarea.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _TabHost.setCurrentTab(2);
                    setHead(2);
                }
                return true;
            }
        });
        RelativeLayout rl2 = new RelativeLayout(this);
        rl2.setGravity(Gravity.CENTER_HORIZONTAL);
        rl2.addView(ivHotarea);
        // Index 2 uses the tag "search" and SearchActivity. When this tab is current, onClick on
        // the header title opens the map-province dialog.
        _TabHost.addTab(_TabHost.newTabSpec("search")
                .setIndicator(rl2)
                .setContent(new Intent(this, SearchActivity.class)));

        ImageView ivCity = new ImageView(this);
        ivCity.setId(R.id.iv_city);
        ivCity.setBackgroundResource(R.drawable.foot_city_selector);
        ivCity.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _TabHost.setCurrentTab(3);
                    setHead(3);
                }
                return true;
            }
        });
        RelativeLayout rl3 = new RelativeLayout(this);
        rl3.setGravity(Gravity.CENTER_HORIZONTAL);
        rl3.addView(ivCity);
        _TabHost.addTab(_TabHost.newTabSpec("city")
                .setIndicator(rl3)
                .setContent(new Intent(this, CityNewsActivity.class)));

        ImageView ivMore = new ImageView(this);
        ivMore.setId(R.id.iv_more);
        ivMore.setBackgroundResource(R.drawable.foot_more_selector);
        ivMore.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _TabHost.setCurrentTab(4);
                    setHead(4);
                }
                return true;
            }
        });
        RelativeLayout rl4 = new RelativeLayout(this);
        rl4.setGravity(Gravity.CENTER_HORIZONTAL);
        rl4.addView(ivMore);
        _TabHost.addTab(_TabHost.newTabSpec("more")
                .setIndicator(rl4)
                .setContent(new Intent(this, MoreActivity.class)));

    }

    /**
     * 按键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // flag is the return value. It stays true for the back key, so back is always consumed
        // here. Back never closes the activity directly; only the dialog's OK button does, through
        // quit().
        boolean flag = true;
        // Arrow keys are consumed with no action, so D-pad focus movement never reaches the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder bulder = new AlertDialog.Builder(this);
            bulder.setIcon(R.drawable.icon);
            bulder.setTitle(getText(R.string.app_isquit));
            bulder.setPositiveButton(getText(R.string.app_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            quit();
                        }
                    });
            bulder.setNegativeButton(getText(R.string.app_cancle),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                        }
                    });
            bulder.show();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The tabs' activities pass their keys here, so the search key opens the keyword
            // dialog on every tab.
            flag = onSearchRequested();
        } else {
            // Every other key gets the base class's normal handling.
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    @Override
    public boolean onSearchRequested() {
        // showDialog calls onCreateDialog only the first time for this id and reuses the managed
        // dialog afterwards, so the same view and its typed text come back on each search.
        showDialog(Constants.SEARCH_DIALOG_ID);
        return true;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Only SEARCH_DIALOG_ID, the keyword search dialog, is built here; other ids go to the base
            // class.
            case Constants.SEARCH_DIALOG_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = View.inflate(this, R.layout.search_dialog, null);
                final EditText editView = (EditText) view.findViewById(R.id.search_dialog_text);
                builder.setTitle("请输入关键字");
                builder.setView(view);
                // The negative button carries the search action. The positive button has a null
                // listener and only dismisses the dialog.
                builder.setNegativeButton("搜新闻", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input made only of spaces counts as empty and shows a toast. Otherwise
                        // the untrimmed text is sent to SearchResultActivity under the extra "q",
                        // so " abc " keeps its spaces.
                        if ("".equals(editView.getText().toString().trim()) || editView == null) {
                            Toast.makeText(MainTabActivity.this,
                                    getText(R.string.app_not_null),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            String q = editView.getText().toString();
                            Intent intent = new Intent(MainTabActivity.this, SearchResultActivity.class);
                            intent.putExtra("q", q);
                            startActivity(intent);
                        }

                    }
                });
                dialog = builder.setPositiveButton("取消", null).create();
                break;

            default:
                // Any id other than SEARCH_DIALOG_ID falls through to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    /**
     * Handles clicks on the header title (R.id.text) and on the weather view. The title opens a
     * settings dialog only on tab 3 (cities) or tab 2 (map provinces) and does nothing on other
     * tabs.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text:
                final int curr = getTabHost().getCurrentTab();
                if (curr == 3)
                    showCitySetDialog();
                else if (curr == 2)
                    showHotSetDialog();
                break;
            case R.id.weather_view:
                // refreshWeather stores the "weathers" array before any download finishes. Once a
                // refresh has started, this opens WeatherActivity even if no result has arrived
                // yet. Before that, the user gets a toast.
                if (MemCacheMgr.getAttri("weathers") != null)
                    startActivity(new Intent(this, WeatherActivity.class));
                else
                    toast("正在获取天气");
                break;

            default:
                break;
        }
    }

    /**
     * 自定义城市对话框
     */
    private void showCitySetDialog() {
        // Builds four province/city spinner pairs from the region tree returned by
        // CityHelper.getRegions(this). When that returns null, no dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.cities_setting, null);
        final int[] pId = new int[]{
                R.id.province_0, R.id.province_1, R.id.province_2,
                R.id.province_3};
        final int[] cId = new int[]{R.id.city_0, R.id.city_1, R.id.city_2,
                R.id.city_3};

        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        final Region[] regions = CityHelper.getRegions(this);
        if (regions != null) {
            // A spinner reports its initial selection through onItemSelected once it is laid out.
            // The first report from each province spinner is skipped, so the city adapter and
            // saved city position set in the loop below are not replaced. Later province changes
            // install a new adapter holding that province's children.
            final boolean[] isFirst = new boolean[]{true, true, true, true};
            ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(this,
                    android.R.layout.simple_spinner_item, regions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The loop below fills these arrays. The shared listener compares parent against them
            // to tell which of the four pairs changed.
            final Spinner[] provinces = new Spinner[4];
            final Spinner[] cities = new Spinner[4];

            final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    Region[] rs = regions[position].getChildren();
                    ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(
                            MainTabActivity.this,
                            android.R.layout.simple_spinner_item, rs);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    if (parent == provinces[0]) {
                        if (isFirst[0])
                            isFirst[0] = false;
                        else
                            cities[0].setAdapter(adapter);
                    } else if (parent == provinces[1]) {
                        if (isFirst[1])
                            isFirst[1] = false;
                        else
                            cities[1].setAdapter(adapter);
                    } else if (parent == provinces[2]) {
                        if (isFirst[2])
                            isFirst[2] = false;
                        else
                            cities[2].setAdapter(adapter);
                    } else if (parent == provinces[3]) {
                        if (isFirst[3])
                            isFirst[3] = false;
                        else
                            cities[3].setAdapter(adapter);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            // These are the fallback {province, city} indexes for each slot when nothing is saved.
            // They are the same pairs refreshWeather falls back to; for example, slot 2 defaults
            // to province 18, city 20.
            final int[][] defaultIndexs = {{0, 0}, {8, 0}, {18, 20}, {9, 12}};
            for (int i = 0; i < 4; i++) {
                provinces[i] = (Spinner) view.findViewById(pId[i]);
                cities[i] = (Spinner) view.findViewById(cId[i]);
                provinces[i].setAdapter(adapter);
                // The saved province index sets the province selection and also decides which
                // children fill the city spinner, so it must lie within regions.
                int index = sp.getInt(JikeConstant.P_KEYS[i],
                        defaultIndexs[i][0]);
                provinces[i].setSelection(index);
                provinces[i].setOnItemSelectedListener(onItemSelectedListener);

                ArrayAdapter<Region> _adapter = new ArrayAdapter<Region>(this,
                        android.R.layout.simple_spinner_item, regions[index]
                        .getChildren());
                _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Each city spinner gets its own adapter over the chosen province's children, so
                // the saved city index is a position within that province.
                cities[i].setAdapter(_adapter);
                cities[i].setSelection(sp.getInt(JikeConstant.C_KEYS[i],
                        defaultIndexs[i][1]));
            }

            builder.setView(view);
            builder.setTitle("自定义城市");
            builder.setNegativeButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int p_0 = provinces[0].getSelectedItemPosition();
                            int p_1 = provinces[1].getSelectedItemPosition();
                            int p_2 = provinces[2].getSelectedItemPosition();
                            int p_3 = provinces[3].getSelectedItemPosition();

                            int c_0 = cities[0].getSelectedItemPosition();
                            int c_1 = cities[1].getSelectedItemPosition();
                            int c_2 = cities[2].getSelectedItemPosition();
                            int c_3 = cities[3].getSelectedItemPosition();

                            // Each pair is packed as province * 100 + city. For example, province
                            // 8, city 0 gives 800, and province 18, city 20 gives 1820. Four
                            // distinct packed values mean four distinct pairs. The check is on
                            // pairs, so two slots may share a province if their cities differ.
                            Set<Integer> set = new HashSet<Integer>();
                            set.add(p_0 * 100 + c_0);
                            set.add(p_1 * 100 + c_1);
                            set.add(p_2 * 100 + c_2);
                            set.add(p_3 * 100 + c_3);

                            if (set.size() == 4) {
                                // Values are saved under literal key names with commit, which
                                // writes synchronously, so they are stored before the refresh
                                // broadcasts below go out.
                                SharedPreferences.Editor e = sp.edit();
                                e.putInt("province_0", p_0);
                                e.putInt("province_1", p_1);
                                e.putInt("province_2", p_2);
                                e.putInt("province_3", p_3);

                                e.putInt("city__0", c_0);
                                e.putInt("city__1", c_1);
                                e.putInt("city__2", c_2);
                                e.putInt("city__3", c_3);
                                e.commit();
                                // Sets CityNewsActivity's static reset flag and sends two
                                // broadcasts. ACTION_REFRESH_WEATHER comes back to this activity's
                                // own receiver, which reruns refreshWeather with the new cities.
                                CityNewsActivity.reset = true;
                                sendBroadcast(new Intent(ACTION_REFRESH_WEATHER));
                                sendBroadcast(new Intent("ACTION_REFRESH_CITIES"));
                            } else
                                Toast.makeText(MainTabActivity.this,
                                        "设置失败，省份不能重复!", Toast.LENGTH_SHORT)
                                        .show();
                        }
                    }).setPositiveButton("取消", null);
            builder.show();
        }
    }

    /**
     * 自定义省份对话框
     */
    private void showHotSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.hotmap_setting, null);

        // Province entries are read from assets/map.xml in document order. LinkedHashMap keeps
        // that order, and the spinner positions index into it. A repeated name replaces the
        // earlier Area but keeps the first one's position.
        HashMap<String, HotMapActivity.Area> areas = new LinkedHashMap<String, HotMapActivity.Area>(35);
        InputStream in = null;
        try {
            in = getAssets().open("map.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            int type = parser.getEventType();
            // Walks every parse event. Only START_TAG events named "province" are used, with lng,
            // lat and zoom parsed as integers from that tag's attributes.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {

                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("province".equals(tagName)) {
                            String name = parser.getAttributeValue(null, "name");
                            int lng = Integer.parseInt(parser.getAttributeValue(null, "lng"));
                            int lat = Integer.parseInt(parser.getAttributeValue(null, "lat"));
                            int zoom = Integer.parseInt(parser.getAttributeValue(null, "zoom"));
                            areas.put(name, new HotMapActivity.Area(name, lng, lat, zoom));
                        }
                        break;


                }
                // 下一个
                type = parser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse or read error is only printed, and the areas read up to that point are still
            // offered in the spinners.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The asset stream is closed whether parsing succeeded or not.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


        final Spinner spinner_0 = (Spinner) view.findViewById(R.id.spinner_0);
        final Spinner spinner_1 = (Spinner) view.findViewById(R.id.spinner_1);
        final Spinner spinner_2 = (Spinner) view.findViewById(R.id.spinner_2);
        final Spinner spinner_3 = (Spinner) view.findViewById(R.id.spinner_3);

        // All four spinners share one adapter over the parsed areas, so each lists the same
        // provinces in file order. Positions, not names, are what get saved.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, areas.values().toArray());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_0.setAdapter(adapter);
        spinner_1.setAdapter(adapter);
        spinner_2.setAdapter(adapter);
        spinner_3.setAdapter(adapter);

        // The default picks are the first four areas, positions 0 to 3, so with nothing saved the
        // four slots start on different provinces.
        spinner_0.setSelection(sp.getInt("custom_0", 0));
        spinner_1.setSelection(sp.getInt("custom_1", 1));
        spinner_2.setSelection(sp.getInt("custom_2", 2));
        spinner_3.setSelection(sp.getInt("custom_3", 3));

        builder.setView(view);
        builder.setTitle("自定义省份");
        builder.setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int c_0 = spinner_0.getSelectedItemPosition();
                        int c_1 = spinner_1.getSelectedItemPosition();
                        int c_2 = spinner_2.getSelectedItemPosition();
                        int c_3 = spinner_3.getSelectedItemPosition();


                        Set<Integer> set = new HashSet<Integer>();
                        set.add(c_0);
                        set.add(c_1);
                        set.add(c_2);
                        set.add(c_3);

                        // All four positions must differ. On success the choice is stored,
                        // HotMapActivity's static reset flag is set, ACTION_REFRESH_PROVINCES is
                        // sent and the map activity is opened.
                        if (set.size() == 4) {
                            SharedPreferences.Editor e = sp.edit();

                            e.putInt("custom_0", c_0);
                            e.putInt("custom_1", c_1);
                            e.putInt("custom_2", c_2);
                            e.putInt("custom_3", c_3);

                            e.commit();
                            HotMapActivity.reset = true;
                            sendBroadcast(new Intent("ACTION_REFRESH_PROVINCES"));
                            startActivity(new Intent(MainTabActivity.this, HotMapActivity.class));
                        } else
                            Toast.makeText(MainTabActivity.this,
                                    "设置失败，省份不能重复!", Toast.LENGTH_SHORT)
                                    .show();
                    }
                }).setPositiveButton("取消", null);
        builder.show();

    }


    /*
     * 天气--------------------------- *********************************************
     * ****************************************
     */

    private int weaIndex = 0;

    /**
     * 刷新天气
     */
    private void refreshWeather() {
        // Resolves four city regions from the region tree returned by the no-argument
        // CityHelper.getRegions() and the saved index pairs. It then starts one WeatherAsyncTast
        // per city code.
        Region[] regions = CityHelper.getRegions();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        final Region[] _cities = new Region[4];
        int[] ps = new int[4];
        int[] cs = new int[4];
        for (int i = 0; i < 4; i++) {
            // -1 marks a missing key. If any slot is missing, all four slots get the defaults and
            // the loop stops, so earlier saved slots are overwritten too. For example, with slot 0
            // saved as province 5 and slot 1 missing, slot 0 still ends up as province 0, city 0.
            ps[i] = sp.getInt(JikeConstant.P_KEYS[i], -1);
            cs[i] = sp.getInt(JikeConstant.C_KEYS[i], -1);
            if (ps[i] == -1 || cs[i] == -1) {
                _cities[0] = regions[0].getChildren()[0];
                _cities[1] = regions[8].getChildren()[0];
                _cities[2] = regions[18].getChildren()[20];
                _cities[3] = regions[9].getChildren()[12];
                break;
            }
            _cities[i] = regions[ps[i]].getChildren()[cs[i]];
        }
        // Slot i holds the weather for _cities[i], which is the same slot numbering weaIndex and
        // setWeather use.
        final Weather[] weathers = new Weather[4];
        for (int i = 0; i < 4; i++) {
            final int _i = i;
            weathers[i] = new Weather();
            // The array goes into MemCacheMgr under "weathers" before the first task starts, so
            // that key exists before any result arrives. onClick relies on this to decide whether
            // to open WeatherActivity.
            MemCacheMgr.setAttri("weathers", weathers);
            new WeatherAsyncTast(this, _cities[i].getCode()) {
                @Override
                protected void onPostExec(ApiResult<Weather> result) {
                    // Each result is written into its own slot, captured as _i. The header is
                    // redrawn only when that slot equals weaIndex, so results for the other three
                    // cities are stored without changing the display. A null or failed result
                    // leaves the placeholder in place.
                    if (result != null && result.isSuccess()) {
                        weathers[_i] = result.getResult();
                        if (_i == weaIndex)
                            setWeather(weaIndex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Draws weather slot index from the cached "weathers" array into the header's left area. It
     * returns with no change when the array, the slot or its weas list is null. It also leaves
     * tabs 1 and 4 alone, whose left area holds the today button or stays empty.
     */
    private void setWeather(int index) {
        Weather[] weathers = (Weather[]) MemCacheMgr.getAttri("weathers");
        if (weathers == null)
            return;
        Weather weather = weathers[index];
        if (weather == null || weather.weas == null)
            return;
        TabHost _TabHost = getTabHost();
        // Holds the TabHost's monitor while reading the current tab and replacing the left area,
        // so calls that lock the same object do not interleave.
        synchronized (_TabHost) {
            int tab = _TabHost.getCurrentTab();
            if (tab == 0 || tab == 3 || tab == 2) {
                View view = View.inflate(this, R.layout.weather_view, null);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                // Only the first entry of weas is shown: its weaCode picks the icon and its tem is
                // the temperature text. The city name comes from the Weather object itself.
                img.setImageResource(wCodes[getWeaIconNum(weather.weas[0].weaCode)]);
                ((TextView) view.findViewById(R.id.temp))
                        .setText(weather.weas[0].tem);
                ((TextView) view.findViewById(R.id.city))
                        .setText(weather.city);
                LinearLayout left = (LinearLayout) findViewById(R.id.left);
                left.removeAllViews();
                left.addView(view);
            }
        }
    }

    /**
     * 天气图标
     *
     * @param code
     */
    private int getWeaIconNum(String code) {
        // Only the part before the first '-' is used, so "3-5" gives 3 and "12" gives 12. Any
        // unparsable code, or one above the last icon, falls back to 0, the first icon.
        int index = code.indexOf('-');
        int c = 0;
        if (index == -1)
            try {
                c = Integer.parseInt(code);
            } catch (NumberFormatException e) {
            }
        else
            try {
                c = Integer.parseInt(code.substring(0, index));
            } catch (NumberFormatException e) {
            }
        // The parsed part contains no '-', so c is never negative, and the result always lies in 0
        // to wCodes.length - 1. For example, "25" gives 25, "26" gives 0, and "-3" has an empty
        // prefix that fails to parse and gives 0.
        return c < wCodes.length ? c : 0;
    }

    /**
     * 更新检查
     */
    private void checkVersion() {
        // Runs UpgradeAsyncTast and ignores null or failed results. isForce 0 offers an optional
        // update, 1 shows a dialog that cannot be dismissed, and any other value shows nothing.
        new UpgradeAsyncTast(this) {
            @Override
            protected void onPostExec(ApiResult<Version> result) {
                if (result == null || !result.isSuccess())
                    return;
                final Version version = result.getResult();
                // The download URL is the version's http field followed by "?uidi=" and the device
                // id. http must therefore carry no query string of its own, or the result would
                // hold two '?'.
                final String url = new StringBuffer(version.http).append(
                        "?uidi=").append(Jike.getDeviceId(MainTabActivity.this))
                        .toString();
                if (version.isForce == 0) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            MainTabActivity.this);
                    builder.setIcon(R.drawable.icon);
                    builder.setTitle(version.intro);
                    builder.setPositiveButton(
                            getText(R.string.app_update_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    downloadUpdate(false, url);
                                }
                            }).setNegativeButton(
                            getText(R.string.app_update_no), null).show();
                } else if (1 == version.isForce) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            MainTabActivity.this);
                    builder.setIcon(R.drawable.icon);
                    // The key listener consumes every key, back included, so the forced dialog can
                    // only be left through its upgrade or exit button.
                    builder.setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            return true;
                        }
                    });
                    builder.setTitle(version.intro);
                    builder.setPositiveButton("升级",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // true selects the blocking download path, where cancelling
                                    // the download exits the app.
                                    downloadUpdate(true, url);
                                }
                            }).setNegativeButton("退出",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    quit();
                                }
                            }).show();
                }
            }
        }.execute();
    }

    /**
     * Downloads the update from url and, if the saved APK passes isSignedLikeThisApp, opens the
     * system installer on it. In forced mode a non-cancelable dialog stays up until the result
     * arrives, and every failure calls checkVersion again, so the forced prompt reappears while
     * the check still returns isForce 1. The optional mode only shows a toast on failure.
     */
    private void downloadUpdate(boolean isForced, final String url) {
        if (isForced) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle("下载");
            builder.setMessage("正在下载,请稍后...");
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            final DownloadAsyncTast tast = new DownloadAsyncTast(this, url) {
                @Override
                protected void onPostExec(ApiResult<byte[]> result) {
                    if (result.isSuccess()) {
                        byte[] bytes = result.getResult();
                        // The bytes go to a fixed file name. A write error is only printed; the
                        // check below then returns false if no file exists, which leads to the
                        // failure branch.
                        FileHelper fileHelper = new FileHelper(
                                MainTabActivity.this, "jikenews_update.apk");
                        try {
                            fileHelper.write(bytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        File file = fileHelper.getFile();
                        if (isSignedLikeThisApp(file)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainTabActivity.this, "下载失败!",
                                    Toast.LENGTH_SHORT).show();
                            checkVersion();
                        }
                    } else {
                        Toast.makeText(MainTabActivity.this, "下载失败!",
                                Toast.LENGTH_SHORT).show();
                        checkVersion();
                    }
                    // Dismissed after either outcome, including after the installer has been
                    // started.
                    dialog.dismiss();
                }
            };
            tast.execute();
            // The button is added after create and before show. Cancelling stops the task and
            // quits, because in forced mode there is no way back into the app without the update.
            dialog.setButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tast.cancel(true);
                    quit();
                }
            });
            dialog.show();
        } else {
            // In optional mode the user keeps using the app while the download runs, and failures
            // end with only a toast.
            Toast.makeText(this, "正在下载,请稍后...", Toast.LENGTH_SHORT).show();
            DownloadAsyncTast tast = new DownloadAsyncTast(this, url) {
                @Override
                protected void onPostExec(ApiResult<byte[]> result) {
                    if (result.isSuccess()) {
                        byte[] bytes = result.getResult();
                        FileHelper fileHelper = new FileHelper(
                                MainTabActivity.this, "jikenews_update.apk");
                        try {
                            fileHelper.write(bytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        File file = fileHelper.getFile();
                        if (isSignedLikeThisApp(file)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainTabActivity.this, "下载失败!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MainTabActivity.this, "下载失败!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            tast.execute();
        }
    }

    /**
     * 校验安装包与当前应用的包名和签名一致
     */
    private boolean isSignedLikeThisApp(File file) {
        // Returns true only when the archive parses, its package name equals this app's and its
        // signature set equals the installed app's. Comparing HashSets ignores order, so the same
        // certificates listed in a different order still match. A missing file, archive, signature
        // list or installed package gives false.
        if (file == null || !file.exists())
            return false;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null)
                return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 退出
     */
    private void quit() {
        // The files named in Jike.savedFileNames are deleted only when more than 50 names are
        // recorded; with 50 or fewer they are left in place. The set is copied to an array first,
        // so deletion does not iterate the live collection while it is cleared.
        if (Jike.savedFileNames.size() > 50) {
            String[] names = Jike.savedFileNames.toArray(new String[0]);
            for (String fileName : names)
                FileHelper.deleteFile(fileName);
            Jike.savedFileNames.clear();
        }
        // Jike.write runs before finish and the process kill, so whatever it stores is written
        // before the process ends.
        Jike.write(this);
        finish();
        MemCacheMgr.getInstance().clear();
        // After finishing and clearing the memory cache, the process is killed outright. This also
        // ends the tab activities and any task still running.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    //显示的页面
    private void setHead(int index) {
        // Resets the header for tab index. The left area is emptied and the soft keyboard hidden
        // first; then the title, refresh button and title_xiala marker are set, with the marker
        // visible only on the city tab. Tabs 0, 2 and 3 then redraw the weather, tab 1 puts the
        // today button in the left area, and tab 4 leaves it empty.
        final LinearLayout left = (LinearLayout) findViewById(R.id.left);
        left.removeAllViews();
        TextView center = (TextView) findViewById(R.id.text);
        hideSoftBoard();
        switch (index) {
            case 0:
                mBtnRefresh.setVisibility(View.VISIBLE);
                center.setText("焦点");
                findViewById(R.id.title_xiala).setVisibility(View.INVISIBLE);
                setWeather(weaIndex);
                break;
            case 1:
                mBtnRefresh.setVisibility(View.VISIBLE);
                center.setText("实时");
                findViewById(R.id.title_xiala).setVisibility(View.INVISIBLE);
                // The button is created again on each visit to tab 1, because removeAllViews above
                // discarded the previous one.
                Button button = new Button(this);
                button.setId(R.id.btn_today);
                button.setBackgroundResource(R.drawable.jike_history_btn);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainTabActivity.this,
                                TodayActivity.class));
                    }
                });
                left.addView(button);
                break;
            case 2:
                mBtnRefresh.setVisibility(View.GONE);
                center.setText("搜索");
                findViewById(R.id.title_xiala).setVisibility(View.INVISIBLE);
                setWeather(weaIndex);
                break;
            case 3:
                mBtnRefresh.setVisibility(View.VISIBLE);
                center.setText("城市");
                findViewById(R.id.title_xiala).setVisibility(View.VISIBLE);
                setWeather(weaIndex);
                break;
            case 4:
                mBtnRefresh.setVisibility(View.GONE);
                center.setText("更多");
                findViewById(R.id.title_xiala).setVisibility(View.INVISIBLE);

                break;

            default:
                break;
        }
    }


}
