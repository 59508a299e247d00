/*
 * Checks that ForumPostSource returns only the posts under a given parent, newest first, and that
 * dropTable empties the table. Rows are written directly through ForumDBHelper into TABLE_FORUM,
 * and then read back through the source's cursor.
 */
package com.elnerix.askapp.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumPostSourceTest {

	/**
	 * Every text column gets an empty string so the insert supplies a value for each, and only id,
	 * parent and time differ between posts.
	 */
	private void insert(ForumDBHelper helper, String id, String parent, String time) {
		ContentValues post = new ContentValues();
		for (String column : new String[] {"displayname", "title", "posttext", "has_attachment",
				"attachment_id", "attachment_url", "sender_email", "attachment_mime_type", "attachment_type_id"}) {
			post.put(column, "");
		}
		post.put("_id", id);
		post.put("parent_id", parent);
		post.put("createdtime", time);
		helper.getWritableDatabase().insert(ForumDBHelper.TABLE_FORUM, null, post);
	}

	@Test
	public void topLevelPostsComeNewestFirstAndDropTableEmptiesIt() {
		// Home's threads are stored on the same device, and opened first.
		new ThreadsDataSource(RuntimeEnvironment.getApplication()).open();
		ForumPostSource source = new ForumPostSource(RuntimeEnvironment.getApplication());
		source.open();
		ForumDBHelper helper = new ForumDBHelper(RuntimeEnvironment.getApplication());
		// Posts 1 and 3 have parent 0; post 2 is a reply under post 1 and has the latest time.
		insert(helper, "1", "0", "1700000001");
		insert(helper, "2", "1", "1700000003");
		insert(helper, "3", "0", "1700000002");

		// Parent 0 gives the two top-level posts ordered by createdtime descending: post 3
		// (...002) before post 1 (...001), while post 2 is excluded despite being newest.
		Cursor posts = source.getAllPost(0);
		assertEquals(2, posts.getCount());
		posts.moveToFirst();
		assertEquals("3", posts.getString(ForumPostSource.COLUMN_ID_INDEX));
		posts.moveToNext();
		assertEquals("1", posts.getString(ForumPostSource.COLUMN_ID_INDEX));

		// After the drop, the same query returns no rows.
		source.dropTable();
		assertEquals(0, source.getAllPost(0).getCount());
	}
}
