/*
 * Paints a heat map of HotGeoPoint values over a Mapbar MapView and opens the city news screen
 * when a point is tapped. Painting goes to an offscreen bitmap the size of the map. The first
 * draw() only allocates buffers and computes units per pixel, and the next one paints everything.
 * Later draws compare where a fixed geo point lands on screen with the last draw, shift the old
 * image and repaint only the uncovered strips. Every touch release calls resetDraw, so drawing
 * restarts from initialization with the current zoom.
 */
package com.norteren.jikenews.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;

import com.norteren.jikenews.R;
import com.norteren.jikenews.model.HotGeoPoint;
import com.norteren.jikenews.ui.manager.BitmapManager;
import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.Overlay;
import com.mapbar.android.maps.Projection;

public class HotOverlay extends Overlay {
	
	/**
	 * Fixed reference point; the change in its pixel position between draws gives the pan offset.
	 */
	public static final GeoPoint ORIGIN_GEOPOINT = new GeoPoint(0, 0);

	public static final int XY_OFF = 10; // 画图位置设偏移量补偿
	public static final int TOUCH_RANGE = 20; // 触摸响应范围
	public static final int MOVE_RANGE = 10; // 判断move范围
	/**
	 * Because MAX_HOT equals MAX_DIS, each distance unit lowers heat by exactly one.
	 */
	public static final int MAX_HOT = 100;
	public static final int MAX_DIS = 100;
	public static final int MIN_HOT = 0;
	private Context context = null;
	private Handler handler = null;
	/**
	 * Shared with onTap: each entry's point field holds its last projected pixel position and
	 * stays null until it is first painted.
	 */
	private HotGeoPoint[] hotGeoPoints = null;
	private boolean isInitDraw = false;
	private Bitmap locBitmap = null;
	private Bitmap bitmap = null;
	/**
	 * Second buffer of the same size; reDrawBitmap copies the shifted image into it, and then the
	 * two buffers swap roles.
	 */
	private Bitmap spareBitmap = null;
	/**
	 * Map units per pixel on each axis; initDraw sets them and innerDraw uses them to turn pixel
	 * gaps into distances.
	 */
	private int scaleX;
	private int scaleY;
	private float zoomFactor = 1.0f;
	private Paint paint = new Paint();
	/**
	 * Pixel position of ORIGIN_GEOPOINT at the last draw; null forces a full repaint.
	 */
	private Point point = null;
	/**
	 * Pixel x and y of each hot point, in the same order as hotGeoPoints.
	 */
	private int [][] points = null;
	private boolean showHot = true;
	private boolean showName = true;

	private int down[] = new int[2];
	/**
	 * Drag distance accumulated across gestures, as handled in onTouchEvent.
	 */
	private int dis[] = { 0, 0 };

	/**
	 * Indexed directly by heat; the 101 entries cover every value innerDraw paints, from 1 to
	 * MAX_HOT.
	 */
	public static int[] hotColor = { 250, 16841458, 33618666,
			50395874, 67173082, 83950290,
			100727498, 117504706, 134281914,
			151059122, 167836330, 184613538,
			201390746, 218167954, 234945162,
			251722370, 268499578, 285276786,
			302053994, 318831202, 335608410,
			352385618, 369162826, 385940034,
			402717242, 419494450, 436271658,
			453048866, 469826074, 486603282,
			503380490, 520681984, 537983488,
			555284992, 572586496, 589888000,
			607189504, 624491008, 641792512,
			659094016, 676395520, 693697024,
			710998528, 728300032, 745601536,
			762903040, 780204544, 797506048,
			814807552, 832109056, 849410560,
			866712064, 884013568, 901315072,
			918616576, 935918080, 953219584,
			970521088, 987822592, 1005124096,
			1022425600, 1039857920, 1056633600,
			1073409280, 1090184960, 1106960640,
			1123736320, 1140512000, 1157287680,
			1174063360, 1190839040, 1207614720,
			1224390400, 1241166080, 1257941760,
			1274717440, 1291493120, 1308268800,
			1325044480, 1341820160, 1358595840,
			1375371520, 1392147200, 1408922880,
			1425698560, 1442474240, 1459249920,
			1476025600, 1492801280, 1509576960,
			1526352640, 1543128320, 1559904000,
			1576679680, 1593455360, 1610231040,
			1627006720, 1643782400, 1660558080,
			1677333760, 1694109440 };
	
	public HotOverlay(Context context, Handler handler,
			HotGeoPoint[] hotGeoPoints) {	
		super();
		this.context = context;
		this.handler = handler;
		this.hotGeoPoints = hotGeoPoints;
	}

	private void swapBitmap() {
		Bitmap b = bitmap;
		bitmap = spareBitmap;
		spareBitmap = b;
	}

	public boolean isShowHot() {
		return showHot;
	}

	public void setShowHot(boolean showHot) {
		this.showHot = showHot;
	}

	public boolean isShowName() {
		return showName;
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Initialization and painting happen on separate calls: this call paints nothing, and the
		// next one finds point null and does a full repaint. Shadow passes are ignored.
		if (!isInitDraw) {
			initDraw(mapView);
		} else {
			if (!shadow) {
				Projection projection = mapView.getProjection();
				Point p = projection.toPixels(ORIGIN_GEOPOINT, null);
				if (point != null) {
					int x_off = p.x - point.x;
					int y_off = p.y - point.y;
					// With no pan since the last draw, the existing bitmap is reused as it is.
					if (!(x_off == 0 && y_off == 0)) {			
						reDrawBitmap(canvas, mapView, x_off, y_off);
					}
				} else {
					drawBitmap(mapView);
				}
				point = p;
				if (bitmap != null && !bitmap.isRecycled()) {				
					canvas.drawBitmap(bitmap, 0, 0, null);
				}
				super.draw(canvas, mapView, shadow);
			}
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		// Marks every trackball event as handled.
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point point = projection.toPixels(p, null);
		// The first point in array order whose 40x40 pixel box contains the tap wins; the box
		// extends TOUCH_RANGE to each side and excludes its edges.
		for (int i = 0; i < hotGeoPoints.length; i++) {
			if (hotGeoPoints[i].point != null) {
				if ((point.x > hotGeoPoints[i].point.x - TOUCH_RANGE &&
					 point.x < hotGeoPoints[i].point.x + TOUCH_RANGE &&
					 point.y > hotGeoPoints[i].point.y - TOUCH_RANGE &&
					 point.y < hotGeoPoints[i].point.y + TOUCH_RANGE)) {
					showResult(hotGeoPoints[i]);
					return true;
				}
			}
		}		
		return super.onTap(p, mapView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			down[0] = x;
			down[1] = y;
		} else if(action == MotionEvent.ACTION_UP) {
			// Only moves of more than MOVE_RANGE pixels count as drags. Each drag is added to a
			// budget of MAX_DIS horizontally and twice that vertically; a drag that exceeds what
			// is left sends message 1 and clears the budget instead of being added. Example:
			// sideways drags of 60 then 50 px; 60 fits and leaves 40, while 50 does not, so the
			// message goes out and both totals return to 0.
			if (Math.abs(down[0] - x) > MOVE_RANGE
					|| Math.abs(down[1] - y) > MOVE_RANGE) {
				if ((Math.abs(down[0] - x) <= MAX_DIS - dis[0])
						&& (Math.abs(down[1] - y) <= MAX_DIS*2 - dis[1])) {
					dis[0] += Math.abs(down[0] - x);
					dis[1] += Math.abs(down[1] - y);
				} else {
					handler.sendEmptyMessage(1);
					dis = new int[] { 0, 0 };
				}
			}
			// Every release, whether a drag or a tap, discards the drawing state, so the next draw
			// initializes again.
			resetDraw();
		}	
		return super.onTouchEvent(event, mapView);
	}

	public void showResult(HotGeoPoint hotGeoPoint) {
		Intent intent = new Intent(context, HotCityNewsActivity.class);
		// These extras are read back in HotCityNewsActivity.onCreate.
		intent.putExtra("name", hotGeoPoint.alilas);
		intent.putExtra("hot", hotGeoPoint.hot);
		intent.putExtra("code", hotGeoPoint.code);
		context.startActivity(intent);
	}

	private void initDraw(MapView mapView) {
		point = null;
		int mapWidth = mapView.getWidth();
		int mapHeight = mapView.getHeight();
		Projection projection = mapView.getProjection();
		// A stroke width of 4 makes each of innerDraw's four points a small square, so together
		// they fill the 4-pixel grid cell.
		paint.setStrokeWidth(4);

		GeoPoint topLeft = projection.fromPixels(0, 0);
		GeoPoint bottomRight = projection.fromPixels(mapWidth, mapHeight);

		int zoom = mapView.getZoomLevel();
		// Expects a zoom level from 0 to 19, one per ZoomF constant; a smaller factor gives a
		// larger scale, so the heat covers fewer pixels.
		zoomFactor = ZoomF.values()[zoom].getF();
		// Map units per pixel, in E6 degrees, divided by the zoom factor. Example: 1,000,000
		// across 500 px with zoomFactor = 0.5 gives 4000.
		scaleX = (int) (Math.abs(topLeft.getLongitudeE6() - bottomRight.getLongitudeE6()) / (mapWidth * zoomFactor));
		scaleY = (int) (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / (mapHeight * zoomFactor));
		// If allocation fails, the error is caught and isInitDraw stays false, so the next draw
		// retries after the forced collection.
		try {
			locBitmap = BitmapManager.decodeResource(context.getResources(), R.drawable.loc);
			spareBitmap = BitmapManager.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
			bitmap = BitmapManager.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
			isInitDraw = true;
		} catch (Throwable e) {
			e.printStackTrace();
			System.runFinalization();
			System.gc();
			isInitDraw = false;

		}
	}

	private void drawBitmap(MapView mapView) {
		Projection projection = mapView.getProjection();
		int mapWidth = mapView.getWidth();
		int mapHeight = mapView.getHeight();
		Canvas canvas = new Canvas(bitmap);	
		// Rebuilt on every full repaint, because projected positions change with pan and zoom.
		points = new int[hotGeoPoints.length][2];	
		int i;
		for (i=0;i<hotGeoPoints.length;i++) {
			hotGeoPoints[i].point = projection.toPixels(hotGeoPoints[i], null);
			points[i][0] = hotGeoPoints[i].point.x;
			points[i][1] = hotGeoPoints[i].point.y;
		}
		int p_x,p_y;

		// Samples every 4th pixel in both directions, and innerDraw fills each sample's cell.
		if (showHot) {
			int n = 4;
			for (p_x = 0; p_x < mapWidth; p_x = p_x + n) {
				for (p_y = 0; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
		}

		if (showName) {
			drawText(canvas);
		}

		// Markers are drawn last so they sit above the heat and the labels; points with heat below
		// 10 also get a small translucent circle under the marker.
		for (i = 0; i < points.length; i++) {			
			if (showHot && hotGeoPoints[i].hot < 10) {
				int c = paint.getColor();
				paint.setColor(0x6600fa2a);
				canvas.drawCircle(points[i][0] -3, points[i][1] +3, 6, paint);
				paint.setColor(c);
			}
			canvas.drawBitmap(locBitmap, points[i][0] - 10,
					points[i][1] - 24, null);
		}
		 
	}

	private void reDrawBitmap(Canvas cvs, MapView mapView, int x_off, int y_off) {
		try {
			// Clearing to transparent leaves the strips uncovered by the shifted copy empty until
			// drawExposedStrips fills them.
			spareBitmap.eraseColor(0);
			Canvas canvas = new Canvas(spareBitmap);
			canvas.drawBitmap(bitmap, x_off, y_off, null);
			swapBitmap();
			Projection projection = mapView.getProjection();	
			// Points must be projected again before the strips are painted, because innerDraw
			// reads points.
			points = new int[hotGeoPoints.length][2];	
			int i;
			for (i=0;i<hotGeoPoints.length;i++) {
				hotGeoPoints[i].point = projection.toPixels(hotGeoPoints[i], null);
				points[i][0] = hotGeoPoints[i].point.x;
				points[i][1] = hotGeoPoints[i].point.y;
			}
			if(showHot){
				// canvas still points to the old spareBitmap, which after the swap is the current
				// bitmap.
				drawExposedStrips(canvas,mapView,x_off,y_off);
			}		
			if(showName){
				drawText(canvas);
			}
			for(i = 0; i < points.length; i++){							
				if (showHot && hotGeoPoints[i].hot < 10) {
					int c = paint.getColor();
					paint.setColor(0x6600fa2a);
					canvas.drawCircle(points[i][0] -3, points[i][1] +3, 6,
							paint);
					paint.setColor(c);
				}
				canvas.drawBitmap(locBitmap, points[i][0] - 10,
						points[i][1] - 24, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.gc();		
		}
	}

	/**
	 * Repaints only the area uncovered by a shift of (x_off, y_off): a full-height column on the
	 * side the image moved away from, plus a row strip across the remaining width. Example: x_off
	 * = 8 and y_off = -12 give columns 0 to 7 at full height, plus the rows from mapHeight-12 to
	 * the bottom for x from 8 on.
	 */
	private void drawExposedStrips(Canvas canvas, MapView mapView,int x_off, int y_off) {
		int p_x, p_y;
		int mapWidth = mapView.getWidth();
		int mapHeight = mapView.getHeight();

		int n = 4;
		if (x_off >= 0 && y_off >= 0) {
			for (p_x = 0; p_x < x_off; p_x = p_x + n) {
				for (p_y = 0; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
			for (p_x = x_off; p_x < mapWidth; p_x = p_x + n) {
				for (p_y = 0; p_y < y_off; p_y = p_y + n) {				
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
		} else if (x_off >= 0 && y_off < 0) {
			for (p_x = 0; p_x < x_off; p_x = p_x + n) {
				for (p_y = 0; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
			for (p_x = x_off; p_x < mapWidth; p_x = p_x + n) {
				for (p_y = mapHeight + y_off; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
		} else if (x_off < 0 && y_off >= 0) {
			for (p_x = mapWidth + x_off; p_x < mapWidth; p_x = p_x + n) {
				for (p_y = 0; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
			for (p_x = 0; p_x < mapWidth + x_off; p_x = p_x + n) {
				for (p_y = 0; p_y < y_off; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
		} else if (x_off < 0 && y_off < 0) {
			for (p_x = mapWidth + x_off; p_x < mapWidth; p_x = p_x + n) {
				for (p_y = 0; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
			for (p_x = 0; p_x < mapWidth + x_off; p_x = p_x + n) {
				for (p_y = mapHeight + y_off; p_y < mapHeight; p_y = p_y + n) {
					innerDraw(canvas, paint, p_x, p_y, points);
				}
			}
		}
	}

	private void innerDraw(Canvas canvas, Paint paint, int p_x, int p_y,
			int[][] xy) {
		// Starts at 0, so a pixel that no point reaches stays unpainted.
		int hot = 0;
		int size = hotGeoPoints.length;
		int i_hot;
		for (int i = 0; i < size; i++) {
			i_hot = hotGeoPoints[i].hot;
			// Pixel gap times units per pixel, divided by 10000. Example: with scaleX = 4000, a
			// pixel 50 px right of a point with heat 60 gives disX = 20; dis = 20 is under the
			// radius of 60, so heat = 60 - 20 = 40 and the colour is hotColor[40].
			int disX = ((p_x - (xy[i][0])) * scaleX) / 10000;
			int disY = ((p_y - (xy[i][1])) * scaleY) / 10000;
			int dis = (int) Math.hypot(disX, disY);
			// The radius grows with heat: a point reaches as many distance units as its heat
			// value.
			if (dis < (i_hot * HotOverlay.MAX_DIS) / HotOverlay.MAX_HOT) {
				int _hot = i_hot - dis * HotOverlay.MAX_HOT / HotOverlay.MAX_DIS;
				if (_hot > hot) {
					hot = _hot;
				}
			}
		}
	
		// Keeps the index inside hotColor when a point's heat is above MAX_HOT.
		if (hot > MAX_HOT) {
			hot = MAX_HOT;
		}
		if (hot != 0) {
			paint.setColor(hotColor[hot]);
			canvas.drawPoints(new float[] { p_x, p_y, p_x, p_y + 2, p_x + 2,
					p_y, p_x + 2, p_y + 2 }, paint);			
		}	
	}
	
	private void drawText(Canvas canvas){
		// Text size and shadow are set on the shared paint, so the shadow is cleared afterwards to
		// keep it off later heat and marker drawing.
		paint.setTextSize(15);
		paint.setShadowLayer(0.1f, 1.0f, 1.0f, 0xff000000);
		
		for(int i=0;i<points.length;i++){
			// The label colour steps at heat above 70 and above 40.
			if(hotGeoPoints[i].hot > 70){
				paint.setColor(0xff5691fd);
			}else if(hotGeoPoints[i].hot > 40){
				paint.setColor(0xff9d56fd);
			}else{
				paint.setColor(0xff7676d3);
			}
			// Each label is drawn 28 px below its point's pixel position.
			canvas.drawText(hotGeoPoints[i].alilas, 
					points[i][0], 
					points[i][1] + 28, 
					paint);
		}	
		paint.setShadowLayer(0, 0, 0, 0);			
	}

	/**
	 * Clearing point and isInitDraw makes draw() rebuild the buffers and scales over its next two
	 * calls.
	 */
	public void resetDraw() {
		point = null;
		isInitDraw = false;
	}

	public void onDestroy() {	
	}

	/**
	 * Per-zoom-level divisor used by initDraw; it is looked up by ordinal, so the constants must
	 * stay ordered from zoom level 0 upward.
	 */
	enum ZoomF {
		Zoom0(6), 
		Zoom1(6), 
		Zoom2(6), 
		Zoom3(6), 
		Zoom4(6), 
		Zoom5(4), 
		Zoom6(3), 
		Zoom7(2), 
		Zoom8(1), 
		Zoom9(1), 
		Zoom10(0.8f), 
		Zoom11(0.5f), 
		Zoom12(0.5f), 
		Zoom13(0.2f), 
		Zoom14(0.2f), 
		Zoom15(0.5f), 
		Zoom16(0.08f), 
		Zoom17(0.08f),  
		Zoom18(0.08f), 
		Zoom19(0.08f);

		float f;

		ZoomF(float f) {
			this.f = f;
		}

		public float getF() {
			return f;
		}
	}
}
