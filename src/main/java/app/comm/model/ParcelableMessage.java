package app.comm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@linkplain Parcelable} message holding a single int value.
 *
 */
public class ParcelableMessage implements Parcelable {
	/**
	 * The only state: written to a parcel as one int and the sole input to equals and hashCode.
	 */
	public int value;

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a ParcelableMessage, even with
		// the same value; two instances of one subclass compare by value.
		if (getClass() != obj.getClass())
			return false;
		final ParcelableMessage other = (ParcelableMessage) obj;
		if (value != other.value)
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equal values give equal hashes, e.g. value 5 gives 31 + 5 = 36.
		result = prime * result + value;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(value);
	}

	public static final Parcelable.Creator<ParcelableMessage> CREATOR = new Parcelable.Creator<ParcelableMessage>() {
		@Override
		public ParcelableMessage createFromParcel(final Parcel source) {
			final ParcelableMessage result = new ParcelableMessage();
			// Reads the single int written by writeToParcel; the two must stay in the same order.
			result.value = source.readInt();
			return result;
		}

		@Override
		public ParcelableMessage[] newArray(final int size) {
			return new ParcelableMessage[size];
		}
	};
}
