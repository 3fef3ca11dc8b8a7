/*
 * Records travel only as hashData. writeToParcel writes the entry count and then the key/value
 * pairs. Creator builds an instance of the given class by reflection, refills hashData and calls
 * populateData, so typed fields are recomputed from the strings and never parcelled. A subclass
 * therefore needs a no-argument constructor.
 */
package evvero.mobile.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * One record of a server response: its keys and texts in hashData, turned into typed fields by populateData().
 */
public class SDOutput implements Serializable, Parcelable {

	private static final long serialVersionUID = 2393781460237725116L;

	public HashMap<String, String> hashData = new HashMap<String, String>();

	public SDOutput() {}

	/**
	 * A no-op; subclasses call super first and then read hashData.
	 */
	public void populateData() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first so that createFromParcel knows how many pairs to read back.
		dest.writeInt(hashData.size());
		for (Map.Entry<String, String> entry : hashData.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static class Creator<T extends SDOutput> implements Parcelable.Creator<T> {
		private final Class<T> _class;

		public Creator(Class<T> cls) {
			_class = cls;
		}

		@Override
		public T createFromParcel(Parcel source) {
			try {
				T output = _class.getDeclaredConstructor().newInstance();
				for (int count = source.readInt(); count > 0; count--) {
					// Java evaluates arguments left to right, so the key is read before its value,
					// matching the write order.
					output.hashData.put(source.readString(), source.readString());
				}
				output.populateData();
				return output;
			} catch (ReflectiveOperationException e) {
				// A reflection failure, such as a missing constructor, surfaces as
				// IllegalStateException.
				throw new IllegalStateException(e);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public T[] newArray(int size) {
			// The array is created with the concrete class, so the cast to T[] holds at runtime.
			return (T[]) Array.newInstance(_class, size);
		}
	}
}
