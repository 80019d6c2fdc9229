/*
 * Lets the user choose four hot-map areas from a list read out of the assets file map.xml and
 * saves their positions. initArea parses each province element into a static map keyed by name,
 * keeping file order, and every construction parses again into that same map. onBindDialogView
 * shows the map's values in four spinners sharing one adapter and restores saved positions,
 * defaulting to 0 through 3. Confirming saves the positions only when all four differ, then sets
 * HotMapActivity.reset.
 */
package com.norteren.jikenews.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.item.HotMapActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * @see 描述：热点地图设置 
 */
public class HotMapDialogPreference extends DialogPreference {
    
	/**
	 * Static, so it is shared by every instance; putting an existing name again replaces its Area
	 * but keeps its first place in iteration order, which is the order spinner positions refer to.
	 */
	private static HashMap<String, HotMapActivity.Area> areas = new LinkedHashMap<String, HotMapActivity.Area>(35);

	private Spinner spinner_0 = null;
	private Spinner spinner_1 = null;
	private Spinner spinner_2 = null;
	private Spinner spinner_3 = null;
	
	private Context context = null;
	private SharedPreferences sp = null;
	
	public HotMapDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initArea();
		setDialogLayoutResource(R.layout.hotmap_setting);//设置布局文件
		setPositiveButtonText("取消");//设置positiveButtonText属性
		setNegativeButtonText("确定");//设置negativeButtonText属性
	}
	
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		sp = getSharedPreferences();
		spinner_0 = (Spinner) view.findViewById(R.id.spinner_0);
		spinner_1 = (Spinner) view.findViewById(R.id.spinner_1);
		spinner_2 = (Spinner) view.findViewById(R.id.spinner_2);
		spinner_3 = (Spinner) view.findViewById(R.id.spinner_3);
		
		//创建数据适配器对象
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context,
				android.R.layout.simple_spinner_item, areas.values().toArray());
		//设置数据适配器布局
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// All four spinners share one adapter, so a saved position means the same area in each of
		// them.
		spinner_0.setAdapter(adapter);
		spinner_1.setAdapter(adapter);
		spinner_2.setAdapter(adapter);
		spinner_3.setAdapter(adapter);
		
		//设置选中项
		spinner_0.setSelection(sp.getInt("custom_0", 0));
		// Defaults 0 to 3 are distinct, so a first-time confirm passes the duplicate check below.
		spinner_1.setSelection(sp.getInt("custom_1", 1));
		spinner_2.setSelection(sp.getInt("custom_2", 2));
		spinner_3.setSelection(sp.getInt("custom_3", 3));
	}
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			int c_0 = spinner_0.getSelectedItemPosition();
			int c_1 = spinner_1.getSelectedItemPosition();
			int c_2 = spinner_2.getSelectedItemPosition();
			int c_3 = spinner_3.getSelectedItemPosition();
			// Four distinct positions give a set of size 4; any repeat makes it smaller and
			// nothing is saved.
			Set<Integer> set = new HashSet<Integer>();//set不包含重复的元素
			set.add(c_0);
			set.add(c_1);
			set.add(c_2);
			set.add(c_3);
			if (set.size() == 4) {
				SharedPreferences.Editor e = sp.edit();//获取编辑对象
				//保存数据
				e.putInt("custom_0", c_0);
				e.putInt("custom_1", c_1);
				e.putInt("custom_2", c_2);
				e.putInt("custom_3", c_3);
				e.commit();//提交编辑数据
				HotMapActivity.reset = true;//设置重置状态
			} else {
				Toast.makeText(context, "设置失败，省份不能重复!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * 初始化热点地图区域数据
	 */
	private void initArea() {
		InputStream in = null;
		try {
			//获取assets目录下map.xml文件流
			in = context.getAssets().open("map.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			//解析map.xml文件
			int type = parser.getEventType();//获取事件类型
			// Walks every parse event until the document ends; only province start tags are used,
			// and other tags and text are skipped.
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();//获取标签名称
					if ("province".equals(tagName)) {
						//获取区域数据
						String name = parser.getAttributeValue(null, "name");
						// lng, lat and zoom are read as integers, and an element whose name
						// matches an earlier one replaces that entry.
						int lng = Integer.parseInt(parser.getAttributeValue(null, "lng"));
						int lat = Integer.parseInt(parser.getAttributeValue(null, "lat"));
						int zoom = Integer.parseInt(parser.getAttributeValue(null, "zoom"));
						
						areas.put(name, new HotMapActivity.Area(name, lng, lat, zoom));//插入区域到Map集合中
					}
					break;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse or read failure stops parsing; areas read before it stay in the map and the
			// dialog shows whatever was loaded.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether parsing finished or failed.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
