/*
 * Hosts the dictionary's tabbed main screen: four radio-button tabs each swap a fragment into the
 * content area, and opening a word replaces that area with a ContentFragment. currentTabId holds
 * the checked tab, or -1 while a word is shown. That value decides how the back key behaves, what
 * state is saved, and whether openWord creates a fragment or pushes onto the one shown. Each
 * fragment is tagged with its source tab's id so leaving a word returns there. The language lives
 * in shared preferences.
 */
package pack.LarDico.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import pack.LarDico.R;
import pack.LarDico.Word;
import pack.LarDico.ui.fragments.ContentFragment;
import pack.LarDico.ui.fragments.FavoritesFragment;
import pack.LarDico.ui.fragments.HistoryFragment;
import pack.LarDico.ui.fragments.InfoFragment;
import pack.LarDico.ui.fragments.SearchFragment;

/**
 * This class describes main activity.
 */
public class AbstractMainActivity extends FragmentActivity {
	// Bundle keys
	public static final String BUNDLE_IS_TAB = "is_tab";
	public static final String BUNDLE_WORD = "word";
	public static final String BUNDLE_CONJUGATION = "conj";
	public static final String BUNDLE_CONJUGATION_HTML = "conj_html";
	public static final String BUNDLE_CURRENT_TAB = "current_tab";
	public static final String BUNDLE_SEARCH_TEXT = "search_text";
	public static final String BUNDLE_CURRENT_LANGUAGE = "language";

	// Internals
	private static final Map<Integer, String> FRAGMENTS = new HashMap<Integer, String>() {{
		// Maps each tab's radio button id to the fragment class it shows; its key set also drives
		// listener setup and check-state updates.
		put(R.id.search_tab, SearchFragment.class.getName());
		put(R.id.history_tab, HistoryFragment.class.getName());
		put(R.id.favorites_tab, FavoritesFragment.class.getName());
		put(R.id.info_tab, InfoFragment.class.getName());
	}};

	// Language
	public static final String LANGUAGE_PREFERENCES = "language.prefs";
	public static final String LANGUAGE = "language";
	public static final String LANGUAGE_FRENCH = "fr";

	// Members
	private FragmentManager manager;
	/**
	 * -1 means no tab is checked because a word view fills the content area.
	 */
	private int currentTabId = -1;
	/**
	 * Search text handed to the next search fragment that setCheckedTab creates; onCreate and
	 * exitContent clear it afterwards.
	 */
	private String searchText = "";
	private View tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null stops the framework from restoring saved fragments, so the screen is
		// rebuilt below from this activity's own bundle keys.
		super.onCreate(null);

		setContentView(R.layout.main_screen);
		manager = getSupportFragmentManager();
		tabs = findViewById(R.id.tabs);

		if(getApplication().getPackageName().equals("pack.LarDicoFR")) {
			findViewById(R.id.logo).setVisibility(View.GONE);
			findViewById(R.id.texte).setVisibility(View.GONE);
		}

		
		// Posting defers the margin math until layout has run, because before that the heights
		// read as 0. For example, a 1200 px screen, 150 px tabs and a 100 px logo give the logo a
		// top margin of 950 px.
		tabs.post(new Runnable() {
			@Override
			public void run() {
				// Height of the main screen = height of the screen
				int mainScreenHeight = findViewById(R.id.mainscreen).getHeight();
				
				// The height of the tabs
				int tabsHeight = tabs.getMeasuredHeight();

				// The logo sits right above the tabs
				ImageView logo = (ImageView)findViewById(R.id.logo);
				RelativeLayout.LayoutParams logo_params = (RelativeLayout.LayoutParams) logo.getLayoutParams();
				logo_params.topMargin = mainScreenHeight - tabsHeight - logo.getHeight(); 
				logo.setLayoutParams(logo_params);
				// The text image sits right above the tabs as well
				ImageView texte = (ImageView)findViewById(R.id.texte);
				RelativeLayout.LayoutParams texte_params = (RelativeLayout.LayoutParams) texte.getLayoutParams();
				texte_params.topMargin = mainScreenHeight - tabsHeight - texte.getHeight(); 
				texte.setLayoutParams(texte_params);
				
			}
		});

		for (int tabId : FRAGMENTS.keySet()) {
			findViewById(tabId).setOnClickListener(listener );
		}

		// Restores either a tab, plus its search text for the search tab, or an open word together
		// with the tab it was opened from.
		if(savedInstanceState != null) {
			boolean isTab = savedInstanceState.getBoolean(BUNDLE_IS_TAB, true);
			if (isTab) {
				int tabId = savedInstanceState.getInt(BUNDLE_CURRENT_TAB);
				if (tabId == R.id.search_tab && savedInstanceState.get(BUNDLE_SEARCH_TEXT) != null)
					searchText = savedInstanceState.getString(BUNDLE_SEARCH_TEXT);

				setCheckedTab(tabId, true, false);

			} else {
				// Set before openWord so that call sees a tab id other than -1 and creates a fresh
				// ContentFragment tagged with this source tab.
				currentTabId = savedInstanceState.getInt(BUNDLE_CURRENT_TAB);
				Word currentWord = savedInstanceState.getParcelable(BUNDLE_WORD);
				if (currentWord != null) {
					openWord(currentWord, savedInstanceState.getBoolean(BUNDLE_CONJUGATION, false),
					savedInstanceState.getString(BUNDLE_CONJUGATION_HTML));
				} else {
					// Saved word state without a word falls back to the search tab.
					setCheckedTab(R.id.search_tab, true, false);
				}
			}

			setLanguage(savedInstanceState.getString(BUNDLE_CURRENT_LANGUAGE));

		} else {
			setCheckedTab(R.id.search_tab, true, false);
		}
		// Cleared once the restored text has been copied into the search fragment's arguments.
		searchText = "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back is always consumed; other keys go to the system. Search clears an active search
		// before finishing, and a word view steps back through its HTML first and then returns to
		// its source tab. Other tabs go to search.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentTabId == R.id.search_tab) {
				SearchFragment fragment = (SearchFragment)manager.findFragmentById(R.id.content);
				if (fragment.hasActiveSearch()) {
					fragment.resetSearch();

				} else {
					finish();
				}

			} else if (currentTabId == -1) {
				ContentFragment fragment = (ContentFragment)manager.findFragmentById(R.id.content);
				if (!fragment.popHtml()) {
					// The tag holds the id of the tab the word was opened from, so that tab is
					// rebuilt, with animation.
					int sourceTabId = Integer.valueOf(fragment.getTag());
					manager.popBackStack();
					setCheckedTab(sourceTabId, true, true);
				}

			} else if (currentTabId == R.id.history_tab ||
					currentTabId == R.id.favorites_tab||
					currentTabId == R.id.info_tab) {
				setCheckedTab(R.id.search_tab, true, false);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves a tab id and any active search text, or, for a word view, the word, its
		// conjugation state and the source tab id parsed from the fragment tag.
		if (currentTabId != -1) {
			outState.putBoolean(BUNDLE_IS_TAB, true);
			outState.putInt(BUNDLE_CURRENT_TAB, currentTabId);
			if (currentTabId == R.id.search_tab) {
				SearchFragment fragment = (SearchFragment)manager.findFragmentById(R.id.content);
				if (fragment.hasActiveSearch())
					outState.putString(BUNDLE_SEARCH_TEXT, fragment.getCurrentSearch());
			}

		} else {
			outState.putBoolean(BUNDLE_IS_TAB, false);
			ContentFragment fragment = (ContentFragment)manager.findFragmentById(R.id.content);
			outState.putParcelable(BUNDLE_WORD, fragment.getLastWord());
			outState.putBoolean(BUNDLE_CONJUGATION, fragment.isConjugation());
			if (fragment.isConjugation())
				outState.putString(BUNDLE_CONJUGATION_HTML, fragment.getLastHtml());
			else
				outState.putString(BUNDLE_CONJUGATION_HTML, "");
			outState.putInt(BUNDLE_CURRENT_TAB, Integer.valueOf(fragment.getTag()));
		}

		outState.putString(BUNDLE_CURRENT_LANGUAGE, getLanguage());
	}

	public void openWord(Word word) {
		this.openWord(word, false, "");
	}

	public void openWord(Word word, Boolean isConjugation, String conjugationHtml) {
		if (currentTabId != -1) {
			// Runs transactions still queued, such as a tab switch, so this replace applies on top
			// of them.
			manager.executePendingTransactions();
			Fragment fragment = Fragment.instantiate(this, ContentFragment.class.getName());
			Bundle bundle = new Bundle();
			bundle.putParcelable(ContentFragment.WORD_EXTRA, word);
			bundle.putBoolean(ContentFragment.CONJUGATION_EXTRA, isConjugation);
			bundle.putString(ContentFragment.CONJUGATION_HTML_EXTRA, conjugationHtml);
			fragment.setArguments(bundle);
			FragmentTransaction ft = manager.beginTransaction();
			ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
			// The tag records the tab to return to; setCheckedTab(-1) then unchecks every tab and
			// enters word mode without switching fragments.
			ft.replace(R.id.content, fragment, String.valueOf(currentTabId));
			ft.addToBackStack(null).commit();
			setCheckedTab(-1, false, false);

		} else {
			// Already in word mode: the shown ContentFragment takes the new word itself, so no
			// fragment or back-stack entry is added.
			ContentFragment fragment = (ContentFragment)manager.findFragmentById(R.id.content);
			fragment.pushWord(word);
		}
	}

	public void exitContent(int desiredTab) {
		// Pops the word view's entry, then adds a fragment for the requested tab with empty search
		// text.
		manager.popBackStack();
		searchText = "";
		setCheckedTab(desiredTab, true, true);
	}

	private void setCheckedTab(int checkedTabId, boolean switchFragment, boolean isAnimation) {
		// Checks only the matching button; with -1 nothing matches, so every tab appears
		// unchecked.
		for (int tabId : FRAGMENTS.keySet()) {
			RadioButton button = (RadioButton)findViewById(tabId);
			button.setChecked(checkedTabId == tabId);
		}

		currentTabId = checkedTabId;
		if (switchFragment && checkedTabId != -1) {
			Bundle bundle = null;
			// Only non-empty search text produces arguments for the fragment being created.
			if (searchText != null && !TextUtils.isEmpty(searchText)) {
				bundle = new Bundle();
				bundle.putString(SearchFragment.SEARCH_EXTRA, searchText);
			}
			Fragment fragment = Fragment.instantiate(this, FRAGMENTS.get(currentTabId));
			fragment.setArguments(bundle);
			FragmentTransaction ft = manager.beginTransaction();
			if (isAnimation)
				ft.setCustomAnimations(R.anim.right_in, R.anim.right_out);
			ft.replace(R.id.content, fragment, String.valueOf(currentTabId));
			ft.addToBackStack(null).commit();
		}
	}

	public String getLanguage() {
		return getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE, LANGUAGE_FRENCH);
	}

	private void setLanguage() {
		// Stores the last code of the constants_languages array; onDestroy calls this, so later
		// reads of getLanguage return that code until it is changed.
		String[] languagesShortCodes = getResources().getStringArray(R.array.constants_languages);
		setLanguage(languagesShortCodes[languagesShortCodes.length - 1]);
	}

	public void setLanguage(String code) {
		// commit writes synchronously, so the value is stored before onDestroy returns.
		getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE)
		.edit().putString(LANGUAGE, code).commit();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			// Clicking the tab already checked does nothing. Otherwise all back-stack entries but
			// one are popped first; with 3 entries, 2 pops are requested.
			if (button.getId() != currentTabId) {
				int backStackCount = manager.getBackStackEntryCount() - 1;
				for (int i = 0; i < backStackCount; i++) {
					manager.popBackStack();
				}
				setCheckedTab(button.getId(), true, false);
			}
		}
	};

	@Override
	protected void onDestroy() {
		setLanguage();
		super.onDestroy();
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
}
