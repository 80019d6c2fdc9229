/*
 * Checks that Favorite keeps its fields through a Parcel and through Jike's favourites file. The
 * favorite helper builds a Favorite with a given number of images. assertSame compares every
 * string and int field, plus each image's four strings. setUp clears the static Jike.favorites so
 * entries left by other tests are not counted.
 */
package com.norteren.jikenews.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.Jike;
import com.norteren.mobile.common.news.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

	@Before
	public void setUp() {
		AppHost.setUp();
		Jike.favorites.clear();
	}

	@Test
	public void parcelKeepsEveryFieldAndTheImagesAndGivesNoImagesAsEmpty() {
		Favorite favorite = favorite("jk201211091006", 2);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(favorite, 0);
		// A Favorite built from a docId alone is written after the full one, to check that it
		// reads back with an empty images array.
		parcel.writeParcelable(new Favorite("e13"), 0);
		// Rewinds so the two objects read back in the order they were written.
		parcel.setDataPosition(0);
		// readParcelable needs Favorite's class loader to find the class.
		assertSame(favorite, (Favorite) parcel.readParcelable(Favorite.class.getClassLoader()));
		Favorite plain = parcel.readParcelable(Favorite.class.getClassLoader());
		assertEquals("e13", plain.docId);
		assertEquals(0, plain.images.length);
		parcel.recycle();
	}

	@Test
	public void favouritesFileOnTheCardKeepsEveryFavourite() {
		Application app = RuntimeEnvironment.getApplication();
		Jike.favorites.put("jk201211091006", favorite("jk201211091006", 2));
		Jike.favorites.put("e13", favorite("e13", 0));
		Jike.writeFavorites(app);
		// Clearing before the read proves that the entries come from the file and were not left in
		// memory.
		Jike.favorites.clear();
		Jike.readFavorites(app);
		assertEquals(2, Jike.favorites.size());
		// A fresh favorite built with the same arguments serves as the expected value, since the
		// helper sets every field the same way each time.
		assertSame(favorite("jk201211091006", 2), Jike.favorites.get("jk201211091006"));
		assertSame(favorite("e13", 0), Jike.favorites.get("e13"));
	}

	private static Favorite favorite(String docId, int images) {
		Favorite f = new Favorite(docId);
		f.time = "2012-11-09 10:00:00";
		f.title = "标题 " + docId;
		f.content = "正文。";
		f.publishTime = "2012-11-09 09:00:00";
		f.site = "京华日报";
		f.url = "http://127.0.0.1/view?docId=" + docId;
		f.score = "58";
		f.type = Favorite.TYPE_TODAY;
		f.needNet = 0;
		f.channelId = 2;
		// A count of zero gives an empty array, not null, which matches what the parcel returns
		// for a plain Favorite.
		f.images = new Image[images];
		for (int i = 0; i < images; i++) {
			f.images[i] = new Image();
			f.images[i].large = "p" + i + ".png";
			f.images[i].mini = "m" + i + ".png";
			f.images[i].title = "图" + i;
			f.images[i].url = f.url;
		}
		return f;
	}

	/**
	 * Despite the name, this compares field by field rather than by identity.
	 */
	private static void assertSame(Favorite expected, Favorite actual) {
		String[] e = { expected.docId, expected.title, expected.content, expected.time, expected.publishTime,
				expected.site, expected.url, expected.score };
		String[] a = { actual.docId, actual.title, actual.content, actual.time, actual.publishTime,
				actual.site, actual.url, actual.score };
		assertArrayEquals(e, a);
		assertArrayEquals(new int[] { expected.type, expected.needNet, expected.channelId },
				new int[] { actual.type, actual.needNet, actual.channelId });
		assertEquals(expected.images.length, actual.images.length);
		for (int i = 0; i < expected.images.length; i++)
			assertArrayEquals(new String[] { expected.images[i].large, expected.images[i].mini, expected.images[i].title, expected.images[i].url },
					new String[] { actual.images[i].large, actual.images[i].mini, actual.images[i].title, actual.images[i].url });
	}
}
