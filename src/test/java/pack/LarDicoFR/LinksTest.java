/*
 * Opens entries of the sample dictionary and feeds URLs straight to the WebView's client, the way
 * a tapped link would reach it. The tests then check which entry or page ContentFragment shows and
 * how Back walks through those pages. They also cover conjugation pages with their mode and
 * passive switches and the word's pronoun, sound links with their ask-first dialog and failure
 * toast, and the conjugation HTML that LarousseDatabase builds for other languages from small
 * databases the test writes.
 */
package pack.LarDicoFR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pack.LarDico.Word;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.ui.fragments.ContentFragment;
import pack.LarDico.ui.fragments.SearchFragment;

/** Links of the entries, as the WebView hands them to ContentFragment, and conjugation. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends MainScreenCase {

	/**
	 * Base of the in-app links on entry pages; what follows it picks the action, such as a keyword
	 * search, a conjugation or a sound.
	 */
	private static final String PAGE = "file:///android_asset/htmlfile/";
	/**
	 * The source the tests register with ShadowMediaPlayer; the sound link fra_chat is expected to
	 * play exactly this URL.
	 */
	private static final String VOICE = "http://voix.larousse.fr/francais/fra_chat.mp3";

	/**
	 * Types the word into the search field and opens the first result, so the entry shown is
	 * whatever sorts first for that text.
	 */
	private void open(String word) {
		// While an entry is shown the search field is not in the layout, so the search button
		// brings the search screen back first.
		if (activity.findViewById(R.id.search) == null) {
			activity.findViewById(R.id.search_button).performClick();
			idle();
		}
		((EditText) activity.findViewById(R.id.search)).setText(word);
		idle();
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		idle();
	}

	private boolean follow(String url) {
		WebView web = activity.findViewById(R.id.web);
		// Calls the client directly, with no page load. The result is true when the app took the
		// link itself and false when the WebView is left to load it.
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle();
		return handled;
	}

	private ContentFragment content() {
		return (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.title_content)).getText().toString();
	}

	@Test
	public void crossReferenceOpensTheEntryAndBackStepsThroughThePages() {
		open("chat");
		// The word in the path picks the entry, and the #sens fragment does not stop it from
		// resolving.
		assertTrue(follow("file:///dictionnaires/francais/chien/113#sens"));
		assertEquals("chien", content().getLastWord().getWord());
		assertTrue(page().contains("gardien de la maison"));

		// The percent-escaped UTF-8 path decodes to été, which the assertion below expects.
		assertTrue(follow("file:///dictionnaires/francais/%C3%A9t%C3%A9/124"));
		assertEquals("été", content().getLastWord().getWord());
		// Switching option pages on the same word does not add a Back step: the first Back below
		// goes straight to chien.
		activity.findViewById(R.id.options_homonym).performClick();
		idle();

		back();
		assertEquals("chien", content().getLastWord().getWord());
		back();
		assertEquals("chat", content().getLastWord().getWord());
		assertTrue(page().contains("Petit mammifère carnivore"));
		back();
		// Three Backs after three entries leave the entry pages for the search screen.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SearchFragment);
	}

	@Test
	public void keywordLinksSearchTheCanonicalForm() {
		open("chat");
		// The keyword after '?' is an inflected form, chevaux, and the entry opened is its base
		// word, cheval.
		assertTrue(follow(PAGE + "hypertext_S?chevaux"));
		assertEquals("cheval", content().getLastWord().getWord());
		assertTrue(follow(PAGE + "?%C3%A9t%C3%A9"));
		assertEquals("été", content().getLastWord().getWord());
		// A keyword with no match leaves the current entry, été, in place.
		assertTrue(follow(PAGE + "?qwerty"));
		assertEquals("été", content().getLastWord().getWord());
		// External links are not handled, so the WebView loads them itself.
		assertFalse(follow("https://www.example.org/"));
	}

	@Test
	public void conjugationPageModesAndPassiveForm() {
		open("oser");
		// On a verb entry, "?1" replaces the definition with the conjugation page. It shows the
		// conjugation panel, hides the options panel and checks Indicatif.
		assertTrue(follow(PAGE + "?1"));
		assertEquals(activity.getString(R.string.conjugation), title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.conjugation_panel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.options_panel).getVisibility());
		RadioButton indicatif = activity.findViewById(R.id.mode_indicatif);
		assertEquals("Indicatif", indicatif.getText().toString());
		assertTrue(indicatif.isChecked());
		assertTrue(page().contains("<h1>oser</h1>"));
		assertTrue(page().contains("<li><em>j'</em>ose</li>"));
		assertTrue(page().contains("<h3>imparfait</h3>"));

		activity.findViewById(R.id.mode_imperatif).performClick();
		idle();
		// The imperative lists its three forms without pronouns.
		assertTrue(page().contains("<li>ose</li><li>osons</li><li>osez</li>"));
		assertTrue(((RadioButton) activity.findViewById(R.id.mode_imperatif)).isChecked());
		activity.findViewById(R.id.mode_participe).performClick();
		idle();
		assertTrue(page().contains("<li>osant</li>"));

		// The form switch asks for the passive; oser has none, so the page shows the
		// no_passive_form message.
		activity.findViewById(R.id.conjugation_form).performClick();
		idle();
		assertTrue(page().contains(activity.getString(R.string.no_passive_form)));

		// Four Backs undo the passive switch, the two mode switches and the conjugation page
		// itself, so each of them counted as a page, unlike the homonym option.
		for (int page = 0; page < 4; page++) back();
		assertTrue(page().contains("Avoir l'audace"));
		assertEquals(activity.getString(R.string.definition), title());
	}

	@Test
	public void pronounElidesBeforeVowelsAndMuteH() {
		open("hache");
		// The text after the number names the verb to conjugate, so the hache entry opens hacher.
		follow(PAGE + "?2conjugaisonhacher");
		assertEquals("hacher", content().getLastWord().getWord());
		// hacher and hâter keep "je" before h, while habiter below takes "j'".
		assertTrue(page().contains("<li><em>je</em>hache</li>"));
		activity.findViewById(R.id.conjugation_form).performClick();
		idle();
		// In the passive the pronoun stands before "suis", so it is "je" whatever the verb begins
		// with.
		assertTrue(page().contains("<li><em>je</em>suis haché</li>"));

		open("habiter");
		follow(PAGE + "?3");
		assertTrue(page().contains("<li><em>j'</em>habite</li>"));
		open("hâter");
		follow(PAGE + "?4");
		assertTrue(page().contains("<li><em>je</em>hâte</li>"));
	}

	@Test
	public void conjugationPageSurvivesRotation() {
		open("oser");
		follow(PAGE + "?1");
		// Rebuilding the activity must restore the conjugation page, its title and the
		// isConjugation state.
		rotate();
		assertTrue(page().contains("<li><em>j'</em>ose</li>"));
		assertEquals(activity.getString(R.string.conjugation), title());
		assertTrue(content().isConjugation());

		// Back still reaches the definition after the rebuild, so the page history survived it.
		// The star then marks the restored entry.
		back();
		assertTrue(page().contains("Avoir l'audace"));
		activity.findViewById(R.id.favorite_button).performClick();
		assertTrue(new LarousseDatabase(activity, "FR").isFavorite(content().getLastWord().getId()));
	}

	@Test
	public void soundAsksThenPlaysAndDontAskSkipsTheQuestion() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Keeps every MediaPlayer the app creates, so the test can count plays and inspect their
		// state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Gives VOICE a length of 1000 ms and no preparation delay, so playing it can reach
		// STARTED within one idle().
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		open("chat");

		assertTrue(follow(PAGE + "fra_chat"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.play_sound_dont_ask)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals(DataSource.toDataSource(VOICE), shadowOf(players.get(0)).getDataSource());

		follow(PAGE + "fra_chat");
		// No new dialog appears the second time, yet a second player is created, so the answer was
		// remembered and playback ran straight away.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, players.size());
	}

	@Test
	public void soundFailureShowsTheNoNetworkToastAndNoKeepsSilent() {
		// Makes any player given VOICE as its source throw this IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(VOICE), new IOException("no network"));
		open("chat");
		follow(PAGE + "fra_chat");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

		// Without the reset, the toast from the first half would still be the latest one.
		ShadowToast.reset();
		follow(PAGE + "fra_chat");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Answering No shows no toast at all, not even the no-network one.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherLanguagesHaveTheirOwnConjugationPages() {
		// Writes small es, de and en databases into the dictionary folder, each with the verb
		// tables and columns that the getConjugation calls below read for that language.
		File folder = new File(LarousseDatabase.getDatabasePath("FR"));
		SQLiteDatabase es = SQLiteDatabase.openOrCreateDatabase(new File(folder, "Larousseh_es.db"), null);
		es.execSQL("CREATE TABLE detail_verbe (id_detail_verbe INTEGER, id_verbe INTEGER, active_passive INTEGER)");
		es.execSQL("CREATE TABLE detail_conj (det_verbe INTEGER, mode INTEGER, temps INTEGER, ps1, ps2, ps3, pp1, pp2, pp3)");
		es.execSQL("CREATE TABLE mode (id_mode INTEGER, nom_mode TEXT)");
		es.execSQL("CREATE TABLE temps (id_temps INTEGER, nom_temps TEXT)");
		es.execSQL("INSERT INTO detail_verbe VALUES (1, 7, 1)");
		es.execSQL("INSERT INTO detail_conj VALUES (1, 1, 1, 'hablo', 'hablas', 'habla', 'hablamos', 'habláis', 'hablan')");
		es.execSQL("INSERT INTO mode VALUES (1, 'indicativo')");
		es.execSQL("INSERT INTO temps VALUES (1, 'presente')");
		es.close();
		SQLiteDatabase de = SQLiteDatabase.openOrCreateDatabase(new File(folder, "Larousses_de.db"), null);
		de.execSQL("CREATE TABLE detail_verbe (id_verbe INTEGER, part_present TEXT, part_passe TEXT)");
		de.execSQL("INSERT INTO detail_verbe VALUES (8, 'spielend', 'gespielt')");
		de.close();
		SQLiteDatabase en = SQLiteDatabase.openOrCreateDatabase(new File(folder, "Larousses_en.db"), null);
		en.execSQL("CREATE TABLE detail_verbe (id_verbe INTEGER, libelle, single_present, single_past, present_participle, past_participle)");
		en.execSQL("INSERT INTO detail_verbe VALUES (9, 'sing', 'sings', 'sang', 'singing', 'sung')");
		en.close();

		LarousseDatabase database = new LarousseDatabase(activity, "FR");
		String spanish = database.getConjugation(1, 1, 7, "es", new Word(7, "hablar", "v.", "es", null));
		// Spanish gets one tense block holding six person forms, each labelled with its person.
		assertTrue(spanish.contains("<h3>presente</h3><ul><li><em>1re p. sg.</em>hablo</li>"));
		String german = database.getConjugation(1, 21, 8, "de", new Word(8, "spielen", "v.", "de", null));
		// German is shown only as the two participles, under French headings.
		assertTrue(german.contains("<h3>Participe présent</h3><ul><li>spielend</li></ul><h3>Participe passé</h3><ul><li>gespielt</li></ul>"));
		String english = database.getConjugation(1, 1, 9, "en", new Word(9, "sing", "v.", "en", null));
		// English lists the preterite from the single_past column.
		assertTrue(english.contains("<h3>Preterite</h3><ul><li>sang</li></ul>"));
	}
}
