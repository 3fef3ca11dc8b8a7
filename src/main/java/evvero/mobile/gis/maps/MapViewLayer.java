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

	protected abstract void onUpdate();
}
