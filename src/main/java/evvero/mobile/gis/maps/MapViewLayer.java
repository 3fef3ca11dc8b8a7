package evvero.mobile.gis.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A full-size layer drawn over the map tiles; MapView calls update() whenever the view moves
 */
public abstract class MapViewLayer extends RelativeLayout {

	protected MapView mapView;

	public MapViewLayer(Context context) {
		super(context);
	}

	public MapViewLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapViewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void update() {
		onUpdate();
	}

	/**
	 * Lays out the children from their layout params, then lets onUpdate() place them where it puts them
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		onUpdate();
	}

	protected abstract void onUpdate();
}
