/*
 * Holds one saved item, either a news entry or a today entry, and lets it pass between Android
 * components through Java serialization or a Parcel. writeToParcel writes the fields in a fixed
 * order, and CREATOR.createFromParcel reads them back in exactly that order. Any field added to
 * one must be added at the same position in the other. The public constructor stamps the save
 * time, and the private no-argument one is used by CREATOR, which then overwrites every field.
 */
package com.norteren.jikenews.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norteren.mobile.common.news.Image;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 收藏对象
 */
public class Favorite implements Serializable,Parcelable{
	//列表
	public static final int TYPE_NEWS 		= 1;
	//专题
	public static final int TYPE_TODAY		= 2;
	private static final long serialVersionUID = 236472419738881076L;
	
	/**
	 * Used by CREATOR only; the field defaults set here are replaced by the parcel values straight
	 * away.
	 */
	private Favorite() {
		
	}
	
	public Favorite(String docId) {
		this.docId = docId;
		// Records the save moment as local time in the default time zone, to the second; a new
		// SimpleDateFormat is built on each call.
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(docId);
		dest.writeString(title);
		dest.writeString(content);
		// The order here (time, publishTime, site, url) differs from the field declarations but
		// must match the reads in createFromParcel.
		dest.writeString(time);
		dest.writeString(publishTime);
		dest.writeString(site);
		dest.writeString(url);
		// A null array is written as a count of 0, which the reader turns into an empty array, so
		// after a round trip images is never null.
		if(images == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(images.length);
			for(int i = 0; i < images.length; i ++) {
				dest.writeParcelable(images[i], flags);
			}
		}
		dest.writeString(score);
		dest.writeInt(type);
		dest.writeInt(needNet);
		dest.writeInt(channelId);
	}
	
	public String docId 		= "";
	public String title 		= "";
	public String content 		= "";
	public String time 			= "";
	public String url			= "";
	public String publishTime = "";
	public String site			= "";
	public Image[] images		= null;
	public String score			= "";
	public int type				= TYPE_NEWS;
	//是否需要重新获取数据
	public int needNet			= 1;//0:不需要，1:需要
	//频道
	public int channelId		= 0;	
	
	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {

		public Favorite createFromParcel(Parcel source) {
			Favorite fav = new Favorite();
			fav.docId = source.readString();
			fav.title = source.readString();
			fav.content = source.readString();
			fav.time = source.readString();
			fav.publishTime = source.readString();
			fav.site = source.readString();
			fav.url = source.readString();
			int length = source.readInt();
			fav.images = new Image[length];
			for(int i = 0; i < length; i ++) {
				// Image's class loader is passed so the Parcel can find the Image creator when it
				// rebuilds each element.
				fav.images[i] = source.readParcelable(Image.class.getClassLoader());
			}
			fav.score = source.readString();
			fav.type = source.readInt();
			fav.needNet = source.readInt();
			fav.channelId = source.readInt();
			return fav;
		}

		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};
}
