/*
 * Shows one today item's title and text in a reader screen with a favorite toggle, three font
 * sizes and three backgrounds. onCreate reads the doc id and an optional Favorite from the intent,
 * then applies the stored font_size and reader_bg preferences. onResume fills the text either from
 * that favorite or from a TodayContentAsyncTast, and sets the favorite button from the shared
 * Jike.favorites map. onClick handles the toolbar buttons and saves font and background choices
 * back to the same preferences onCreate reads, while startViewAnimation slides the font and
 * background panels in and out.
 */
package com.norteren.jikenews.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.TodayContentAsyncTast;
import com.norteren.jikenews.model.Favorite;
import com.norteren.jikenews.model.TodayContent;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.ui.JikeActivity;
import com.norteren.utils.Utils;

public class TodayContentActivity extends JikeActivity {
	
	/**
	 * Only the non-favorite path in onResume checks this flag, so that path fetches once per
	 * instance while the favorite path runs again on each resume.
	 */
	private boolean reload = true;
	private String docId;
	/**
	 * Stays null until onResume builds or loads content; onClick ignores the favorite button while
	 * it is null.
	 */
	private TodayContent tc;
	private TextView titleView;
	private TextView textView;
	/**
	 * Set when the screen is opened from a favorite; it sends onResume down the favorite branch,
	 * which also replaces docId with the favorite's id.
	 */
	private Favorite favorite = null;
	private boolean isFavorite = false;
	private Button scBtn;
	private LinearLayout fontLinearLayout;
	private LinearLayout bgLinearLayout;
	private RelativeLayout global;
	/**
	 * Parsed from the fontsizevalue array; index 0 belongs to the small button, 1 to normal and 2
	 * to big, and textSizeIndex holds the one in use.
	 */
	private int[] textSizes;
	private int textSizeIndex = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.today_content);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        docId = bundle.getString("docId");
        favorite = bundle.getParcelable("favorite");
        
        global = (RelativeLayout)findViewById(R.id.content_global);
        fontLinearLayout = (LinearLayout)this.findViewById(R.id.reader_font_toolbar);
        bgLinearLayout = (LinearLayout)this.findViewById(R.id.reader_bg_toolbar);
        
        // 读取收藏
        Jike.readFavorites(this);
        scBtn = (Button)findViewById(R.id.content_toolbar_sc);
        titleView = (TextView)findViewById(R.id.content_title);
        textView = (TextView)findViewById(R.id.content_text);
        
        // 读取配置
        String[] fontSizeValues = getResources().getStringArray(R.array.fontsizevalue);
        textSizes = new int[fontSizeValues.length];
        for(int i = 0; i < fontSizeValues.length; i++) {
        	textSizes[i] = Integer.parseInt(fontSizeValues[i]);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fontSize = prefs.getString("font_size", "");
        String readerBg = prefs.getString("reader_bg", "2");
        
        // 设置背景
        if("1".equals(readerBg)) {
            titleView.setTextColor(0xffa9a9a9);
            textView.setTextColor(0xffa9a9a9);
            global.setBackgroundColor(0xff000000);
        }
        else if("2".equals(readerBg)) {
            titleView.setTextColor(0xff000000);
            textView.setTextColor(0xff000000);
        	global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg));
        }
        else {
            titleView.setTextColor(0xff000000);
            textView.setTextColor(0xff000000);
        	global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg1));
        }
        
        // 设置字体默认大小
        textSizeIndex = Utils.indexOf(fontSizeValues, fontSize);
        // Any index outside the array, including a negative one, falls back to 1, the normal size.
        if(textSizeIndex < 0 || textSizeIndex >= fontSizeValues.length) {
        	textSizeIndex = 1;
        }
        textView.setTextSize(textSizes[textSizeIndex]);
        
        // Highlights the button for the chosen size with the same three drawables onClick uses; an
        // index above 2 leaves the buttons unchanged.
        switch(textSizeIndex) {
            case 0:
            	findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big);
            	findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal);
            	findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small_selected);
                break;
                
            case 1:
            	findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big);
            	findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal_selected);
            	findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small);
                break;
                
            case 2:
            	findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big_selected);
            	findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal);
            	findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small);
                break;
        }
        
        // 处理scrollview事件
        ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
        // Any touch on the text hides whichever panel is open; returning false leaves the event
        // unconsumed, so the ScrollView still scrolls.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				// 如果菜单显示，则隐藏
				if(bgLinearLayout.getVisibility() == View.VISIBLE) {
					startViewAnimation(bgLinearLayout, View.INVISIBLE, true);
				}
				if(fontLinearLayout.getVisibility() == View.VISIBLE) {
					startViewAnimation(fontLinearLayout, View.INVISIBLE, true);
				}
				return false;
			}
        });
    }

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Because docId is overwritten here, the favorite check at the end of onResume uses the
	    // favorite's own id.
	    if(favorite != null) {
	    	tc = new TodayContent();
	    	docId = favorite.docId;
	    	tc.docId = docId;
	    	// needNet == 1 means the favorite already holds the title, text and score, so no
	    	// request is made; any other value fetches the item by docId.
	    	if(favorite.needNet == 1) {
	    		// 直接从收藏中读取正文内容
	    		tc.title = favorite.title;
	    		tc.content = favorite.content;
	    		tc.score = favorite.score;
	    		titleView.setText(tc.title);
	    		textView.setText(tc.content);
	    	}
	    	else {
	    		// 访问网络
		    	TodayContentAsyncTast task = new TodayContentAsyncTast(this, docId, true) {

					@Override
					protected void onPostExec(ApiResult<TodayContent> result) {
						// On failure only a toast is shown, and the text views keep what they had.
						if(result != null && result.isSuccess()) {
							tc = result.getResult();
							titleView.setText(tc.title);
							textView.setText(tc.content);
						}
						else {
						    Toast toast = Toast.makeText(TodayContentActivity.this, "请检查网络连接", Toast.LENGTH_SHORT);
						    toast.show();
						}
					}
		    	};
		    	task.execute();
	    	}
	    }
	    else if(reload) {
	    	// Unlike the favorite branch, this failure path shows no toast; reload is cleared as
	    	// soon as the task starts, not when it finishes, so a failed load is not retried on
	    	// the next resume.
	    	TodayContentAsyncTast task = new TodayContentAsyncTast(this, docId, true) {

				@Override
				protected void onPostExec(ApiResult<TodayContent> result) {
					if(result != null && result.isSuccess()) {
						tc = result.getResult();
						titleView.setText(tc.title);
						textView.setText(tc.content);
					}
				}
	    	};
	    	task.execute();
	    	reload = false;
	    }
	    
	    // The assignment inside the condition resyncs isFavorite with Jike.favorites on every
	    // resume, and onClick relies on it to choose between removing and adding.
	    if(isFavorite = Jike.favorites.containsKey(docId)) {
	    	scBtn.setBackgroundResource(R.drawable.content_sc_1_selector);
	    }
	    else {
	    	scBtn.setBackgroundResource(R.drawable.content_sc_2_selector);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
	
	/**
	 * Dispatches on the clicked view: the favorite button is matched by reference, every other
	 * button by id.
	 */
	public void onClick(View v) {
		if(R.id.content_return_btn == v.getId()) {
			this.finish();
		}
		else if(scBtn == v) {
			// Toggling needs content; while tc is null the click does nothing.
			if(tc != null) {
				if(isFavorite) {
					// The map is written back right after the removal so the stored favorites
					// match the map in memory.
					Jike.favorites.remove(docId);
				    Jike.writeFavorites(this);
					isFavorite = false;
			    	scBtn.setBackgroundResource(R.drawable.content_sc_2_selector);
					Toast toast = Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT);
				    toast.show();
				}
				else {
					// Adding is refused unless external storage is mounted; removal has no such
					// check.
					if(!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// SD卡不存在
						Toast toast = Toast.makeText(
								this,
								"收藏失败，请确认是否装有SD卡",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					else {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(this);
						// This local shadows the favorite field, which keeps its value.
						Favorite favorite = new Favorite(docId);
						// The fav preference, default "1", decides needNet; title, text and score
						// are stored either way, and onResume uses them only when needNet is 1.
						if (sp.getString("fav", "1").equals("1")) {
							favorite.needNet = 1;
						} else {
							favorite.needNet = 0;
						}

						favorite.channelId = 0;
						favorite.type = Favorite.TYPE_TODAY;
						favorite.title = tc.title;
						favorite.content = tc.content;
						favorite.score = tc.score;
						Jike.favorites.put(docId, favorite);
						Jike.writeFavorites(this);
						isFavorite = true;
						scBtn.setBackgroundResource(R.drawable.content_sc_1_selector);
						Toast toast = Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT);
						toast.show();
					}
			    }
			}
		}
		else if(R.id.content_toolbar_font_big == v.getId()) {
        	// Big maps to textSizes[2], normal to 1 and small to 0, the same indices that the
        	// switch in onCreate highlights.
        	findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big_selected);
        	findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal);
        	findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small);
        	
			textView.setTextSize(textSizes[2]);
			
			// 保存
			saveFontSize(2);
		}
		else if(R.id.content_toolbar_font_normal == v.getId()) {
        	findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big);
        	findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal_selected);
        	findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small);
        	
			textView.setTextSize(textSizes[1]);
			
			// 保存
			saveFontSize(1);
		}
		else if(R.id.content_toolbar_font_small == v.getId()) {
        	findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big);
        	findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal);
        	findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small_selected);
        	
			textView.setTextSize(textSizes[0]);
			
			// 保存
			saveFontSize(0);
		}
		else if(R.id.content_toolbar_font == v.getId()) {
			// Toggles the font panel and forces the background panel shut, so these two buttons
			// never leave both panels open.
			startViewAnimation(fontLinearLayout);
			if(bgLinearLayout.getVisibility() == View.VISIBLE) {
				startViewAnimation(bgLinearLayout, View.INVISIBLE, true);
			}
		}
		else if(R.id.content_toolbar_bg == v.getId()) {
			startViewAnimation(bgLinearLayout);
			if(fontLinearLayout.getVisibility() == View.VISIBLE) {
				startViewAnimation(fontLinearLayout, View.INVISIBLE, true);
			}
		}
		else if(R.id.content_toolbar_bg1 == v.getId()) {
			// bg1, bg2 and bg3 save 1, 2 and 3, which onCreate maps back to these same colors and
			// drawables.
			global.setBackgroundColor(0xff000000);
			textView.setTextColor(0xffa9a9a9);
			titleView.setTextColor(0xffa9a9a9);
			
			// 保存
			saveReaderBg(1);
		}
		else if(R.id.content_toolbar_bg2 == v.getId()) {
			textView.setTextColor(0xff000000);
			titleView.setTextColor(0xff000000);
			global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg));
			
			// 保存
			saveReaderBg(2);
		}
		else if(R.id.content_toolbar_bg3 == v.getId()) {
			textView.setTextColor(0xff000000);
			titleView.setTextColor(0xff000000);
			global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg1));
			
			// 保存
			saveReaderBg(3);
		}
	}
	
	/**
	 * 保存Font Size设置
	 * @param index
	 */
	private void saveFontSize(int index) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// Stores the size value as text, not the index; onCreate finds it again by looking the
		// string up in fontsizevalue. For index 2 it writes String.valueOf(textSizes[2]).
		editor.putString("font_size", String.valueOf(textSizes[index]));
		editor.commit();
	}
	
	/**
	 * 保存Reader Background设置
	 * @param index
	 */
	private void saveReaderBg(int index) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// The index itself is saved, matching the "1" and "2" checks in onCreate.
		editor.putString("reader_bg", String.valueOf(index));
		editor.commit();
	}
	
	/**
	 * 切换view动画
	 * @param view
	 */
	private void startViewAnimation(View view) {
		// With isForce false the -1 is never read; the view's current visibility decides the
		// direction.
		startViewAnimation(view, -1, false);
	}
	
	/**
	 * 切换view动画
	 * @param view 要处理的View
	 * @param visibility 如果强制显示View，visibility标志View的状态
	 * @param isForce 是否强制
	 */
	private void startViewAnimation(View view, int visibility, boolean isForce) {	
		// Forced mode: INVISIBLE hides the view with foot_out_anim, and any other value shows it
		// with foot_in_anim.
		if(isForce) {
		    if(visibility == View.INVISIBLE) {
			    Animation footOutAnim = AnimationUtils.loadAnimation(this, R.anim.foot_out_anim);
				// Visibility is set before the animation starts, so the view's state is final at
				// once and the animation only plays the slide.
				view.setVisibility(View.INVISIBLE);
			    view.startAnimation(footOutAnim);
		    }
		    else {
		    	Animation footInAnim = AnimationUtils.loadAnimation(this, R.anim.foot_in_anim);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(footInAnim);
		    }
		}
		else {
		    // Toggle mode: only INVISIBLE counts as hidden, so a VISIBLE or GONE view is hidden.
		    if(view.getVisibility() == View.INVISIBLE) {
		    	Animation footInAnim = AnimationUtils.loadAnimation(this, R.anim.foot_in_anim);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(footInAnim);
		    }
		    else {
		    	Animation footOutAnim = AnimationUtils.loadAnimation(this, R.anim.foot_out_anim);
				view.setVisibility(View.INVISIBLE);
			    view.startAnimation(footOutAnim);
		    }
		}
	}
}
