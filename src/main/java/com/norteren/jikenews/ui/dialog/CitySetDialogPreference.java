/*
 * Lets the user pick four province and city pairs in a preference dialog and stores them as
 * indexes into the region data from CityHelper. onBindDialogView builds four province spinners
 * that share one adapter. For each, it builds a city spinner filled from the chosen province's
 * children and restores saved positions or fixed defaults. Changing a province later swaps in that
 * province's city list through setCity, while the isFirst flags skip the event each province
 * spinner fires when it is first set up. Confirming writes all eight positions only if the four
 * pairs are distinct, then flags CityNewsActivity for reload and broadcasts a weather refresh.
 */
package com.norteren.jikenews.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.norteren.jikenews.JikeConstant;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Region;
import com.norteren.jikenews.ui.item.CityNewsActivity;
import com.norteren.utils.CityHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * @see 描述：自定义城市设置 
 */
public class CitySetDialogPreference extends DialogPreference implements
		JikeConstant {

	
	/**
	 * Parallel arrays: slot i's province spinner and city spinner share index i, matching pId[i],
	 * cId[i] and the preference keys P_KEYS[i] and C_KEYS[i].
	 */
	private Spinner[] provinces = null;// 省份
	private Spinner[] cities = null;// 城市

	private int[] pId = new int[] { R.id.province_0, R.id.province_1,
			R.id.province_2, R.id.province_3 };
	private int[] cId = new int[] { R.id.city_0, R.id.city_1, R.id.city_2,
			R.id.city_3 };

	//声明变量
	private Context context = null;//上下文
	private SharedPreferences sp = null;
	
	/**
	 * Province list from CityHelper; spinner positions are indexes into this array and into each
	 * entry's getChildren().
	 */
	private Region[] regions = null;
	
	//忽略初始化选中时触发的第一次选择事件
	private boolean[] isFirst = new boolean[] { true, true, true, true };
	
	public CitySetDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context; 

		setDialogLayoutResource(R.layout.cities_setting);//设置布局文件
		setPositiveButtonText("取消");//设置positiveButtonText属性
		setNegativeButtonText("确定");//设置negativeButtonText属性
	}
	/**
	 * 监听spinner选择器事件
	 */
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Each province spinner fires one selection event after its initial setSelection;
			// swallowing it keeps the city adapter and saved city position set in
			// onBindDialogView, and only later events rebuild that slot's cities.
			if (parent == provinces[0]) {
				if (isFirst[0]) {
					isFirst[0] = false;
				} else {
					setCity(0, position);
				}
			} else if (parent == provinces[1]) {
				if (isFirst[1]) {
					isFirst[1] = false;
				} else {
					setCity(1, position);
				}
			} else if (parent == provinces[2]) {
				if (isFirst[2]) {
					isFirst[2] = false;
				} else {
					setCity(2, position);
				}
			} else if (parent == provinces[3]) {
				if (isFirst[3]) {
					isFirst[3] = false;
				} else {
					setCity(3, position);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Reset on every binding, however the last dialog was closed, so its initial selection
		// events are ignored again.
		isFirst = new boolean[] { true, true, true, true };
		
		this.regions = CityHelper.getRegions(getContext());//获取所有省

		// With no region data there is nothing to show, so the dialog is cancelled instead of
		// building spinners, once it exists: binding comes before the dialog is created.
		if (regions == null) {
			//关闭对话框
			view.post(new Runnable() {
				public void run() {
					getDialog().cancel();
				}
			});
		} else {
			//创建数据适配器对象
			ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(context,
					android.R.layout.simple_spinner_item, regions);
			//设置数据适配器布局
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			
			sp = getSharedPreferences();
			
			int size = 4;
			provinces = new Spinner[size];
			cities = new Spinner[size];
			
			// Fallback {province, city} positions per slot, used when a slot has no saved value;
			// the city default is an index into that province's children.
			int[][] defaultIndexs = new int[][] { { 0, 0 }, { 8, 0 },
					{ 18, 20 }, { 9, 12 } };
			
			//根据某个省查找该省的所有城市
			for (int i = 0; i < size; i++) {
				//获取spinner对象
				provinces[i] = (Spinner) view.findViewById(pId[i]);
				cities[i] = (Spinner) view.findViewById(cId[i]);
				
				provinces[i].setAdapter(adapter);
				// The restored province index also picks which province's children fill the city
				// spinner, so a saved value must still be a valid index into regions.
				int index = sp.getInt(P_KEYS[i], defaultIndexs[i][0]);
				provinces[i].setSelection(index);
				provinces[i].setOnItemSelectedListener(onItemSelectedListener);
				
				ArrayAdapter<Region> cityAdapter = new ArrayAdapter<Region>(
						context, android.R.layout.simple_spinner_item,
						regions[index].getChildren());
				cityAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				cities[i].setAdapter(cityAdapter);
				cities[i].setSelection(sp.getInt(C_KEYS[i], defaultIndexs[i][1]));
			}
		}
	}
	/**
	 * Replaces the city adapter of slot index with the children of the province at position, so
	 * the previous city choice is not carried over.
	 */
	private void setCity(int index, int position) {
		Region[] subRegions = regions[position].getChildren();
		ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(context,
				android.R.layout.simple_spinner_item, subRegions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cities[index].setAdapter(adapter);
	}
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Saving happens on BUTTON_NEGATIVE, the button the constructor labels as confirm; the
		// other button only closes the dialog.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			int p_0 = provinces[0].getSelectedItemPosition();//获得省份列表位置
			int p_1 = provinces[1].getSelectedItemPosition();
			int p_2 = provinces[2].getSelectedItemPosition();
			int p_3 = provinces[3].getSelectedItemPosition();
			int c_0 = cities[0].getSelectedItemPosition();//获得城市列表位置
			int c_1 = cities[1].getSelectedItemPosition();
			int c_2 = cities[2].getSelectedItemPosition();
			int c_3 = cities[3].getSelectedItemPosition();
			
			Set<Integer> set = new HashSet<Integer>();
			// Each pair is packed as province*100+city, e.g. province 8 with city 12 gives 812, so
			// the set holds four entries only when no two slots chose the same pair; the packing
			// stays unique while city indexes are below 100.
			set.add(p_0 * 100 + c_0);
			set.add(p_1 * 100 + c_1);
			set.add(p_2 * 100 + c_2);
			set.add(p_3 * 100 + c_3);
			if (set.size() == 4) {
				//设置数据
				SharedPreferences.Editor e = sp.edit();
				e.putInt("province_0", p_0);
				e.putInt("province_1", p_1);
				e.putInt("province_2", p_2);
				e.putInt("province_3", p_3);
				e.putInt("city__0", c_0);
				e.putInt("city__1", c_1);
				e.putInt("city__2", c_2);
				e.putInt("city__3", c_3);
				// commit writes synchronously, so the values are stored before the flag and
				// broadcast below can trigger any reload.
				e.commit();
				
		        //通知城市新闻界面城市改变了
				CityNewsActivity.reset = true;
				
				context.sendBroadcast(new Intent("ACTION_REFRESH_WEATHER"));//发送广播，刷新城市天气情况
			} else {
				Toast.makeText(context,"设置失败，省份不能重复!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
