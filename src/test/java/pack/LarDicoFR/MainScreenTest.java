/*
 * Drives the main screen on the sample dictionary by typing into the search field, clicking list
 * rows, tabs and dialog buttons, and idling the main looper after each step. The tests read back
 * the fragment in R.id.content, its list adapter, the page in the WebView and the favourites and
 * history stored through LarousseDatabase. They also check Back handling, restoring state after a
 * rotation, a Word passing through a Parcel, and moving the history and favourite tables of an old
 * app database to the current ones.
 */
package pack.LarDicoFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pack.LarDico.Word;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.database.LarousseHelper;
import pack.LarDico.ui.fragments.ContentFragment;
import pack.LarDico.ui.fragments.FavoritesFragment;
import pack.LarDico.ui.fragments.HistoryFragment;
import pack.LarDico.ui.fragments.SearchFragment;

/** The dictionary screens on the installed sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenCase {

	/**
	 * Whichever fragment fills the content area at the moment: search, an entry, favourites or
	 * history.
	 */
	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/**
	 * Reads the list of the current fragment, so it follows tab and page changes.
	 */
	private ListAdapter list() {
		return ((ListView) content().getView().findViewById(android.R.id.list)).getAdapter();
	}

	/**
	 * The search runs on text change; idle() lets its results reach the list.
	 */
	private void type(String text) {
		((EditText) activity.findViewById(R.id.search)).setText(text);
		idle();
	}

	/**
	 * Passing null as the view is enough to fire the list's item click.
	 */
	private void click(int position) {
		ListView listView = content().getView().findViewById(android.R.id.list);
		listView.performItemClick(null, position, position);
		idle();
	}

	private void tab(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Answers the latest alert, which is the confirmation raised by the click just before.
	 */
	private void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void searchListsMatchingEntriesInLowerCase() {
		type("CH");
		EditText search = activity.findViewById(R.id.search);
		// Typed text is lowercased in the field itself: "CH" becomes "ch".
		assertEquals("ch", search.getText().toString());
		assertEquals(3, list().getCount());
		View row = list().getView(0, null, null);
		assertEquals("chat", ((TextView) row.findViewById(R.id.word)).getText().toString());
		assertEquals("n.m.", ((TextView) row.findViewById(R.id.type)).getText().toString());
		// The options column lists one label for each extra page the entry has; the second row has
		// none, so it is empty.
		assertEquals("Expr. Syn. Hom. Ct. ", ((TextView) row.findViewById(R.id.options)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.favorite_icon).getVisibility());
		Spanned word = (Spanned) ((TextView) row.findViewById(R.id.word)).getText();
		ForegroundColorSpan span = word.getSpans(0, 4, ForegroundColorSpan.class)[0];
		// The highlight span covers the matched prefix: "ch" ends it at 2.
		assertEquals(2, word.getSpanEnd(span));
		assertEquals("", ((TextView) list().getView(1, null, null).findViewById(R.id.options)).getText().toString());
	}

	@Test
	public void accentedQueryNoResultAndClear() {
		// An unaccented query finds the accented entry, as with the folding that convertNonAscii
		// does.
		type("ete");
		assertEquals("été", ((Word) list().getItem(0)).getWord());
		type("\u00e9to");
		assertEquals("étoile", ((Word) list().getItem(0)).getWord());
		type("qwerty");
		assertEquals(0, list().getCount());
		// An empty query shows no rows rather than the whole dictionary.
		type("");
		assertEquals(0, list().getCount());

		type("pomme");
		// Clear empties the field and the list and ends the active search.
		activity.findViewById(R.id.clear).performClick();
		assertEquals("", ((EditText) activity.findViewById(R.id.search)).getText().toString());
		assertEquals(0, list().getCount());
		assertFalse(((SearchFragment) content()).hasActiveSearch());
	}

	@Test
	public void entryShowsItsDefinitionAndOptions() {
		type("chat");
		click(0);
		assertTrue(content() instanceof ContentFragment);
		assertTrue(page().contains("Petit mammifère carnivore domestique"));
		assertEquals(activity.getString(R.string.definition), ((TextView) activity.findViewById(R.id.title_content)).getText().toString());
		// Each option button is enabled only when the entry has that page: chat has expressions
		// but no difficulty page.
		assertTrue(activity.findViewById(R.id.options_expression).isEnabled());
		assertFalse(activity.findViewById(R.id.options_difficulty).isEnabled());

		// An option swaps the page and the title and checks its radio button, all in one click.
		activity.findViewById(R.id.options_synonym).performClick();
		assertTrue(page().contains("matou, minet"));
		assertEquals(activity.getString(R.string.synonyme), ((TextView) activity.findViewById(R.id.title_content)).getText().toString());
		assertTrue(((RadioButton) activity.findViewById(R.id.options_synonym)).isChecked());

		// Back from an entry opened by search returns to search with the search tab checked.
		back();
		assertTrue(content() instanceof SearchFragment);
		assertTrue(((RadioButton) activity.findViewById(R.id.search_tab)).isChecked());

		type("pomme");
		click(0);
		assertTrue(activity.findViewById(R.id.options_definition).isEnabled());
		assertFalse(activity.findViewById(R.id.options_expression).isEnabled());
	}

	@Test
	public void favouritesToggleListOpenAndClearAfterOk() {
		type("chat");
		click(0);
		View star = activity.findViewById(R.id.favorite_button);
		// Each click toggles the favourite for id 111, chat's id. Three clicks leave it marked.
		star.performClick();
		LarousseDatabase database = new LarousseDatabase(activity, "FR");
		assertTrue(database.isFavorite(111));
		star.performClick();
		assertFalse(database.isFavorite(111));
		star.performClick();

		back();
		type("ch");
		// The row of a favourite entry shows the star icon.
		assertEquals(View.VISIBLE, list().getView(0, null, null).findViewById(R.id.favorite_icon).getVisibility());

		tab(R.id.favorites_tab);
		assertTrue(content() instanceof FavoritesFragment);
		assertEquals(1, list().getCount());
		click(0);
		assertTrue(page().contains("Petit mammifère carnivore domestique"));
		// Back returns to the list the entry was opened from, here the favourites.
		back();
		assertTrue(content() instanceof FavoritesFragment);

		content().getView().findViewById(R.id.clear).performClick();
		// No leaves the favourites untouched; OK clears both the list and the stored table.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, database.getFavorites().size());
		content().getView().findViewById(R.id.clear).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list().getCount());
		assertEquals(0, database.getFavorites().size());
	}

	@Test
	public void historyKeepsEachEntryOnceNewestFirst() {
		// Opening chat again moves it back to the top without a second row, so there are two rows
		// with chat first.
		for (String query : new String[] { "chat", "pomme", "chat" }) {
			type(query);
			click(0);
			back();
		}
		tab(R.id.history_tab);
		assertTrue(content() instanceof HistoryFragment);
		assertEquals(2, list().getCount());
		assertEquals("chat", ((Word) list().getItem(0)).getWord());
		assertEquals("pomme", ((Word) list().getItem(1)).getWord());

		click(1);
		assertTrue(page().contains("Fruit du pommier"));
		back();
		content().getView().findViewById(R.id.clear).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list().getCount());
		assertEquals(0, new LarousseDatabase(activity, "FR").getHistory().size());
	}

	@Test
	public void infoShowsTheAboutPage() throws Exception {
		tab(R.id.info_tab);
		WebView web = activity.findViewById(R.id.info_web_view);
		// The info tab loads the bundled about page, and the asset must exist.
		assertEquals("file:///android_asset/about/index.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(activity.getAssets().open("about/index.html"));
	}

	@Test
	public void backGoesFromTabToSearchThenClearsTheSearchThenExitsAndOtherKeysPassOn() {
		tab(R.id.history_tab);
		tab(R.id.favorites_tab);
		// Back from a tab other than search goes back to search, not to the tab shown before it.
		back();
		assertTrue(content() instanceof SearchFragment);
		type("chat");
		// With a search active, Back clears it and keeps the activity open.
		back();
		assertFalse(((SearchFragment) content()).hasActiveSearch());
		assertFalse(activity.isFinishing());
		// Keys other than Back are not taken, so onKeyDown returns false.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Back on an empty search screen finishes the activity.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsTabSearchAndOpenWord() {
		type("ch");
		// A rotation keeps the typed text and its three results, the chosen tab, and an open entry
		// with its page and language.
		rotate();
		assertEquals("ch", ((EditText) activity.findViewById(R.id.search)).getText().toString());
		assertEquals(3, list().getCount());

		tab(R.id.history_tab);
		rotate();
		assertTrue(content() instanceof HistoryFragment);
		assertTrue(((RadioButton) activity.findViewById(R.id.history_tab)).isChecked());

		tab(R.id.search_tab);
		type("chat");
		click(0);
		rotate();
		assertEquals("chat", ((ContentFragment) content()).getLastWord().getWord());
		assertTrue(page().contains("Petit mammifère carnivore domestique"));
		assertEquals("fr", activity.getLanguage());
		back();
		assertTrue(content() instanceof SearchFragment);
	}

	@Test
	public void wordSurvivesParcelling() {
		// Covers a Word with options and a Word whose options are null, since the parcel has to
		// keep the null.
		for (Word.Options options : new Word.Options[] { new Word.Options(true, false, true, false, true), null }) {
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(new Word(111, "chat", "n.m.", "fr", options), 0);
			// Rewinds the parcel to its start so the read sees what was just written.
			parcel.setDataPosition(0);
			Word word = parcel.readParcelable(Word.class.getClassLoader());
			assertEquals(111, word.getId());
			assertEquals("chat", word.getWord());
			assertEquals("n.m.", word.getType());
			assertEquals("fr", word.getLanguage());
			// Three true flags come back as three labels.
			assertEquals(options == null ? null : "Expr. Syn. Ct. ", word.getOptions() == null ? null : word.getOptions().toString());
			parcel.recycle();
		}
	}

	@Test
	public void upgradeMovesLegacyHistoryAndFavourites() throws Exception {
		// Builds an old app database with the legacy Historic and Favoris tables and version 2.
		SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("AppLarousse.db"), null);
		// Drops the current tables left by the screen that setUp opened, so only the legacy ones
		// remain.
		legacy.execSQL("DROP TABLE IF EXISTS history");
		legacy.execSQL("DROP TABLE IF EXISTS favorites");
		legacy.execSQL("CREATE TABLE Historic (id INTEGER PRIMARY KEY, article INTEGER, word TEXT)");
		// A legacy word column may hold the word and its type joined by '|'; the upgrade is
		// expected to split "chat|n.m." into chat and n.m.
		legacy.execSQL("INSERT INTO Historic VALUES (1, 111, 'chat|n.m.'), (2, 175, 'pomme')");
		legacy.execSQL("CREATE TABLE Favoris (id INTEGER PRIMARY KEY, article INTEGER, word TEXT, language INTEGER)");
		legacy.execSQL("INSERT INTO Favoris VALUES (1, 124, 'été', 0)");
		legacy.setVersion(2);
		legacy.close();
		// Resets the helper so the next open finds version 2 and runs the upgrade.
		AppTestSupport.newProcess();

		LarousseDatabase database = new LarousseDatabase(RuntimeEnvironment.getApplication(), "FR");
		List<Word> history = database.getHistory();
		assertEquals(2, history.size());
		// The order of the moved rows is not fixed, so chat and pomme are picked by id.
		Word chat = history.get(history.get(0).getId() == 111 ? 0 : 1);
		Word pomme = history.get(history.get(0).getId() == 111 ? 1 : 0);
		assertEquals("chat", chat.getWord());
		assertEquals("n.m.", chat.getType());
		assertEquals("pomme", pomme.getWord());
		assertEquals("fr", pomme.getLanguage());
		assertEquals("été", database.getFavorites().get(0).getWord());
		assertTrue(database.isFavorite(124));
		SQLiteDatabase upgraded = LarousseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// After the upgrade neither legacy table is left in the database.
		assertFalse(upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('Historic','Favoris')", null).moveToFirst());
	}
}
