/*
 * News image record holding large and mini image addresses, a title and a link. It can be passed
 * between activities as a Parcelable and is also Serializable.
 */
package com.norteren.mobile.common.news;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Image implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;
	public String large;
	public String mini;
	public String title;
	public String url;

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the reads in createFromParcel, or values land in the wrong
	 * fields.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(large);
		dest.writeString(mini);
		dest.writeString(title);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

		public Image createFromParcel(Parcel source) {
			Image image = new Image();
			image.large = source.readString();
			image.mini = source.readString();
			image.title = source.readString();
			image.url = source.readString();
			return image;
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
