/*
 * Plain data for one menu row: a title, optional drawable names for the normal and pressed icons,
 * and a type that MenuListAdapter uses as the row's view type.
 */
package evvero.mobile.modules;

public class MenuListItem {
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_HEADER = 1;
	
	public String title;
	public String iconName;
	public String highlightedIconName;
	public int type = TYPE_ITEM;
	
	public MenuListItem(String title){
		this(title, TYPE_ITEM, null, null);
	}
	public MenuListItem(String title, int type){
		this(title, type, null, null);
	}
	
	public MenuListItem(String title, String iconName, String highlightedIconName){
		this(title, TYPE_ITEM, iconName, highlightedIconName);
	}
	public MenuListItem(String title, int type, String iconName, String highlightedIconName){
		this.title = title;
		this.type = type;
		this.iconName = iconName;
		this.highlightedIconName = highlightedIconName;
	}
	
	/**
	 * Does nothing here; MenuActivity calls it on a click, so subclasses override it.
	 */
	public void execute(){
	}
}
