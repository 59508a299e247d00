/*
 * Exercises two list adapters inside a plain Activity: ContactsFilterAdapter's text filter and its
 * row views, and PostListAdapter's inflation of new rows and reuse of recycled ones.
 */
package com.elnerix.askapp.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;
import com.elnerix.askapp.model.PersonModel;
import com.elnerix.askapp.model.PostDetailsModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void contactsFilterKeepsPeopleWhoseNameOrEmailStartsWithTheText() {
		ContactsFilterAdapter adapter = new ContactsFilterAdapter(activity, R.layout.person_layout,
				Arrays.asList(new PersonModel("Bob Smith", "bob@example.com"),
						new PersonModel("Ann", "smith@example.com"), new PersonModel("Cy", "cy@example.com")));
		// Filtering runs asynchronously, so the count is awaited. "SMI" keeps only Ann, whose
		// email starts with smith@, and drops Bob Smith, whose name starts with Bob; prefix
		// matching ignores case.
		adapter.getFilter().filter("SMI");
		Forum.await(() -> adapter.getCount() == 1);
		assertEquals("Ann", adapter.getItem(0).getName());
		// "b" keeps Bob Smith once although both his name and his email match.
		adapter.getFilter().filter("b");
		Forum.await(() -> adapter.getCount() == 1 && adapter.getItem(0).getName().equals("Bob Smith"));
		TextView email = (TextView) adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.email);
		assertEquals("bob@example.com", email.getText().toString());
	}

	@Test
	public void postListRowsAreInflatedAndReused() {
		PostListAdapter adapter = new PostListAdapter(activity,
				Arrays.asList(new PostDetailsModel(), new PostDetailsModel()));
		// A new row is inflated when no view is passed, and its id is set to its position, 1.
		android.view.View row = adapter.getView(1, null, null);
		assertEquals(1, row.getId());
		assertEquals("Hi ", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		// A passed-in row is returned as is and its id is reset to the new position, 0.
		assertEquals(row, adapter.getView(0, row, null));
		assertEquals(0, row.getId());
	}
}
