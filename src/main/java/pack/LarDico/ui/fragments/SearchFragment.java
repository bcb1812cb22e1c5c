/*
 * Runs a live dictionary search: each edit of the search box searches the database in the
 * activity's current language and refills the list, and a tapped result is opened by the activity.
 * currentSearch holds the last normalized query. The text watcher skips a search when the raw text
 * equals it, a language change re-runs it, and onPause hands it to the activity. Switching
 * language swaps the main language between the configured ones, relabels the two language views
 * and the optional flag, and animates them. onCreateView must run first, because it creates the
 * database, the adapter and the views the other methods use.
 */
package pack.LarDico.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pack.LarDico.R;
import pack.LarDico.Word;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDico.ui.WordAdapter;
import pack.LarDico.utils.AsciiUtils;

public class SearchFragment extends ListFragment {
    /**
     * Argument key read in onCreateView; its string, if present, becomes the initial text of the
     * search box.
     */
    public static final String SEARCH_EXTRA = "search_extra";

    private WordAdapter adapter;

    private LarousseDatabase database;
    private EditText search;

    private ImageView flagBubble;
    private Button switchButton;
    private TextView firstLanguage;
    private TextView secondLanguage;

    /**
     * Holds the normalized text of the last search, not the raw box text; it starts empty, so
     * hasActiveSearch is false before any typing.
     */
    private String currentSearch = "";

    /**
     * Inflate the View for the fragment based on layout XML
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
        final View view = inflater.inflate(R.layout.search, null, false);
        
        database = new LarousseDatabase(getActivity(), getString(R.string.constants_database_folder));
        // The list starts empty and is filled only by performSearch.
        adapter = new WordAdapter(getActivity(), new ArrayList<Word>(), database.getFavoritesIds());
        setListAdapter(adapter);
        
        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                final String text = s.toString();
                // Replacing the text fires the watcher again, but the second pass finds the text
                // already lowercase and stops, so it cannot loop. Typing "A" searches "A", the
                // text is then replaced by "a", and that replacement searches "a".
                if (!TextUtils.equals(text, text.toLowerCase())) {
                    s.replace(0, s.length(), text.toLowerCase());
                }
            }
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
    
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                final String searchString = s.toString();
                // Compares the raw text with the stored normalized text, so text that
                // normalization changes is searched again on every change.
                if (!TextUtils.equals(searchString, currentSearch)) {
                    performSearch(searchString);
                }
            }
        });

        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Hides the soft keyboard as soon as the search box loses focus.
                if (!hasFocus) {
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        // reset the search !
        final View clear = view.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                resetSearch();
            }
        });
	
        // manage the switch languages part
        firstLanguage = (TextView) view.findViewById(R.id.first_language);
        secondLanguage = (TextView) view.findViewById(R.id.second_language);
        switchButton = (Button) view.findViewById(R.id.switch_languages);
        // The switch button and the flag are optional in the layout, so each gets a listener only
        // if present; both switch with animation.
        if (switchButton != null) {
            switchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    switchLanguages(true);
                }
            });
        }
        flagBubble = (ImageView) view.findViewById(R.id.flag_bubble);
        if (flagBubble != null) {
            flagBubble.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    switchLanguages(true);
                }
            });
        }
	// setText fires the text watcher, so a passed-in search runs here, using the adapter and
	// database created above.
	if (getArguments() != null) {
	    final String searchText = getArguments().getString(SearchFragment.SEARCH_EXTRA);
	    if (searchText != null) {
		search.setText(searchText);
	    }
	}

        // Reapplies the activity's language, which refreshes the labels and the flag and runs the
        // stored search again.
        setLanguage(getLanguage());

	return view;
    }
    
    /**
     * An empty normalized query skips the database and yields an empty list. The normalized form
     * is stored as currentSearch before the adapter is refilled.
     */
    public void performSearch(final String searchString) {
        final String formattedString = AsciiUtils.convertNonAscii(searchString);
        List<Word> searchResult = new ArrayList<Word>();
        if (!TextUtils.isEmpty(formattedString)) {
            searchResult = database.search(getLanguage(), formattedString);
        }
        currentSearch = formattedString;
        adapter.clear();
        for (final Word word : searchResult) {
            adapter.add(word);
        }
        adapter.setHighlight(searchString.length()); // WARNING: raw length
    } 

    /**
     * setText fires the watcher, but the adapter and currentSearch are then emptied directly, so
     * the end state is empty whatever that search produced.
     */
    public void resetSearch() {
        search.setText("");
        adapter.clear();
        currentSearch = "";
    }

    public void setSearchText(final String searchText) {
        // The watcher fired by setText may search and store the normalized form, and the next line
        // then sets currentSearch to the text exactly as given.
        search.setText(searchText);
        currentSearch = searchText;
    }
  
    public boolean hasActiveSearch() {
        return !TextUtils.isEmpty(currentSearch);
    }

    public String getCurrentSearch() {
        return currentSearch;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final Word word = adapter.getItem(position);
        // The keyboard is hidden before the activity opens the word.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);    
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        ((AbstractMainActivity) getActivity()).openWord(word);
    }

    private String getLanguage() {
        return ((AbstractMainActivity) getActivity()).getLanguage();
    }

    /**
     * Set with one language (the main one) then the other is the opposite in constants
     */
    private void setLanguage(final String languageMain) {
        // With languages {X, Y}, main X gives other Y and main Y gives other X. With a single
        // entry the other equals the main one, and the labels are left untouched because of the
        // length check below.
        final String[] languages = getResources().getStringArray(R.array.constants_languages);
        final String otherLanguage;
        if (TextUtils.equals(languages[0], languageMain)) {
            otherLanguage = languages[languages.length - 1];
        } else {
            otherLanguage = languages[0];
        }
        ((AbstractMainActivity) getActivity()).setLanguage(languageMain);
        if (languages.length > 1) {
            // Text and flag resources are looked up by built names, e.g. "language_X" and
            // "flag_X_Y"; the flag name uses the order main then other.
            firstLanguage.setText(getResources().getIdentifier("language_"+languageMain, "string", getActivity().getPackageName()));
            secondLanguage.setText(getResources().getIdentifier("language_"+otherLanguage, "string", getActivity().getPackageName()));
            if (flagBubble != null) flagBubble.setImageResource(getResources().getIdentifier("flag_"+languageMain+"_"+otherLanguage, "drawable", getActivity().getPackageName()));
        }
        if (currentSearch != null) {
            // Re-runs the stored query, so the results match the new language.
            performSearch(currentSearch);
        }
    }

    private void switchLanguages(final boolean animate) {
        final String currentLanguage = getLanguage();
        final String[] languages = getResources().getStringArray(R.array.constants_languages);
        // Picks languages[1] when the current language is languages[0], otherwise languages[0];
        // setLanguage has already updated the labels before the animation starts.
        setLanguage(TextUtils.equals(languages[0], currentLanguage) ? languages[1] : languages[0]);
        if (animate) {
            final AnimationSet anim1 = new AnimationSet(true);
            final AnimationSet anim2 = new AnimationSet(true);

            // The pivot is at a fixed pixel point (50, 12) in each label, and the same rotation
            // object is shared by both sets.
            final RotateAnimation rotate0 = new RotateAnimation(0, 360, 50, 12);
            rotate0.setDuration(500);
            anim1.addAnimation(rotate0);
            anim2.addAnimation(rotate0);

            // The left edge of the second label within its parent: the first label slides right by
            // it and the second slides left by it, so they seem to trade places.
            final int XDelta = secondLanguage.getLeft();

            final TranslateAnimation travel1 = new TranslateAnimation(0, XDelta, 0, 0);
            final TranslateAnimation travel2 = new TranslateAnimation(0, -XDelta, 0, 0);
            travel1.setDuration(500);
            travel2.setDuration(500);
            travel1.setInterpolator(new DecelerateInterpolator());
            travel2.setInterpolator(new DecelerateInterpolator());
            anim1.addAnimation(travel1);
            anim2.addAnimation(travel2);

            // These sets have no fillAfter, so when they end the labels return to their laid-out
            // places, which already show the swapped text.
            firstLanguage.startAnimation(anim1);
            secondLanguage.startAnimation(anim2);

            // The flag is optional in the layout. Where there is one, it turns a half turn about
            // its centre. fillAfter keeps the end state, and 360° is the upright position.
            if (flagBubble == null) return;
            final RotateAnimation rotate = new RotateAnimation(180, 360,
                    flagBubble.getWidth() / 2, flagBubble.getHeight() / 2);
            rotate.setDuration(500);
            rotate.setInterpolator(new DecelerateInterpolator());
            rotate.setFillAfter(true);
            flagBubble.startAnimation(rotate);
       }
    }  

    /**
     * Gives the activity the current query before pausing, so it can be restored later.
     */
    @Override
    public void onPause() {
        ((AbstractMainActivity) getActivity()).setSearchText(currentSearch);
        super.onPause();
    }   
}
