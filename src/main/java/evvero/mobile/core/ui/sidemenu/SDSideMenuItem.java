/*
 * Base for side-menu rows. getView reuses a recycled row only when the row's tag is an instance of
 * the subclass's view-holder class. Otherwise it inflates getLayoutId() and stores
 * createViewHolder's result as the tag, and in either case it then fills the holder through
 * populateViewHolder. execute runs the row's action.
 */
package evvero.mobile.core.ui.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class SDSideMenuItem {

	/**
	 * Shared by every item class; distinct classes kept in the order registered, so its size
	 * counts row types.
	 */
	public static ArrayList<Class<?>> typeClasses = new ArrayList<Class<?>>();

	public int menuSlideOffset;

	public SDSideMenuItem() {
	}

	public static void addTypeCount(Class<?> c) {
		if (!typeClasses.contains(c))
			typeClasses.add(c);
	}

	public View getView(Context ctx, View convertView, ViewGroup parent) {
		View view = convertView;
		// The isInstance test stops a row inflated for one subclass from being handed to another
		// subclass's populateViewHolder when a list recycles views.
		if (view == null || !getViewHolderClass().isInstance(view.getTag())) {
			view = LayoutInflater.from(ctx).inflate(getLayoutId(), parent, false);
			view.setTag(createViewHolder(view));
		}
		populateViewHolder(view.getTag());
		return view;
	}

	protected abstract int getLayoutId();

	protected abstract Object createViewHolder(View v);

	protected abstract Class<?> getViewHolderClass();

	protected abstract void populateViewHolder(Object viewHolder);

	public abstract void execute(Context context, SDSideMenuLayout menuLayout);
}
