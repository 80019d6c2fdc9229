/*
 * Shows cached weather for up to four cities, one per screen of a FlipperGroupView, with a row of
 * markers showing the current screen. onCreate wires the screen listener, then takes the Weather
 * array cached under "weathers" in MemCacheMgr and passes each non-null entry to setWeather, where
 * the entry's position selects the item layout. setWeather fills today's block and the four
 * following days, using getWeaIconNum to turn each weather code into an index into the two icon
 * tables.
 */
package com.norteren.jikenews.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Weather;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.jikenews.ui.view.FlipperGroupView;
import com.norteren.ui.JikeActivity;

public class WeatherActivity extends JikeActivity {
	
	/**
	 * ivCities and llItems are parallel: entry i is the marker and the item layout for screen or
	 * city i.
	 */
	private static final int[] ivCities = { 
		R.id.iv_city0, R.id.iv_city1, R.id.iv_city2, R.id.iv_city3 
	};
	private static final int[] llItems = {
		R.id.item0, R.id.item1, R.id.item2, R.id.item3
	};
	// 当天天气图标
	private int[] dCodes = {
		R.raw.d0,R.raw.d1,R.raw.d2,R.raw.d3,R.raw.d4,R.raw.d5,R.raw.d6,
		R.raw.d7,R.raw.d8,R.raw.d9,R.raw.d10,R.raw.d11, R.raw.d12,
		R.raw.d13,R.raw.d14,R.raw.d15,R.raw.d16,R.raw.d17,
		R.raw.d18,R.raw.d19,R.raw.d20,R.raw.d21,R.raw.d22,
		R.raw.d23,R.raw.d24,R.raw.d25
	};
	// 之后几天的天气图标
	private int[] zCodes = {
		R.raw.z0,R.raw.z1,R.raw.z2,R.raw.z3,R.raw.z4,R.raw.z5,R.raw.z6,
		R.raw.z7,R.raw.z8,R.raw.z9,R.raw.z10,R.raw.z11, R.raw.z12,
		R.raw.z13,R.raw.z14,R.raw.z15,R.raw.z16,R.raw.z17,
		R.raw.z18,R.raw.z19,R.raw.z20,R.raw.z21,R.raw.z22,
		R.raw.z23,R.raw.z24,R.raw.z25
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather);
		
		FlipperGroupView mFlipperGroupView = (FlipperGroupView)findViewById(R.id.flipper_group_view);
		mFlipperGroupView.addScreenChangedListener(new FlipperGroupView.FlipperScreenChangedListener() {
			
			// Repaints all four markers on each change, so only the marker of the new screen shows
			// as selected.
			public void onScreenChanged(int screen) {
				for(int i=0;i<ivCities.length;i++) {
					if(i == screen) {
						((ImageView)findViewById(ivCities[i])).setImageResource(R.drawable.wea_mark_selected);
					}
					else {
						((ImageView)findViewById(ivCities[i])).setImageResource(R.drawable.wea_mark_unselected);
					}
				}
			}
		});
		
		// Marker 0 is also set directly here so the first screen is marked.
		mFlipperGroupView.setDefaultScreen(0);
		((ImageView)findViewById(ivCities[0])).setImageResource(R.drawable.wea_mark_selected);
		
		// Nothing is filled if the cache holds no array; null entries skip their slot, so later
		// cities keep their positions.
		Weather[] weathers = (Weather[])MemCacheMgr.getAttri("weathers");
		if(weathers != null) {
			for(int i=0;i<weathers.length;i++) {
				if(weathers[i] != null) {
					setWeather(weathers[i], i);
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back finishes the screen and consumes the key; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
		    flag = true;
		}
		else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * 获得天气图标序号
	 * @param weaCode
	 * @return 图标序号，解析失败时为0
	 */
	private int getWeaIconNum(String weaCode) {
		// For codes like "3-7", only the part before '-' is used; unparsable codes, and codes
		// above 25 that have no icon, give icon 0.
		int index = weaCode.indexOf('-');
		int num = 0;
		// A code that starts with '-', such as "-5", gives an empty prefix that fails to parse and
		// also maps to 0, so no negative value reaches the return.
		if(index == -1) {
			try {
				num = Integer.parseInt(weaCode);
			}
			catch(NumberFormatException e) {
			
			}
		}
		else {
			try {
				num = Integer.parseInt(weaCode.substring(0, index));
			}
			catch(NumberFormatException e) {
			
			}
		}
		return num < dCodes.length ? num : 0;
	}
	
	private void setWeather(Weather weather, int index) {
		if(weather == null) {
			return;
		}
		// Any missing forecast day or null field ends filling this city
		// silently. Views already set keep their values, and later ones stay as in the layout.
		try {
			// With more than four entries in the array, llItems[index] throws here and the catch
			// below swallows it, so extra cities are not shown.
			LinearLayout ll = (LinearLayout)findViewById(llItems[index]);
			((TextView)ll.findViewById(R.id.city_name)).setText(weather.city);
			((TextView)ll.findViewById(R.id.wea_date)).setText(weather.weas[0].date);
			((TextView)ll.findViewById(R.id.wea_date2)).setText("农历：" + weather.weas[0].date2);
			// weas[0] is today and uses the large d icons; weas[1] to weas[4] fill the four day
			// columns with the z icons.
			int num = getWeaIconNum(weather.weas[0].weaCode);
			((ImageView)ll.findViewById(R.id.today_wea_img)).setImageResource(dCodes[num]);
			StringBuffer desc = new StringBuffer();
			desc.append(weather.weas[0].wea).append(",温度：")
				.append(weather.weas[0].tem).append(",")
				.append(weather.weas[0].wind).append(",紫外线")
				.append(weather.weas[0].uvi).append(",穿衣指数：")
				.append(weather.weas[0].di);
			((TextView)ll.findViewById(R.id.other_desc)).setText(desc);
			
			String date = weather.weas[1].date;
			// Drops everything up to and including the first 年; with no 年, indexOf gives -1, so
			// substring(0) keeps the whole date.
			date = date.substring(date.indexOf("年") + 1);
			((TextView)ll.findViewById(R.id.day1_date)).setText(date);
			((TextView)ll.findViewById(R.id.day1_week)).setText(weather.weas[1].week);
			num = getWeaIconNum(weather.weas[1].weaCode);
			((ImageView)ll.findViewById(R.id.day1_img)).setImageResource(zCodes[num]);
			// A range such as "12~20" fills the two temperature fields with "12" and "20"; a value
			// without '~' yields one part and leaves both fields untouched.
			String[] temp = weather.weas[1].tem.split("~");
			if(temp != null && temp.length >= 2) {
				((TextView)ll.findViewById(R.id.day1_temp1)).setText(temp[0]);
				((TextView)ll.findViewById(R.id.day1_temp2)).setText(temp[1]);
			}
			
			date = weather.weas[2].date;
			date = date.substring(date.indexOf("年") + 1);
			((TextView)ll.findViewById(R.id.day2_date)).setText(date);
			((TextView)ll.findViewById(R.id.day2_week)).setText(weather.weas[2].week);
			num = getWeaIconNum(weather.weas[2].weaCode);
			((ImageView)ll.findViewById(R.id.day2_img)).setImageResource(zCodes[num]);
			temp = weather.weas[2].tem.split("~");
			if(temp != null && temp.length >= 2) {
				((TextView)ll.findViewById(R.id.day2_temp1)).setText(temp[0]);
				((TextView)ll.findViewById(R.id.day2_temp2)).setText(temp[1]);
			}
			
			date = weather.weas[3].date;
			date = date.substring(date.indexOf("年") + 1);
			((TextView)ll.findViewById(R.id.day3_date)).setText(date);
			((TextView)ll.findViewById(R.id.day3_week)).setText(weather.weas[3].week);
			num = getWeaIconNum(weather.weas[3].weaCode);
			((ImageView)ll.findViewById(R.id.day3_img)).setImageResource(zCodes[num]);
			temp = weather.weas[3].tem.split("~");
			if(temp != null && temp.length >= 2) {
				((TextView)ll.findViewById(R.id.day3_temp1)).setText(temp[0]);
				((TextView)ll.findViewById(R.id.day3_temp2)).setText(temp[1]);
			}
			
			date = weather.weas[4].date;
			date = date.substring(date.indexOf("年") + 1);
			((TextView)ll.findViewById(R.id.day4_date)).setText(date);
			((TextView)ll.findViewById(R.id.day4_week)).setText(weather.weas[4].week);
			num = getWeaIconNum(weather.weas[4].weaCode);
			((ImageView)ll.findViewById(R.id.day4_img)).setImageResource(zCodes[num]);
			temp = weather.weas[4].tem.split("~");
			if(temp != null && temp.length >= 2) {
				((TextView)ll.findViewById(R.id.day4_temp1)).setText(temp[0]);
				((TextView)ll.findViewById(R.id.day4_temp2)).setText(temp[1]);
			}
		}
		catch(Exception ex) {
			
		}
	}
}
