/*
 * Shows news lists by channel, with a tab strip whose tabs are listed in ids and whose index 0 is
 * the featured channel. Index 0 uses a list with a picture pager header, and every other index
 * uses a second list. onResume, tab clicks, refresh and the footer button all call show, which
 * starts a FocusAsyncTast for the current index and page. Its result drops stale answers, skips
 * rows already among the last twenty, appends to the shared row list, and either builds a new
 * FocusAdapter on page 1 or notifies the existing one. FocusAdapter binds each row map to the
 * row's views and keeps a per-adapter memory cache of downloaded thumbnails.
 */
package com.norteren.jikenews.ui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.adapter.AdapterViewPagerFocus;
import com.norteren.jikenews.asynctask.impl.BigPicAsyncTast;
import com.norteren.jikenews.asynctask.impl.FocusAsyncTast;
import com.norteren.jikenews.asynctask.impl.ImageAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.jikenews.ui.view.CustomViewPager;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.ui.JikeActivity;
import com.norteren.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FocusActivity extends JikeActivity {
    /**
     * Shared by both lists and both adapters, which keep a reference to this same object. Every
     * change is therefore a clear or addAll followed by notifyDataSetChanged. Row keys are docId,
     * images, isRead, title, time, site and image.
     */
    private LinkedList<Map<String, Object>> list; // 文章列表
    /**
     * Used only while currentIndex is 0 and carries the pager header; pullListView serves every
     * other channel.
     */
    private ListView mListView; // 精选
    private ListView pullListView;
    /**
     * Bound to pullListView, while mAdapterFocus is bound to mListView; each is replaced by a new
     * instance whenever page 1 of its channel returns rows.
     */
    private FocusAdapter mAdapterOther;
    private FocusAdapter mAdapterFocus;
    private CustomViewPager mViewPager;
    private LinearLayout pointContainer;
    private View headerView;
    /**
     * One dot per pager item, rebuilt by refreshBigPic; onPageSelected recolors them.
     */
    private ImageView[] mPoints;
    /**
     * A single button instance, added as footer to whichever list receives a non-empty page 1 and
     * detached again by removeFooterView.
     */
    private Button button;
    /**
     * A tab's position in this array is the channel index passed to show and stored in
     * currentIndex.
     */
    private int[] ids = {R.id.tv_jingxuan, R.id.tv_guonei, R.id.tv_guoji, R.id.tv_yule,
            R.id.tv_caijing, R.id.tv_hulianwang, R.id.tv_fangchan, R.id.tv_qiche,
            R.id.tv_keji, R.id.tv_jiaoyu, R.id.tv_junshi, R.id.tv_tiyu, R.id.tv_shehui};
    private int currentIndex = 0;// 当前选中的title位置
    /**
     * One-based page number; a channel change and refresh reset it to 1, and the footer button
     * increments it before loading.
     */
    private int page = 1;// 当前页数
    /**
     * Lets onResume start the first load only once, not on every return to this activity.
     */
    private boolean reload = true;
    private String listRefreshTimeKey = "focus_refresh_time";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_focus);
        pullListView = (ListView) findViewById(R.id.index_gr_list);
        mListView = (ListView) findViewById(R.id.focus_listview_jingxuan);
        headerView = View.inflate(FocusActivity.this, R.layout.viewpager, null);
        mViewPager = (CustomViewPager) headerView.findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        pointContainer = (LinearLayout) headerView.findViewById(R.id.pic_point);
        DisplayMetrics dm = (DisplayMetrics) MemCacheMgr.getInstance().getAttribute(
                "displayMetrics");
        // When the cached metrics are present, the pager gets full screen width and half that
        // height, e.g. 720 px wide gives 360 px tall. Otherwise the layout's own size stays.
        if (dm != null) {
            ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
            lp.width = dm.widthPixels;
            lp.height = dm.widthPixels / 2;
            mViewPager.setLayoutParams(lp);
        }
        // The header is added here, before show ever calls setAdapter, which older ListView
        // versions require.
        mListView.addHeaderView(headerView);
        // 按钮
        button = new Button(this);
        button.setText("加载下20条");
        button.setBackgroundResource(R.drawable.next20_selector);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Advances to the next page and calls show with clear false, so the new rows are
                // appended to the current ones.
                page++;
                show(currentIndex, false, true);
            }
        });
        mListView.setOnItemClickListener(onItemClickListener);
        pullListView.setOnItemClickListener(onItemClickListener);
        // Both lists stay hidden until a result with rows arrives and showListView reveals the
        // current one.
        hideListView();
        list = new LinkedList<Map<String, Object>>();

        // The pager is loaded once here; refresh loads it again only while the featured channel is
        // shown.
        refreshBigPic();
        findViewById(R.id.gr_horizontalScrollView).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Updates the arrows on each touch. Returning false leaves the touch to the scroll
                // view, so scrolling still works.
                recomputeHSV();
                return false;
            }
        });
        // Before the first layout all widths are 0, so the else branch hides both arrows.
        // runOnUiThread runs at once on the UI thread, and the block below then overrides that
        // result.
        recomputeHSV();
        // Starts with the left arrow hidden and the right one shown, the state for an unscrolled
        // tab strip.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.left).setVisibility(View.INVISIBLE);
                findViewById(R.id.right).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume selects the current tab and loads page 1 with clear set.
        if (reload) {
            findViewById(ids[currentIndex]).setSelected(true);
            show(currentIndex, true, true);
            reload = false;
        }
    }

    private boolean isRefreshing;

    public void refresh() {
        // isRefreshing blocks overlapping refreshes. show's result handler and onClick clear it.
        if (isRefreshing == false) {
            isRefreshing = true;
            page = 1;
            show(currentIndex, true, true);
            if (currentIndex == 0) {
                refreshBigPic();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When this activity is embedded in a parent activity, key handling goes to the parent.
        Activity activity = this.getParent();
        if (activity != null) {
            return activity.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void refreshBigPic() {
        new BigPicAsyncTast(this) {

            @Override
            protected void onPostExec(ApiResult<NewsPageResult> result) {
                // The dots are removed before checking the result, so a failed or empty answer
                // leaves no dots while the old pager adapter stays.
                pointContainer.removeAllViews();
                if (result != null && result.isSuccess()) {
                    NewsPageResult r = result.getResult();
                    News[] news = r.result;
                    if (news != null && news.length > 0) {
                        mViewPager.setAdapter(new AdapterViewPagerFocus(FocusActivity.this, news));
                        mViewPager.onStart();
                        // With a single item there is nothing to page through, so the dot row is
                        // hidden but still built.
                        if (news.length == 1) {
                            pointContainer.setVisibility(View.INVISIBLE);
                        } else {
                            pointContainer.setVisibility(View.VISIBLE);
                        }
                        pointContainer.removeAllViews();
                        mPoints = new ImageView[news.length];
                        for (int i = 0; i < mPoints.length; i++) {
                            mPoints[i] = new ImageView(FocusActivity.this);
                            mPoints[i].setBackgroundResource(R.drawable.point_ye);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Plain pixel margins, since LinearLayout.LayoutParams takes pixels.
                            lp.leftMargin = 4;
                            lp.rightMargin = 4;
                            pointContainer.addView(mPoints[i], lp);
                        }
                        // The first dot starts red, matching position 0 and the initial
                        // lastPagerPosition.
                        mPoints[0].setBackgroundResource(R.drawable.point_red);
                    }
                }
            }
        }.execute();
    }

    private void recomputeHSV() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.gr_horizontalScrollView);
                // Example with width 480 and child 900: offset 0 shows only the right arrow;
                // offset 420 gives 480+420=900, so only the left arrow shows; offset 200 shows
                // both. Content no wider than the view falls to the else branch and hides both.
                int width = hsv.getWidth();
                int off = hsv.getScrollX();
                int childWidth = hsv.getChildAt(0).getWidth();
                if (off == 0 && width + off < childWidth) {
                    findViewById(R.id.left).setVisibility(View.INVISIBLE);
                    findViewById(R.id.right).setVisibility(View.VISIBLE);
                } else if (off > 0 && width + off == childWidth) {
                    findViewById(R.id.left).setVisibility(View.VISIBLE);
                    findViewById(R.id.right).setVisibility(View.INVISIBLE);
                } else if (off > 0 && width + off < childWidth) {
                    findViewById(R.id.left).setVisibility(View.VISIBLE);
                    findViewById(R.id.right).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.left).setVisibility(View.INVISIBLE);
                    findViewById(R.id.right).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void onClick(View view) {
        // A tab click ends any pending refresh state so that a later refresh can run.
        isRefreshing = false;
        hideListView();
        int id = view.getId();
        // The clicked view's position in ids becomes the new channel index.
        int index = Utils.indexOf(ids, id);
        int lastIndex = currentIndex;
        currentIndex = index;
        // A different tab deselects the old one, resets paging and empties the shared list before
        // loading. Clicking the same tab only shows its list again without reloading.
        if (index != lastIndex) {
            findViewById(ids[lastIndex]).setSelected(false);
            findViewById(ids[index]).setSelected(true);
            page = 1;
            list.clear();
            if (currentIndex == 0 && mAdapterFocus != null) {
                // The notify keeps the adapter's count in step with the emptied list.
                mAdapterFocus.notifyDataSetChanged();
            } else {
                if (mAdapterOther != null) {
                    mAdapterOther.notifyDataSetChanged();
                }
            }
            show(index, true, true);
        } else {
            showListView();
        }
    }

    /* 请求数据 */
    private void show(int index, boolean clear, boolean show) {
        // The target list is made visible before the request, with GONE on the other. Clear
        // removes the footer so that a page-1 result adds it again only when rows arrive.
        if (index == 0) {
            pullListView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            pullListView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        if (clear) {
            removeFooterView(index);
        }
        new FocusAsyncTast(this, index, page, show) {

            protected void onPostExec(ApiResult<NewsPageResult> result) {
                // A late answer for a channel that is no longer shown is dropped.
                if (index != currentIndex) {
                    return;
                }
                // Cleared only once a result for the shown channel arrives, so refresh can run
                // again.
                isRefreshing = false;
                if (result != null && result.isSuccess()) {
                    // Rows are emptied only on a successful answer, so a failed refresh keeps the
                    // old rows.
                    if (clear) {
                        list.clear();
                        if (currentIndex == 0 && mAdapterFocus != null) {
                            mAdapterFocus.notifyDataSetChanged();
                        } else {
                            if (mAdapterOther != null) {
                                mAdapterOther.notifyDataSetChanged();
                            }
                        }
                    }
                    NewsPageResult focusList = result.getResult();
                    LinkedList<Map<String, Object>> _list = new LinkedList<Map<String, Object>>();
                    com.norteren.mobile.common.news.News[] res = focusList.result;
                    // The size is taken before appending, so the duplicate scan covers only rows
                    // present before this response.
                    int size = list.size();
                    for (com.norteren.mobile.common.news.News r : res) {
                        if (r != null) {
                            // Each non-null item is checked against at most the last twenty
                            // existing rows. With size 45, i runs from 44 down to 25; with size 0
                            // the loop does nothing. Null items are skipped.
                            boolean hasSameData = false;
                            /*
                             * 看看最后20条是否有相同的
                             */
                            for (int i = size - 1; i >= 0 && i >= size - 20; i--) {
                                if (r.docId.equals(list.get(i).get("docId"))) {
                                    hasSameData = true;
                                    break;
                                }
                            }
                            if (hasSameData) {
                                continue;// 不显示
                            }
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("docId", r.docId);
                            map.put("images", r.images);
                            // The key is set only for read documents; bindView treats a missing
                            // key as unread.
                            if (Jike.isReadDoc(r.docId)) {
                                map.put("isRead", true);
                            }
                            map.put("title", r.title);
                            map.put("time", r.publishTime);
                            map.put("site", "来源:" + r.site);
                            // The image value is either a thumbnail address string or a drawable
                            // id Integer, and bindView picks the setViewImage overload by that
                            // type.
                            if (r.images != null && r.images.length > 0) {
                                map.put("image", r.images[0].mini);
                            } else {
                                map.put("image", R.drawable.default_list_item_image);
                            }
                            _list.add(map);
                        }
                    }
                    list.addAll(_list);
                    // On page 1 a new adapter is built over the same list. An empty page 1 creates
                    // no adapter and adds no footer.
                    if (page == 1) {
                        if (res.length > 0) {
                            if (index == 0) {
                                mAdapterFocus = new FocusAdapter(FocusActivity.this, list,
                                        R.layout.focus_list_item, new String[]{
                                        "image", "title", "time", "site"}, new int[]{
                                        R.id.image, R.id.title, R.id.time, R.id.site});
                                // The footer is added before setAdapter, as with the header, and
                                // only once per list.
                                if (mListView.getFooterViewsCount() == 0) {
                                    mListView.addFooterView(button);
                                }
                                mListView.setAdapter(mAdapterFocus);
                            } else {
                                mAdapterOther = new FocusAdapter(FocusActivity.this, list,
                                        R.layout.focus_list_item, new String[]{
                                        "image", "title", "time", "site"}, new int[]{
                                        R.id.image, R.id.title, R.id.time, R.id.site});
                                if (pullListView.getFooterViewsCount() == 0) {
                                    pullListView.addFooterView(button);
                                }
                                pullListView.setAdapter(mAdapterOther);
                            }
                        }
                    } else {
                        // An empty later page removes the footer, which ends paging. A page whose
                        // rows were all duplicates keeps it.
                        if (res.length == 0) {
                            removeFooterView(index);
                        }
                        if (currentIndex == 0 && mAdapterFocus != null) {
                            mAdapterFocus.notifyDataSetChanged();
                        } else {
                            if (mAdapterOther != null) {
                                mAdapterOther.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // A failed or null result also removes the footer, whatever the page.
                    removeFooterView(index);
                }
                if (clear) {
                }
                // An empty row list after handling sends this broadcast instead of revealing a
                // list. This includes an empty page 1 and a failed first load.
                if (list.size() <= 0) {
                    Intent intent = new Intent("ACTION_NET_UNGELIVABLE");
                    sendBroadcast(intent);
                } else {
                    showListView();
                }
            }

        }.execute();
    }

    /* 移除button */
    private void removeFooterView(int index) {
        // The footer is removed only when the list has footers and its adapter is the
        // HeaderViewListAdapter wrapper ListView uses with headers or footers. Any exception is
        // printed and ignored.
        try {
            if (index == 0) {
                if (mListView.getFooterViewsCount() > 0 && mListView.getAdapter() != null) {
                    if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
                        mListView.removeFooterView(button);
                    }
                }
            } else {
                if (pullListView.getFooterViewsCount() > 0 && pullListView.getAdapter() != null) {
                    if (pullListView.getAdapter() instanceof HeaderViewListAdapter) {
                        pullListView.removeFooterView(button);
                    }
                }
            }
            // The adapter of the current channel is notified so the list redraws without the
            // footer.
            if (currentIndex == 0 && mAdapterFocus != null) {
                mAdapterFocus.notifyDataSetChanged();
            } else {
                if (mAdapterOther != null) {
                    mAdapterOther.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count header views, so they are subtracted. In mListView the pager header
            // makes position 1 map to row 0; the header itself gives -1 and is ignored.
            int index=currentIndex==0?position - mListView.getHeaderViewsCount():position - pullListView.getHeaderViewsCount();
            if (index >= 0) {
                Map<String, Object> map = list.get(index);
                String docId = (String) map.get("docId");
                String site = (String) map.get("site");
                Image[] images = (Image[]) map.get("images");
                // The document is marked read both in Jike and in the row map, and the notify
                // redraws the title in the read color.
                Jike.addDocId(docId);
                map.put("isRead", true);// 设置为阅读状态
                if (currentIndex == 0 && mAdapterFocus != null) {
                    mAdapterFocus.notifyDataSetChanged();
                } else {
                    if (mAdapterOther != null) {
                        mAdapterOther.notifyDataSetChanged();
                    }
                }
                // The site extra is the stored display text, including its label prefix; channelId
                // is always 0.
                Intent intent = new Intent(FocusActivity.this, ContentActivity.class);
                intent.putExtra("docId", docId);
                intent.putExtra("images", images);
                intent.putExtra("site", site);
                intent.putExtra("channelId", 0);
                startActivity(intent);
            }
        }
    };

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // No dots means no pager data yet, but the position is still recorded.
            if (pointContainer != null && pointContainer.getChildCount() > 0) {
                // Page positions can exceed the number of dots, so they wrap with a modulo.
                // Example: 5 dots, position 7, lights dot 2. lastPagerPosition holds the previous position. It
                // starts at 0, matching the dot that refreshBigPic highlights first.
                if (lastPagerPosition != position) {
                    int size = pointContainer.getChildCount();
                    mPoints[lastPagerPosition % size].setBackgroundResource(R.drawable.point_ye);
                    mPoints[position % size].setBackgroundResource(R.drawable.point_red);
                }
            }
            lastPagerPosition = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // While a page scrolls, parent views such as the list are asked not to intercept
            // touches, so a horizontal swipe stays with the pager.
            mViewPager.requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Any change of scroll state lets parents intercept touches again.
            mViewPager.requestDisallowInterceptTouchEvent(false);
        }
    };
    private int lastPagerPosition;

    /**
     * Binds each row map to row views by pairing mFrom keys with mTo view ids. Holders are kept
     * per inflated row so that lookups happen once.
     */
    class FocusAdapter extends BaseAdapter {
        /**
         * The rows to display, one map of values per row.
         */
        private List<? extends Map<String, ?>> mData;

        /**
         * The layout inflated for drop-down views.
         */
        private int mDropDownResource;

        /**
         * The layout inflated for each row.
         */
        private int mResource;

        /**
         * from[i] is bound to the view with id to[i]; bindView loops over to.length, so from must
         * be at least that long.
         */
        private String[] mFrom;
        private int[] mTo;

        private LayoutInflater mInflater;

        /**
         * Maps each inflated row view to its looked-up child views. Weak keys let entries vanish
         * once a row view is collected.
         */
        private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();

        public FocusAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                            String[] from, int[] to) {
            mData = data;
            mDropDownResource = resource;
            mResource = resource;
            mFrom = from;
            mTo = to;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads the live size of the shared list, so a notify is enough after any change to it.
         */
        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, mResource);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, mDropDownResource);
        }

        /**
         * New rows are inflated without attaching, and their child views are looked up once into
         * mHolders. Recycled views already have their entry and are bound again.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                            int resource) {
            View v;
            if (convertView == null) {
                v = mInflater.inflate(resource, parent, false);
                int[] to = mTo;
                int count = to.length;
                View[] holder = new View[count];
                for (int i = 0; i < count; i++) {
                    holder[i] = v.findViewById(to[i]);
                }
                mHolders.put(v, holder);
            } else {
                v = convertView;
            }
            bindView(position, v);
            return v;
        }

        private void bindView(int position, View view) {
            // A null row map leaves the view showing whatever it was bound to before.
            final Map<?, ?> dataSet = mData.get(position);
            if (dataSet == null) {
                return;
            }
            final View[] holder = mHolders.get(view);
            final String[] from = mFrom;
            final int[] to = mTo;
            final int count = to.length;
            for (int i = 0; i < count; i++) {
                final View v = holder[i];
                if (v != null) {
                    final Object data = dataSet.get(from[i]);
                    // A missing isRead key counts as unread.
                    boolean isRead = false;
                    Object o = dataSet.get("isRead");
                    if (o != null) {
                        isRead = (Boolean) o;
                    }
                    String text = data == null ? "" : data.toString();
                    if (text == null) {
                        text = "";
                    }
                    // Type checks run in this order: Checkable, TextView, then ImageView. Any
                    // other view type throws.
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else {
                            throw new IllegalStateException(v.getClass().getName()
                                    + " should be bound to a Boolean, not a "
                                    + String.valueOf(data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        // the read state decides the title color in setViewText
                        v.setTag(isRead);
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        // An Integer is treated as a drawable id; anything else as an address
                        // string.
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else {
                            setViewImage((ImageView) v, text);
                        }
                    } else {
                        throw new IllegalStateException(
                                v.getClass().getName()
                                        + " is not a "
                                        + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }

        /**
         * Sets the image of an ImageView from a drawable resource id.
         *
         * @param v     ImageView to receive an image
         * @param value the drawable resource id
         */
        public void setViewImage(ImageView v, int value) {
            // Clearing the tag stops a pending download for an earlier address from replacing this
            // image, because the callback compares the tag.
            v.setTag(null);
            v.setImageResource(value);
        }

        /**
         * Keyed by image address and owned by one adapter instance, so each new page-1 adapter
         * starts with an empty cache. Nothing in this class removes entries.
         */
        private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

        /**
         * Sets the image of an ImageView from an image address. A cached bitmap
         * is shown at once; otherwise a placeholder is shown while the image is
         * loaded, and the result is cached.
         *
         * @param v     ImageView to receive an image
         * @param value the image address
         * @see #setViewImage(ImageView, int)
         */
        public void setViewImage(final ImageView v, final String value) {
            // An empty or null address leaves the view unchanged.
            if (!TextUtils.isEmpty(value)) {
                final Bitmap b = bitmaps.get(value);
                // A recycled bitmap is treated like a missing one and loaded again.
                if (b != null && !b.isRecycled()) {
                    v.setTag(value);
                    v.setImageBitmap(b);
                } else {
                    // The tag records the address this row now wants. The callback draws only
                    // while the tag still matches, so a recycled row now showing another address
                    // is not overwritten.
                    v.setTag(value);
                    v.setImageResource(R.drawable.default_list_item_image_load);
                    // Each uncached bind starts its own task, so rebinding before a download
                    // finishes can start more than one task for the same address.
                    new ImageAsyncTast(FocusActivity.this, value) {

                        protected void onPostExec(ApiResult<byte[]> result) {
                            if (result != null && result.isSuccess()) {
                                byte[] bs = result.getResult();
                                if (bs != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                                    bitmaps.put(value, bitmap);
                                    if (value.equals(v.getTag())) {
                                        v.setImageBitmap(bitmap);
                                    }
                                } else {
                                    // Null bytes show the default image only if the row still
                                    // wants this address; an unsuccessful result leaves the
                                    // loading placeholder.
                                    if (value.equals(v.getTag())) {
                                        v.setImageResource(R.drawable.default_list_item_image);
                                    }
                                }
                            }
                        }
                    }.execute();
                }
            }
        }

        /**
         * Sets the text of a TextView and its color, chosen by the view id and
         * the read state stored in its tag.
         *
         * @param v    TextView to receive text
         * @param text the text to be set for the TextView
         */
        public void setViewText(TextView v, String text) {
            int id = v.getId();
            // The title color depends on the Boolean tag set in bindView; equals compares values,
            // so any Boolean true matches.
            if (id == R.id.title) {
                if (new Boolean(true).equals(v.getTag())) {
                    ColorStateList csl = getResources().getColorStateList(R.drawable.listitem_title_read_color_selector);
                    v.setTextColor(csl);
                } else {
                    ColorStateList csl = getResources().getColorStateList(R.drawable.listitem_title_color_selector);
                    v.setTextColor(csl);
                }
            } else if (id == R.id.time || id == R.id.site) {
                ColorStateList csl = getResources().getColorStateList(R.drawable.listitem_time_site_color_selector);
                v.setTextColor(csl);
            }
            v.setText(text);
        }

    }

    /**
     * INVISIBLE keeps each list's layout space while a load is pending; show switches the lists
     * with GONE and VISIBLE.
     */
    private void hideListView() {
        if (pullListView != null) {
            pullListView.setVisibility(View.INVISIBLE);
        }
        if (mListView != null) {
            mListView.setVisibility(View.INVISIBLE);
        }
    }

    private void showListView() {
        // Reveals only the list matching the current channel.
        if (currentIndex == 0) {
            if (mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
        } else {
            if (pullListView != null) {
                pullListView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pager starts again when the activity becomes visible unless it already reports
        // playing; onStop stops it.
        if (mViewPager != null && !mViewPager.isPlaying()) {
            mViewPager.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mViewPager != null) {
            mViewPager.onStop();
        }
    }
}
