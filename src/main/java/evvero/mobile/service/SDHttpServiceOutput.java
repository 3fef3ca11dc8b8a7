package evvero.mobile.service;

import java.util.ArrayList;

/**
 * The data records of a response, in server order.
 */
public class SDHttpServiceOutput<Data> {

	public ArrayList<Data> childs = new ArrayList<Data>();

	public int getChildSize() {
		return childs.size();
	}

	public Data getChildAtIndex(int index) {
		return index >= 0 && index < childs.size() ? childs.get(index) : null;
	}
}
