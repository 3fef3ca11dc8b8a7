/*
 * A sliding side menu container: it moves its own children into a front panel and puts a back
 * panel holding a ListView of menu items beneath it. Opening and closing run a TranslateAnimation
 * on the front panel, then commit the final left margin in its layout params when the animation
 * ends. Touch events passed to touchExecutor drag the panel by changing that margin and, on
 * release, snap it open or closed at half the screen width. Items come from the static list in
 * SDSideMenuProvider, so notifyDataSetChanged is needed after that list changes.
 */
package evvero.mobile.core.ui.sidemenu;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action;
import evvero.mobile.sdwebtrace.R;

public class SDSideMenuLayout extends FrameLayout{
	
    /**
     * Open distance in pixels; initialize replaces these defaults from the screen width, 77% of
     * it, e.g. 831 on a 1080 px wide screen.
     */
    private int mOffset = 100;
	private int mOffsetMax = 90;
	private int mOffsetMid = 50;
 	private int mSlideDuration = 200;
	
	/**
	 * Changes only when a slide animation ends, not when it starts.
	 */
	private boolean mOpened = false;
	private boolean mOpening = false;
	private boolean mClosing = false;
	
	private FrameLayout backview;	
	private FrameLayout frontview;
	
	private DisplayMetrics displayMetrics;
	
	private Action onSlideOpenAction = null;
	private Action onSlideCloseAction = null;
	
	ImageView shadowIm;
	int shadowPx = 0;
	
	private ListView listView = null;
	/**
	 * The same list object as SDSideMenuProvider.items, so the adapter shows whatever that static
	 * list holds.
	 */
	private final ArrayList<SDSideMenuItem> items = SDSideMenuProvider.items;
	private SideMenuAdapter adapter;
	
	/**
	 * translateX is measured from the ACTION_DOWN point, not from the previous move.
	 */
	private float startX = 0f;
    private float translateX = 0f;
	
	public SDSideMenuLayout(Context context)
	{
	    super(context);
	    initialize(context);
	}
	
	public SDSideMenuLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	    initialize(context);
	}
	
	public int getSlideOffset(){
		return mOffset;
	}

	@Override
	protected void onFinishInflate()
	{
		// Runs after inflation so the XML children exist and can be moved into the front panel;
		// skipped in the layout editor.
		super.onFinishInflate();
		if (!isInEditMode())
			initializeChild(getContext());
	}	
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// created in code: no inflation, so set up the children here
		if (frontview == null && !isInEditMode())
			initializeChild(getContext());
	}
	
	protected void initialize(Context context){
		displayMetrics = getResources().getDisplayMetrics();
		// Needs displayMetrics, so it must follow the line above.
		setOffsetPercentage(77);
	}
	
	protected void initializeChild(Context context){
		//set backview
		backview = new FrameLayout(context);
		backview.setBackgroundColor(Color.DKGRAY);
		FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		backParams.gravity = Gravity.LEFT | Gravity.TOP;
		backview.setLayoutParams(backParams);
		
		//set frontview
		frontview = new FrameLayout(context);
		frontview.setBackgroundColor(Color.GRAY);
		LayoutParams frontParams = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		frontParams.gravity = Gravity.LEFT | Gravity.TOP;
		frontview.setLayoutParams(frontParams);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			setClipChildren(false);
			setClipToPadding(false);
		}	
		
		shadowIm = new ImageView(context);
		shadowPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
		LayoutParams shadow_lp = new LayoutParams(shadowPx + 1, FrameLayout.LayoutParams.FILL_PARENT);
		// The negative margin places the shadow strip, 3 dp plus one pixel wide, just left of the
		// front panel's edge.
		shadow_lp.leftMargin = -shadowPx;
		shadow_lp.gravity = Gravity.LEFT | Gravity.TOP;
		shadowIm.setLayoutParams(shadow_lp);
		shadowIm.setImageDrawable(getResources().getDrawable(R.drawable.menu_shadow));
		shadowIm.setScaleType(ScaleType.FIT_XY);
		frontview.addView(shadowIm);
		
		//put any children added in layout xml to new front view
		int count = getChildCount();		
		// Always takes index 0 because each removal shifts the remaining children down; count is
		// read first, and the shadow sits in frontview, so it is not moved.
		for (int i = 0; i < count; i++) 
		{
			View child = this.getChildAt(0);
			this.removeView(child);
			frontview.addView(child);
		}
		
		//set menu list
		listView = new ListView(context);
		FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		listParams.gravity = Gravity.LEFT | Gravity.TOP;
		listView.setLayoutParams(listParams);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		// The resource id 0 is never used because getView is overridden.
		adapter = new SideMenuAdapter(context, 0, items, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SDSideMenuItem item = (SDSideMenuItem)listView.getItemAtPosition(position);
				// Each item runs its own action and receives this layout.
				item.execute(getContext(), SDSideMenuLayout.this);
			}
		});
		
		backview.addView(listView);
		
		// Back is added first so the front panel draws over it.
		addView(backview);
		addView(frontview);
		
		// Setting any click listener, even null, makes the front panel clickable, so its touches
		// do not fall through to the list behind.
		frontview.setOnClickListener(null);
	}
	
	/**
	 * x is the total distance since touch down but is added to the current margin on every move,
	 * so it accumulates: moves of 10 then 25 take a margin of 0 to 10, then 35. A negative result
	 * keeps the old margin, and the change is applied only strictly between 0 and the screen
	 * width.
	 */
	private void onDragX(int x){
		LayoutParams lp = (LayoutParams) frontview.getLayoutParams();
		int left = lp.leftMargin + x;
		
		if (left < 0)
			left = lp.leftMargin;

		lp.setMargins(left, 0, -left, 0);
		if (lp.leftMargin > 0 && lp.leftMargin < mOffsetMax)
			frontview.setLayoutParams(lp);
		
	}
	
	private void onDragEnd(int x){

		LayoutParams lp = (LayoutParams) frontview.getLayoutParams();
		
		int left = lp.leftMargin;
		lp.setMargins(left, 0, -left, 0);
		
		// Example on a 1080 px screen: a margin of 500 is below 540 and closes; 600 opens to
		// mOffset.
		if (lp.leftMargin < mOffsetMid){
			slideClose();	
		}
		else {
			slideOpen();
		}
		
	}
	
	/**
	 * Called only from the animation end listener, after the state flags are updated.
	 */
	protected void onSlideOpened(){
		if (onSlideOpenAction != null){
			onSlideOpenAction.execute();
		}
	}
	
	protected void onSlideClosed(){
		if (onSlideCloseAction != null){
			onSlideCloseAction.execute();
		}
	}

	public boolean getIsMenuOpen(){
		return mOpened;
	}
	
	public void setOnSlideOpen(Action action){
		onSlideOpenAction = action;
	}
	
	public void setOnSlideClose(Action action){
		onSlideCloseAction = action;
	}
	
	public void setOffsetPercentage(int percentage){
		// Example: 77 on a 1080 px screen gives 831; the drag limit is the full width and the snap
		// point is 540.
		mOffset = (int) (displayMetrics.widthPixels * ((float)percentage/100)) ;
		mOffsetMax = displayMetrics.widthPixels;
		mOffsetMid = (int) (displayMetrics.widthPixels * 0.5);
	}
	
	protected void slideOpenInternal(int offset){
		final int offsetFinal = offset;
		mOpening = true;
		final LayoutParams params = (LayoutParams) frontview.getLayoutParams();
	    // Moves by the remaining distance from the current margin; the layout itself does not move
	    // until the animation ends.
	    TranslateAnimation animation = new TranslateAnimation(0, offsetFinal - params.leftMargin,  0, 0);
	    animation.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
	        	// Clearing the animation and committing the margin together leaves the panel where
	        	// the animation finished.
	        	frontview.clearAnimation();
	        	
	            // The matching negative right margin keeps the front panel at full width while
	            // shifted.
	            params.setMargins(offsetFinal, 0, -offsetFinal, 0);
	            frontview.setLayoutParams(params);
	            
	            mOpened = true;
	            mOpening = false;
				onSlideOpened();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
	    	
	    });
	    
	    animation.setDuration(mSlideDuration);
	    frontview.startAnimation(animation);
	}
	
	public void slideOpen(int percentage){
		int offset = (int)(displayMetrics.widthPixels *((float) percentage/100));
		slideOpenInternal(offset);
	}
	
	public void slideOpen(){
		slideOpenInternal(mOffset);
	}
	
	public void slideClose(){

		mClosing = true;
		final LayoutParams params = (LayoutParams) frontview.getLayoutParams();
	    TranslateAnimation animation = new TranslateAnimation(0, -params.leftMargin,  0, 0);
	    animation.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
	        	frontview.clearAnimation();
	        	
	            params.setMargins(0, 0, 0, 0);
	            frontview.setLayoutParams(params);
	            mOpened = false;
	            mClosing = false;
				onSlideClosed();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
	    	
	    });
	    
	    // Duration scales with the distance left: a margin of 831 with mOffset 831 takes 200 ms, a
	    // margin of 400 about 96 ms, and a margin past mOffset takes longer than 200 ms.
	    long dur = (long) (((float)params.leftMargin / (float)mOffset) * (float)mSlideDuration);
	    animation.setDuration(dur);
	    frontview.startAnimation(animation);
	}
	
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Hands view creation to the items themselves.
	 */
	static class SideMenuAdapter extends ArrayAdapter<SDSideMenuItem>{

		Context mContext;
		SDSideMenuLayout sideMenuLayout;
		
		@Override
		public int getViewTypeCount(){
			// One view type for each class registered in typeClasses.
			return SDSideMenuItem.typeClasses.size();
		}
		
		@Override
		public int getItemViewType(int position){
			SDSideMenuItem i = getItem(position);

			
			int j = 0;
			
			i.getClass();
			// Picks the index of the first registered class the item is an instance of, so a
			// superclass listed before its subclass wins; no match returns IGNORE_ITEM_VIEW_TYPE,
			// which stops view recycling.
			for(Class<?> kelas : SDSideMenuItem.typeClasses){
				if (kelas.isInstance(i))
					break;
				j++;
			}
			return j < SDSideMenuItem.typeClasses.size() ? j : IGNORE_ITEM_VIEW_TYPE;
		}
		
		public SideMenuAdapter(Context context, int textViewResourceId, List<SDSideMenuItem> objects, SDSideMenuLayout layout) {
			super(context, textViewResourceId, objects);
			mContext = context;	
			sideMenuLayout = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SDSideMenuItem i = getItem(position);
			// Each item gets the current open distance before it builds its view.
			i.menuSlideOffset = sideMenuLayout.getSlideOffset();
			return i.getView(mContext, convertView, parent); 
		}
	}
	
	/**
	 * Events must be forwarded by the caller; moves under one pixel are skipped, and release uses
	 * the last drag value.
	 */
	public void touchExecutor(MotionEvent event){
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			break;
			
		case MotionEvent.ACTION_MOVE:
			translateX = event.getX() - startX; 
            if((int)translateX != 0){
            	onDragX((int) translateX);
            }
            break;
            
		case MotionEvent.ACTION_UP:
			onDragEnd((int) translateX);
			break;
		}
	}
}
