package com.norteren.jikenews.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Favorite;
import com.norteren.ui.JikeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏列表: the favorites in Jike.favorites, newest first. A row opens the saved item and its
 * delete button removes it.
 */
public class FavoritesActivity extends JikeActivity {

	private ListView listView;
	/**
	 * The favorites in the order the rows show them; a row's position indexes this list.
	 */
	private List<Favorite> favorites;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// favorites is rebuilt together with each adapter, so a row position always matches
			// the shown order.
			Favorite favorite = favorites.get(position);
			Intent intent;
			if (favorite.type == Favorite.TYPE_TODAY) {
				intent = new Intent(FavoritesActivity.this, TodayContentActivity.class);
			} else {
				intent = new Intent(FavoritesActivity.this, ContentActivity.class);
			}
			// Favorite is also Serializable; the readers take it with getParcelable.
			intent.putExtra("favorite", (Parcelable) favorite);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);
		listView = (ListView) findViewById(R.id.favorite_listview);
		listView.setOnItemClickListener(onItemClickListener);
		// Fills Jike.favorites before onResume first builds the rows.
		Jike.readFavorites(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so an item un-favorited in an article is gone on return.
		showFavorites();
	}

	public void onClick(View v) {
		int id = v.getId();
		if (R.id.favorite_title_return_btn == id) {
			finish();
		} else if (R.id.favorite_list_del_btn == id) {
			// The delete button sits inside a row, so the row's position finds the favorite.
			// INVALID_POSITION means the view is no longer in the list.
			int position = listView.getPositionForView(v);
			if (position != AdapterView.INVALID_POSITION) {
				// Jike.favorites is keyed by docId. The change is written out, then the rows are
				// rebuilt so positions match again.
				Jike.favorites.remove(favorites.get(position).docId);
				Jike.writeFavorites(this);
				showFavorites();
			}
		}
	}

	private void showFavorites() {
		favorites = new ArrayList<Favorite>(Jike.favorites.values());
		// time is "yyyy-MM-dd HH:mm:ss", so comparing the strings orders by date.
		Collections.sort(favorites, new Comparator<Favorite>() {
			public int compare(Favorite f1, Favorite f2) {
				return f2.time.compareTo(f1.time);
			}
		});
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Favorite favorite : favorites) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", favorite.title);
			map.put("time", favorite.time);
			list.add(map);
		}
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.favorite_list, new String[] {
				"title", "time" }, new int[] { R.id.favorite_list_title, R.id.favorite_list_time }));
	}
}
