/*
 * Robolectric tests of SearchActivity against the rule's server. The keyword is sent by the
 * button, the keyboard's search action or a contact suggestion. Results fill search_list_result,
 * and emptyView shows when there are none; a tapped result opens PostDetailsActivity.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.elnerix.askapp.HostProvider;
import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Rule
	public Forum forum = new Forum();

	@Test
	public void keywordFindsThreadsOrShowsTheEmptyViewAndATapOpensTheThread() throws Exception {
		forum.signIn("me@example.com", "Me");
		forum.register("bob@example.com", "Bob");
		long sums = forum.post("bob@example.com", "me@example.com", 0, "Sums", "How to add?", "")
				.getLong("threadID");
		forum.post("me@example.com", "bob@example.com", 0, "Colours", "Which red?", "");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		AutoCompleteTextView keyword = (AutoCompleteTextView) search.findViewById(R.id.searchKeyword);
		final ListView results = (ListView) search.findViewById(R.id.search_list_result);

		keyword.setText("nothing like it");
		search.findViewById(R.id.searchButtonTrigger).performClick();
		Forum.await(() -> search.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);

		// The upper-case ADD finds only the thread whose text holds "add", so the match ignores
		// case. A tap with no view still opens that thread by its threadid.
		keyword.setText("ADD");
		search.findViewById(R.id.searchButtonTrigger).performClick();
		Forum.await(() -> results.getCount() == 1);
		results.performItemClick(null, 0, 0);
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(PostDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(sums, opened.getLongExtra("threadid", 0));

		keyword.setText("bob");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Forum.await(() -> results.getCount() == 2);

		// A search that follows shown results must clear them to zero rows and show the empty view
		// again.
		keyword.setText("nothing like it");
		search.findViewById(R.id.searchButtonTrigger).performClick();
		Forum.await(() -> results.getCount() == 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void pickingAContactSuggestionSearchesForIt() throws Exception {
		// The installed contacts give the keyword field two suggestions once its adapter has
		// loaded.
		HostProvider.installContacts();
		forum.signIn("me@example.com", "Me");
		forum.post("bob@example.com", "me@example.com", 0, "Sums", "How to add?", "");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		AutoCompleteTextView keyword = (AutoCompleteTextView) search.findViewById(R.id.searchKeyword);
		Forum.await(() -> keyword.getAdapter() != null && keyword.getAdapter().getCount() == 2);

		// Setting the text to the first suggestion and then calling the item-click listener with
		// position 0 acts as a pick from the dropdown, and it must run a search that finds one
		// thread.
		keyword.setText((String) keyword.getAdapter().getItem(0));
		keyword.getOnItemClickListener().onItemClick(null, null, 0, 0);
		final ListView results = (ListView) search.findViewById(R.id.search_list_result);
		Forum.await(() -> results.getCount() == 1);
	}
}
