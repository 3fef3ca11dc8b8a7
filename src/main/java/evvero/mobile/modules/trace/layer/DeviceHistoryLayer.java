/*
 * Draws a device's recorded track on the map: each entry in lines becomes a dark polyline with
 * up-pointing arrow bitmaps placed at even spacing along the distance travelled through all lines.
 * Each entry in positions becomes a numbered dot. Both lists are public and read on every draw,
 * and onUpdate only invalidates, so everything is reprojected through mapView.geoToPixel whenever
 * the map changes. Touch handling hit-tests the same dot rectangles, remembers the dot pressed on
 * ACTION_DOWN and reports it to the listener on ACTION_UP.
 */
package evvero.mobile.modules.trace.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import evvero.mobile.core.MathTools;
import evvero.mobile.core.PointF64;
import evvero.mobile.gis.maps.MapViewLayer;
import evvero.mobile.modules.trace.device.service.DeviceHistoryLineListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListServiceOutput;
import evvero.mobile.sdwebtrace.R;

public class DeviceHistoryLayer extends MapViewLayer {

	// path attributes
	private Bitmap pathBitmap;
	/**
	 * Off-screen surface each line's path is stroked into before being copied onto the view
	 * canvas; dropped on resize and recreated lazily in onDraw.
	 */
	private Canvas pathCanvas;

	/**
	 * Markers are labelled by their place in this list, starting at 1, and later entries are drawn
	 * over earlier ones.
	 */
	public ArrayList<DeviceHistoryListServiceOutput> positions;
	public ArrayList<DeviceHistoryLineListServiceOutput> lines;

	private Paint textPaint;
	private Rect textBounds = new Rect();

	private Path linePath;
	private Paint linePaint;

	public DeviceHistoryLayer(Context context) {
		super(context);
		initialize();
	}

	public DeviceHistoryLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DeviceHistoryLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private Bitmap arrowBitmap;

	private Paint arrowPaint;

	/**
	 * Converts the 5 dp stroke, 15 dp arrow and 16 dp text sizes to pixels for the current
	 * display, then builds the paints and bitmaps that onDraw and onTouchEvent share.
	 */
	private void initialize() {

		Resources resources = getResources();
		float strokeWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());

		float arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				15, resources.getDisplayMetrics());

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				16, resources.getDisplayMetrics());
		
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.argb(190, 0, 0, 0));
		linePaint.setStrokeWidth(strokeWidth);
		
		arrowPaint = new Paint();
		arrowPaint.setStyle(Paint.Style.FILL);
		arrowPaint.setColor(Color.argb(190, 0, 0, 0));
		arrowPaint.setStrokeWidth(strokeWidth);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		

		linePath = new Path();
		arrowBitmap = createArrowBitmap((int) arrowSize, (int) arrowSize, arrowPaint);
		blueDot = BitmapFactory.decodeResource(resources, R.drawable.ic_blue_dot);
		blueDotPaint = new Paint();
		blueDotPaint.setAlpha(210);
		
		// A view group skips onDraw by default, so without this neither lines nor markers would
		// appear.
		setWillNotDraw(false);
	}
	
	/**
	 * Fills a triangle with its apex at the top middle and its base along the bottom edge, so the
	 * arrow points up; onDraw adds 90 degrees to each segment angle to match this.
	 */
	private Bitmap createArrowBitmap(int width, int height, Paint paint) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,	Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Path path = new Path();
		path.moveTo(0, height);
		path.lineTo(width/2f, 0);
		path.lineTo(width, height);
		path.close();
		canvas.drawPath(path, paint);
		return bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		pathBitmap = null; // made again at the new size on the next draw
	}

	@Override
	protected void onUpdate() {
		invalidate();
	}

	private Rect touchedMarkerBounds;
	private DeviceHistoryListServiceOutput touchedHistoryInfo;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean retVal = super.onTouchEvent(event);

		int touchX = (int) event.getX();
		int touchY = (int) event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (positions != null) {
				// Searches a reversed copy so the last position, drawn on top in onDraw, wins when
				// dots overlap, while the original list order is left untouched.
				ArrayList<DeviceHistoryListServiceOutput> reversePositions = (ArrayList<DeviceHistoryListServiceOutput>) (positions.clone());
				Collections.reverse(reversePositions);
				for (DeviceHistoryListServiceOutput item: reversePositions) {
					PointF64 location = mapView.geoToPixel(item.longitude, item.latitude);
					Rect bounds = new Rect();
					bounds.left = (int) (location.x - blueDot.getWidth() / 2f);
					bounds.top = (int) (location.y - blueDot.getHeight() / 2f);
					bounds.right = (int) (location.x + blueDot.getWidth() / 2f);
					bounds.bottom = (int) (location.y + blueDot.getHeight() / 2f);	
					
					if (bounds.contains(touchX, touchY)) {
						touchedMarkerBounds = bounds;
						touchedHistoryInfo = item;
						// Claiming the down event keeps the rest of this gesture's MOVE and UP
						// events coming to this layer.
						retVal = true;
						break;
					}
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// cancel the touch once it leaves the touched marker
			if (touchedMarkerBounds != null && !touchedMarkerBounds.contains(touchX, touchY)) {
				touchedMarkerBounds = null;
				touchedHistoryInfo = null;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			touchedHistoryInfo = null;
			touchedMarkerBounds = null;
			break;
			
		case MotionEvent.ACTION_UP:
			if (touchedHistoryInfo != null && onHistoryMarkerClickListener != null) {
				// Fires only when the press started on a dot and never left its bounds, since
				// ACTION_MOVE clears the state otherwise.
				onHistoryMarkerClickListener.onMarkerClicked(touchedHistoryInfo);
			}
			touchedHistoryInfo = null;
			touchedMarkerBounds = null;
			break;
			
		}

		return retVal;
	}

	private OnHistoryMarkerClickListener onHistoryMarkerClickListener;
	
	public void setOnHistoryMarkerClickListener(OnHistoryMarkerClickListener listener) {
		onHistoryMarkerClickListener = listener;
	}
	
	private Bitmap blueDot;
	private Paint blueDotPaint;
	private Rect blueDotBounds = new Rect(0, 0, 0, 0);
	float arrowDistance = 150f;
	PointF64 arrowPoint = new PointF64();
	int di = 0;
	double arrowX = 0.0;
	double deltaDistance = 0;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Integer division of the measured width, e.g. 1080 px gives one arrow every 180 px.
		arrowDistance = getMeasuredWidth()/6;
		if (lines != null) {
			// Measured across all lines together, so arrow spacing carries over from one line to
			// the next instead of restarting.
			double totalDistance = 0.0;
			arrowX = arrowDistance;
			for (DeviceHistoryLineListServiceOutput line : lines) {
				linePath.reset();
				double x2 = 0.0, y2 = 0.0;
				boolean first = true;
				for (DeviceHistoryLineListServiceOutput.Line item: line.lines) {
					PointF64 location = mapView.geoToPixel(item.longitude, item.latitude);
					if (first) {
						linePath.moveTo((float) location.x, (float) location.y);
						first = false;
					}
					else {
						linePath.lineTo((float) location.x, (float) location.y);
						double lastDistance = totalDistance;
						double distance = MathTools.computeDistance(x2, y2, location.x, location.y);
						totalDistance += distance;
						// Offset of the next arrow from the start of this segment. With spacing
						// 100, a first segment of length 250 gets arrows at 100 and 200, leaving
						// arrowX at 300; a second segment of length 250 starts at 250, so
						// deltaDistance is 50 and its arrows land 50 and 150 into it.
						deltaDistance = arrowX - lastDistance;
						while(arrowX < totalDistance) {
							MathTools.pointInLine(x2, y2, location.x, location.y, deltaDistance, arrowPoint);
							canvas.save();
							double dx = location.x - x2;
							double dy = location.y - y2;
							double inRadians = Math.atan2(dy, dx);
							// Converts the segment angle to degrees and adds a quarter turn so the
							// up-pointing bitmap follows the segment: heading right gives atan2 0,
							// so (0 + 450) % 360 = 90, a clockwise turn that points the arrow
							// right.
							double alpha = (inRadians / Math.PI * 180 + 450 ) % 360;
							float left = (float) (arrowPoint.x - arrowBitmap.getWidth() / 2f);
							float top = (float) (arrowPoint.y - arrowBitmap.getHeight() / 2f);
							canvas.rotate((float) alpha, (float) arrowPoint.x, (float) arrowPoint.y);
							canvas.drawBitmap(arrowBitmap, left, top, null);
							canvas.restore();
							deltaDistance += arrowDistance;
							arrowX += arrowDistance;
						}
					}
					// The previous point becomes the start of the next segment; the first point
					// sets it before any distance is measured.
					x2 = location.x;
					y2 = location.y;
				}
				if ((linePath != null) && !(linePath.isEmpty())) {
					if (pathBitmap == null) {
						pathBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(),
								Bitmap.Config.ARGB_8888);
						pathCanvas = new Canvas(pathBitmap);
					}
					
					pathCanvas.save();
					// Cleared each time because one bitmap serves all lines; otherwise earlier
					// paths would be copied onto the canvas again with each later line.
					pathBitmap.eraseColor(Color.TRANSPARENT);
					pathCanvas.drawPath(linePath, linePaint);
					pathCanvas.restore();
					canvas.drawBitmap(pathBitmap, 0f, 0f, null);	
				}
			}
		}
			
		if (positions != null) {
			int index = 1;
			for (DeviceHistoryListServiceOutput item: positions) {
				PointF64 location = mapView.geoToPixel(item.longitude, item.latitude);
				float bitmapLeft = (float) (location.x - blueDot.getWidth() / 2f);
				float bitmapTop = (float) (location.y - blueDot.getHeight() / 2f);
				blueDotBounds.left = (int) bitmapLeft;
				blueDotBounds.top = (int) bitmapTop;
				blueDotBounds.right = (int) (bitmapLeft + blueDot.getWidth());
				blueDotBounds.bottom = (int) (bitmapTop + blueDot.getHeight());
				// Dots whose rectangle lies fully outside the view are skipped, but index still
				// advances so each label keeps its list position.
				if (blueDotBounds.intersects(0, 0, getWidth(), getHeight())) {
					String text = String.valueOf(index);
					textPaint.getTextBounds(text, 0, text.length(), textBounds);
					canvas.drawBitmap(blueDot, bitmapLeft, bitmapTop, blueDotPaint);
					// The paint centres text horizontally; adding half the text height to the
					// baseline roughly centres it vertically on the dot.
					canvas.drawText(text, (float) location.x, (float) location.y + (textBounds.bottom-textBounds.top) / 2f, textPaint);
				}
				index++;
			}
		}
	
	}

	/**
	 * Receives the position whose dot was pressed and released, called from onTouchEvent.
	 */
	public static interface OnHistoryMarkerClickListener {

		public void onMarkerClicked(DeviceHistoryListServiceOutput item);
		
	}
}
