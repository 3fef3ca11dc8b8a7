/*
 * Frame that wraps its XML-declared children in an inflated box holding a title text and a content
 * area. After inflation it pulls out the children it was given, inflates the box layout into
 * itself, and re-adds those children. The addView overrides put children straight into this frame
 * until the content frame exists, and into the content frame after that.
 */
package evvero.mobile.sdwebtrace.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import evvero.mobile.sdwebtrace.R;

/**
 * Frame with a title; children declared in XML are moved into the content area
 * of the titled box layout.
 */
public class ListTitledBoxView extends FrameLayout {

	private FrameLayout content;
	private TextView titleText;
	private LayoutInflater layoutInflater;
	private View view;
	private String title;

	public ListTitledBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The boxTitle attribute is read here but only applied in onFinishInflate, once the title
		// view exists.
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.ListTitledBoxView);
		title = styledAttributes.getString(R.styleable.ListTitledBoxView_boxTitle);
		styledAttributes.recycle();

		initialize();
	}

	public ListTitledBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.ListTitledBoxView);
        title = styledAttributes.getString(R.styleable.ListTitledBoxView_boxTitle);
		styledAttributes.recycle();

		initialize();
	}

	public ListTitledBoxView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		layoutInflater = LayoutInflater.from(getContext());
	}

    /**
     * Detaches the children so they no longer have a parent and can be added to the content frame,
     * since a view that still has a parent cannot be added to another.
     */
    private View[] detachChildren() {
        int i = getChildCount();
        View[] views = new View[i];
        while (--i >= 0) {
            views[i] = getChildAt(i);
        }
        detachAllViewsFromParent();
        return views;
    }

	@Override
	protected void onFinishInflate() {
	    View[] views = detachChildren();
		// Inflating with this as root attaches the box layout while content is still null, so it
		// lands in this frame itself, and view is then this frame.
		view = layoutInflater.inflate(R.layout.view_titled_box, this);
		titleText = (TextView) view.findViewById(R.id.tvtitle);
		content = (FrameLayout) view.findViewById(R.id.content);
		setTitle(title);
		// content is set by now, so each saved child goes into the content area in its original
		// order.
		for (int i = 0; i < views.length; i++) {
		    addView(views[i]);
		}
		super.onFinishInflate();
	}

	/**
	 * titleText exists only after onFinishInflate, so the title setters and the getter must not be
	 * called before then.
	 */
	public void setTitle(CharSequence title) {
		titleText.setText(title);
	}

	public void setTitle(int resid) {
		titleText.setText(resid);
	}

	public CharSequence getTitle() {
		return titleText.getText();
	}

    @Override
    public void addView(View child) {
    	if (content == null) {
    		super.addView(child);
    	} else {
    		content.addView(child);
    	}
    }
    
    @Override
    public void addView(View child, int index) {
    	if (content == null) {
	    	super.addView(child, index);
    	} else {
    		content.addView(child, index);
    	}
    }
    
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
    	if (content == null) {
	    	super.addView(child, params);
    	} else {
    		content.addView(child, params);
    	}
    }
    
    @Override
    public void addView(View child, int width, int height) {
    	if (content == null) {
	    	super.addView(child, width, height);
    	} else {
    		content.addView(child, width, height);
    	}
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
    	if (content == null) {
	    	super.addView(child, index, params);
    	} else {
    		content.addView(child, index, params);
    	}
    }

}
