/*
 * Shows a dictionary entry or conjugation table in a WebView and keeps a back history of the pages
 * shown. onCreateView wires the views, opens the database and pushes the first word. pushWord
 * fills a raw template with the word's option HTML, and showHtml rewrites that markup, can push it
 * onto the htmls stack, and loads it. Taps on links inside the page come back through
 * ArticleWebViewClient, which parses the URL and then pushes another word, searches a keyword,
 * opens showConjugation, or plays a pronunciation. The htmls and words stacks stay in step because
 * each page pushed with a non-null word has exactly one matching entry in words.
 */
package pack.LarDico.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Stack;

import net.sourceforge.jtpl.Jtpl;

import pack.LarDico.R;
import pack.LarDico.Word;
import pack.LarDico.database.LanguageConstants;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDico.utils.AsciiUtils;

/** Fragment which display the word's html content. */
public class ContentFragment extends Fragment {

	/**
	 * Filled in rawPlaySound with a language folder name and a sound id, in that order.
	 */
	private static final String SOUND_TEMPLATE = "http://voix.larousse.fr/%s/%s.mp3";

	/**
	 * Bundle keys read in onCreateView: the Parcelable Word shown first, a flag to open straight
	 * on a conjugation page, and that page's ready-made HTML.
	 */
	public static final String WORD_EXTRA = "word_extra";
	public static final String CONJUGATION_EXTRA = "conj_extra";
	public static final String CONJUGATION_HTML_EXTRA = "conj_html_extra";

	private static final int[] CONJUGATION_BUTTON_IDS = {
		R.id.mode_indicatif, R.id.mode_subjonctif, R.id.mode_conditionnel,
		R.id.mode_imperatif, R.id.mode_infinitif, R.id.mode_participe
	};

	/**
	 * Each button's tag is an option name; refreshOptionPanel passes it to Word.checkOption and,
	 * on click, to pushWord as the option.
	 */
	private static final int[] OPTIONS_BUTTON_IDS = {
		R.id.options_definition, R.id.options_expression, R.id.options_difficulty,
		R.id.options_synonym, R.id.options_homonym, R.id.options_citation
	};

	/**
	 * Set to true once the user ticks the checkbox in the play-sound dialog and confirms, after
	 * which sounds play without asking.
	 */
	private static final String PLAY_SOUND_DONT_ASK = "play-sound-dont-ask";

	/**
	 * Set by showConjugation and by the conjugation branch of onCreateView; cleared by pushWord,
	 * the two-argument showHtml and any page shown with a word.
	 */
	private boolean isConjugation = false;
	private LarousseDatabase database;
	private WebView web;
	private ImageView favorite;

	private TextView title;

	private View conjugationPanel;
	private View conjugationForm;
	private View optionsPanel;

	/**
	 * Back stack of rendered pages, each paired with the word it shows, or with null for a
	 * conjugation page.
	 */
	private Stack<Pair<Word, String>> htmls = new Stack<Pair<Word, String>>();
	/**
	 * Words whose pages were pushed; the top entry is the word the favorite button acts on.
	 */
	private Stack<Word> words = new Stack<Word>();
	
	/**
	 * Both are set in setLanguage from the word being shown; languageSecond is the other
	 * dictionary language used for cross-language searches.
	 */
	private String languageMain;
	private String languageSecond;

	/**
	 * Option last rendered, such as "definition"; refreshOptionPanel checks the radio button whose
	 * tag matches it.
	 */
	private String currentOption;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content, null, false);
		web = (WebView) view.findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDefaultTextEncodingName("utf-8");

		// Every link tapped in the page is routed back into this fragment through this client.
		web.setWebViewClient(new ArticleWebViewClient());
		
		// Hides the on-screen zoom buttons but keeps pinch zoom: from Honeycomb on through the
		// public setter, and on older versions through getZoomButtonsController looked up by
		// reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new Runnable() {
				@Override
				public void run() {
					web.getSettings().setDisplayZoomControls(false);
				}
	        }.run();
		} else {	
			try {
				ZoomButtonsController zoomController = (ZoomButtonsController) web.getClass().getMethod("getZoomButtonsController").invoke(web, (Object[])null);
	            zoomController.getContainer().setVisibility(View.GONE);
	            zoomController.getContainer().setEnabled(false);
	        } catch (Exception e) {
	            Log.e(ContentFragment.class.getName(), e.getMessage());
	        }
		}
		
		view.findViewById(R.id.search_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AbstractMainActivity) getActivity()).exitContent(R.id.search_tab);
			} 
		});

		favorite = ((ImageView) view.findViewById(R.id.favorite_button));
		favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the favorite state of the top word and swaps the icon, so it always
				// shows the action the next tap will perform.
				Word word = words.peek();
				if (database.isFavorite(word.getId())) {
					database.removeFromFavorites(word.getId());
					favorite.setImageResource(R.drawable.btn_favorite_add);
				} else {
					database.addToFavorites(word);
					favorite.setImageResource(R.drawable.btn_favorite_remove);
				}
			}
		});

		title = ((TextView) view.findViewById(R.id.title_content));

		conjugationPanel = view.findViewById(R.id.conjugation_panel);
		conjugationForm = view.findViewById(R.id.conjugation_form);
		optionsPanel = view.findViewById(R.id.options_panel);

		// The word argument must be present, and the database must exist before pushWord, which
		// reads and writes it.
		Word word = getArguments().getParcelable(WORD_EXTRA);
		database = new LarousseDatabase(getActivity(), getString(R.string.constants_database_folder));
		pushWord(word);

		// The conjugation page is pushed above the definition, so going back returns to it. Like
		// every conjugation page it is pushed with a null word, which keeps its title.
		if (getArguments().getBoolean(CONJUGATION_EXTRA, false)) {
			title.setText(R.string.conjugation);
			showHtml(null, getArguments().getString(CONJUGATION_HTML_EXTRA), true);
			isConjugation = true;
		}

		return view;
	}

	/**
	 * Opens a new page for the word with the "definition" option, pushing it onto both stacks.
	 */
	public void pushWord(Word word) {
		pushWord(word, "definition", true);
		isConjugation = false;
    }

	/**
	 * Stack.peek throws EmptyStackException if nothing has been pushed yet.
	 */
	public Word getLastWord() {
		return words.peek();
	}

	/**
	 * Returns the top page's HTML after the rewrites done in showHtml.
	 */
	public String getLastHtml(){
		return htmls.peek().second;
	}

	public boolean isConjugation() {
		return isConjugation;
	}

    /** Push a word into history. */
	public void pushWord(Word word, String option, boolean isAdd){
		// The HTML is built before the stacks change, and the database history records the word on
		// every call, option switches included.
		String html = generateContentHtml(word, option);
		// An option re-renders the current word without a page entry, so the word is not pushed
		// again.
		if (isAdd) words.push(word);
		database.addToHistory(word);
		currentOption = option;
		showHtml(word, html, isAdd);
	}

	/** Remove current html and show the previous. Return <code>true</code> if we showed the previous and <code>false</code> if history is empty */
	public boolean popHtml() {
		// Only a page that carries a word has a matching words entry, so only then is words
		// popped; for pages [A, conj, B], popping B removes word B and shows conj, and popping
		// conj then shows A with words left at [A].
		Pair<Word, String> html = htmls.pop();
		if (html.first != null) {
			if (words.isEmpty()) return false;
			words.pop();
		}
		// When the last page is popped nothing is shown, and false tells the caller the history is
		// used up; a further call throws EmptyStackException from Stack.pop.
		boolean empty = htmls.empty();

		if(!empty){
			// Redisplays the page without pushing it again.
			showHtml(htmls.peek().first, htmls.peek().second);
		}
		return !empty;
	}

	/** Show the html from previous view */
    private void showHtml(Word word, String html) {
    	showHtml(word, html, false);
    	isConjugation = false;
	}

    /** If <code>addToStack</code> is <code>true</code> then html is pushed onto stack */
	private void showHtml(Word word, String html, boolean addToStack) {
		// Only the ".gif" extension is rewritten, so words such as "gifle" are left as they are.
		html = html.replaceAll("\\.gif", ".png");
		html = replaceGreekSimbolsCodeToUnicode(html);

		// The rewritten HTML is what gets stacked, so pages restored by popHtml are already
		// converted.
		if (addToStack) htmls.push(new Pair<Word, String>(word, html));

        // Only a page with a word refreshes the language, favorite icon, title and options; a
        // conjugation page passes null and keeps the panel and title its caller set.
        if(word != null){
	        isConjugation = false;

	        setLanguage(word.getLanguage());

			favorite.setVisibility(View.VISIBLE);
			conjugationPanel.setVisibility(View.GONE);

			favorite.setImageResource(database.isFavorite(word.getId()) ? R.drawable.btn_favorite_remove : R.drawable.btn_favorite_add);
			title.setText(getString(R.string.definition));
			refreshOptionPanel(word, currentOption);
        }
		// Relative paths in the page resolve under the assets htmlfile folder.
		web.loadDataWithBaseURL("file:///android_asset/htmlfile/", html, "text/html", "utf-8", null);
	}
	
	/**
	 * Each pass takes the first "&#x...;" hex entity, turns it into one char and replaces every
	 * copy of it, so the loop ends once no "&#x" is left. For example, "&#x3B1;" gives ex "3B1",
	 * which parses to char 0x3B1. Every "&#x" must be closed by ';' and hold hex digits; otherwise
	 * charAt or parseInt throws.
	 */
	private String replaceGreekSimbolsCodeToUnicode(String html) {
		while( html.contains("&#x") ) {
			int begin = html.indexOf("&#x");
			
			// The scan starts at the 'x' and stops at the first ';' after it.
			int end = begin + 2;
			while(';' != html.charAt(end)){
				end++;
			}
			
			String simbol = html.substring(begin, end) + ";";
			String ex = simbol.substring(3, simbol.length() - 1);
			char aChar = (char)Integer.parseInt(ex, 16);
			
			// A parsed entity holds only '&', '#', 'x', hex digits and ';', none of them regex
			// metacharacters, so replaceAll matches it literally.
			html = html.replaceAll(simbol, String.valueOf(aChar));
		}
		return html;
	}

	/**
	 * A word with null options hides the panel; otherwise each button gets the shared listener, is
	 * checked when its tag equals option, and is enabled only if the word supports that tag.
	 */
	private void refreshOptionPanel(final Word word, String option) {
		if (word.getOptions() != null) {
    		optionsPanel.setVisibility(View.VISIBLE);

    		OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentOption = v.getTag().toString();
					pushWord(word, v.getTag().toString(), false);
					// This runs after pushWord, so the button label replaces the definition title
					// that showHtml just set.
					title.setText(((RadioButton)v).getText().toString());
				}
			};

			RadioButton button;
			for (int buttonId: OPTIONS_BUTTON_IDS) {
				button = (RadioButton)optionsPanel.findViewById(buttonId);
				button.setOnClickListener(clickListener);
				button.setChecked(TextUtils.equals(option, button.getTag().toString()));
				button.setEnabled(word.checkOption(button.getTag().toString()));
			}
    	} else {
    		optionsPanel.setVisibility(View.GONE);
    	}
	}

	/**
	 * Sets up the mode buttons and the form toggle for the word's language, then pushes a
	 * conjugation page with a null word; form flips between 1 and 0, mode is a mode button's tag
	 * number, and id is handed unchanged to the database.
	 */
	private void showConjugation(final int form, final int mode, final int id, final Word word) {
		isConjugation = true;
		String language = word.getLanguage();

		RadioButton indicatif = (RadioButton)getActivity().findViewById(R.id.mode_indicatif);
		// Each label is looked up by prefix plus language code, so "ind_" with "fr" names the
		// string ind_fr; a string for every prefix must exist for each language that reaches this
		// method.
		int ide = getResources().getIdentifier("ind_" + language,"string",getActivity().getPackageName());
		indicatif.setText(ide);

		RadioButton conditionel = (RadioButton)getActivity().findViewById(R.id.mode_conditionnel);
		ide = getResources().getIdentifier("cond_" + language,"string",getActivity().getPackageName());
		conditionel.setText(ide);

		RadioButton imperatif = (RadioButton)getActivity().findViewById(R.id.mode_imperatif);
		ide = getResources().getIdentifier("imp_" + language,"string",getActivity().getPackageName());
		imperatif.setText(ide);

		RadioButton infinitif = (RadioButton)getActivity().findViewById(R.id.mode_infinitif);
		ide = getResources().getIdentifier("inf_" + language,"string",getActivity().getPackageName());
		infinitif.setText(ide);

		RadioButton participe = (RadioButton)getActivity().findViewById(R.id.mode_participe);
		ide = getResources().getIdentifier("part_" + language,"string",getActivity().getPackageName());
		participe.setText(ide);

		RadioButton subjonctif = (RadioButton)getActivity().findViewById(R.id.mode_subjonctif);
		ide = getResources().getIdentifier("sub_" + language,"string",getActivity().getPackageName());
		subjonctif.setText(ide);

		//hide option panel
		optionsPanel.setVisibility(View.GONE);
		conjugationPanel.setVisibility(View.VISIBLE);

		// The form toggle is shown only for French, and for English the whole conjugation panel is
		// hidden again.
		if(TextUtils.equals(LanguageConstants.FRANCE, language)) {
			conjugationForm.setVisibility(View.VISIBLE);
		}
		else
		{
			conjugationForm.clearAnimation();
			conjugationForm.setVisibility(View.GONE);
		}
		if(TextUtils.equals(LanguageConstants.ENGLISH, language)) {
			conjugationForm.clearAnimation();
			conjugationPanel.setVisibility(View.GONE);
		}

		conjugationForm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For newForm 0 the toggle turns from 0 to 180 degrees, and for newForm 1 from 180
				// to 360; setFillAfter keeps the final angle.
				int newForm = 1 - form;
				RotateAnimation r =
					new RotateAnimation(0 + newForm * 180, 180 + newForm * 180, conjugationForm.getWidth() / 2, conjugationForm.getHeight() / 2);
				r.setDuration(500);
				r.setFillAfter(true);
				conjugationForm.startAnimation(r);
				// Each form or mode change calls this method again, which pushes a new page, so
				// every change adds one back step.
				showConjugation(newForm, mode, id, word);
			}
		});

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the current form and switches to the mode number in the tapped button's
				// tag.
				showConjugation(form, Integer.valueOf(v.getTag().toString()), id, word);
			}
		};
		for (RadioButton b : new RadioButton[] {
			((RadioButton)getView().findViewById(R.id.mode_indicatif)),
			((RadioButton)getView().findViewById(R.id.mode_subjonctif)),
			((RadioButton)getView().findViewById(R.id.mode_conditionnel)),
			((RadioButton)getView().findViewById(R.id.mode_imperatif)),
			((RadioButton)getView().findViewById(R.id.mode_infinitif)),
			((RadioButton)getView().findViewById(R.id.mode_participe)),
		}) {
			b.setOnClickListener(clickListener);
			b.setChecked(mode == Integer.valueOf(b.getTag().toString()));
		}

		showHtml(null, generateConjugationHtml(form, mode, id, word, language), true);
	}
	private String getLanguage() {
		return ((AbstractMainActivity) getActivity()).getLanguage();
	}
	private void setLanguage(String language) {
		((AbstractMainActivity) getActivity()).setLanguage(language);
		languageMain = language;
		String[] languages = getResources().getStringArray(R.array.constants_languages);
		// For an array [en, fr], a main language of en gives fr as second, and any other main
		// language gives en.
		languageSecond = TextUtils.equals(languages[0], languageMain) ? languages[languages.length - 1] : languages[0];
	}

	/** Generate html from template and database */
	private String generateContentHtml(Word word, String option){
		// If the template can't be read the result stays empty and a blank page is shown.
		String html = "";
		try {
			Jtpl jtpl = new Jtpl(new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.template_definition))));
			jtpl.assign("CONTENT", database.getOptionHtml(word, option));

			html = jtpl.out();
		} catch (IOException e){
			Log.e("kiol", "error while loading html");
		}

		return replaceButtonConj(html);
	}

	private String replaceButtonConj(String html){
		String resultHtml = html;
		// The swap is tried only when the languages array has more than one entry, its first entry
		// is English, and the device's language display name contains "en" or "En".
		String otherLanguage = getResources().getStringArray(R.array.constants_languages).length > 1 ?  getResources().getStringArray(R.array.constants_languages)[0] : "fr";
		if( TextUtils.equals(LanguageConstants.ENGLISH, otherLanguage) ){
			Locale locale = Locale.getDefault();
			String language = locale.getDisplayLanguage();
			if(language.contains("En") || language.contains("en")){
				resultHtml = resultHtml.replaceAll("btn_conjugaison_fr", "btn_conjugaison_en");
			}
		}
		return resultHtml;
	}

	/** Generate html from template and database */
	private String generateConjugationHtml(int form, int mode, int id, Word word, String language) {
		String html = "";
		try {
			Jtpl jtpl = new Jtpl(new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.template_conjugation))));

			jtpl.assign("WORD", word.getWord());

			String content = database.getConjugation(form, mode, id, language, word);
			// An empty result for form 0 is replaced by the no-passive-form message; an empty form
			// 1 result is shown empty.
			if (TextUtils.isEmpty(content) && form == 0) {
				content = "<p align=\"center\">" + getResources().getString(R.string.no_passive_form) + "</p>";
			}
			jtpl.assign("CONTENT", content);
			html = jtpl.out();
		} catch (IOException e){
			Log.e("kiol", "error while loading html");
		}
		return html;
	}

	private void playSound(final String id) {
		final SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		final boolean dontAsk = preferences.getBoolean(PLAY_SOUND_DONT_ASK, false);

		if (dontAsk) {
			rawPlaySound(id);
		} else {
			final View view = View.inflate(getActivity(), R.layout.play_sound_content, null);
			new AlertDialog.Builder(getActivity()).setTitle(R.string.play_sound_title).setView(view)
				.setPositiveButton(R.string.play_sound_yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	CheckBox dontAsk = (CheckBox) view.findViewById(R.id.play_sound_dont_ask);
	                	// The choice is saved only when the user taps Yes with the box ticked; No
	                	// just closes the dialog.
	                	if (dontAsk.isChecked()) preferences.edit().putBoolean(PLAY_SOUND_DONT_ASK, true).commit();
	                	rawPlaySound(id);
	                }
	            }).setNegativeButton(R.string.play_sound_no, null).show();
		}
	}

	/** Start sound playing */
	private void rawPlaySound(String id) {
		String language;

		// The folder comes first from a language marker inside the id, then from the activity's
		// language code, and otherwise defaults to French.
		if (id.contains("ang")) language = "anglais";
		else if (id.contains("all")) language = "allemand";
		else if (id.contains("esp")) language = "espagnol";
		else if (id.contains("fra")) language = "francais";
		else if (TextUtils.equals("en", getLanguage())) language = "anglais";
		else if (TextUtils.equals("de", getLanguage())) language = "allemand";
		else if (TextUtils.equals("es", getLanguage())) language = "espagnol";
		else language = "francais";

		String url = String.format(SOUND_TEMPLATE, language, id);

		final MediaPlayer mp = new MediaPlayer();
		// prepareAsync returns at once, and playback begins only when this listener reports the
		// stream is ready.
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
			}
		});
		// Also called after an error, since no error listener is set.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		try {
			mp.setDataSource(url);
			mp.prepareAsync();
		} catch (IOException e) {
			// If setting the data source fails, the player is released at once and the user is
			// told there is no network.
			mp.release();
			String msgNetSound = getResources().getString(R.string.no_network);
			Toast.makeText(getActivity(), msgNetSound, Toast.LENGTH_LONG).show();
		}
	}

	/** Parse url and do proper think */
	public class ArticleWebViewClient extends WebViewClient{

		/**
		 * Link path markers, one pair per language direction; shouldOverrideUrlLoading picks a
		 * pair from the first entry of constants_languages.
		 */
		private static final String LinkDICO = "/dictionnaires/francais/";
		private static final String LinkDICOEnFr = "/dictionnaires/anglais-francais/";
		private static final String LinkDICOFrEn = "/dictionnaires/francais-anglais/";
		private static final String LinkDICODeFr = "/dictionnaires/allemand-francais/";
		private static final String LinkDICOFrDe = "/dictionnaires/francais-allemand/";
		private static final String LinkDICOEsFr = "/dictionnaires/espagnol-francais/";
		private static final String LinkDICOFrEs = "/dictionnaires/francais-espagnol/";
		private static final String HyperTEXT = "hypertext_";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("kiol", "url = " + url);
			Word word;
			boolean endLoading = false;

			// Returns true for each URL it handles so the WebView doesn't navigate; other URLs
			// load normally.
			String language = getLanguage();
			String secondLanguage = getResources().getStringArray(R.array.constants_languages)[0];

			String defaultUrl = LinkDICO;
			String returnUrl = LinkDICO;

			// defaultUrl is the foreign-to-French path and returnUrl the French-to-foreign one;
			// with no match both stay on the French-only path.
			if (TextUtils.equals("en", secondLanguage)) {
				defaultUrl = LinkDICOEnFr;
				returnUrl = LinkDICOFrEn;
			} else if (TextUtils.equals("de", secondLanguage)) {
				defaultUrl = LinkDICODeFr;
				returnUrl = LinkDICOFrDe;
			} else if (TextUtils.equals("es", secondLanguage)) {
				defaultUrl = LinkDICOEsFr;
				returnUrl = LinkDICOFrEs;
			}

			// A French-to-foreign link looks up a French word and a foreign-to-French link looks
			// up a word in the second language; when both hold the French-only path, the first
			// test matches and the language becomes "fr".
			if (url.contains(returnUrl)) {
				defaultUrl = returnUrl;
				language = "fr";
			} else if (url.contains(defaultUrl)) {
				language = secondLanguage;
			} else {
				defaultUrl = "";
			}

			if (!TextUtils.isEmpty(defaultUrl)) {
        		// The link must read word/id with an optional anchor, so
        		// ".../francais/maison/42#top" gives word "maison" and id 42.
        		int begin = url.indexOf(defaultUrl) + defaultUrl.length();
        		int end = url.indexOf('/', begin);
        		
        		String wordString = url.substring(begin, end);
				String idString = url.substring(end+1);
				
				if(idString.contains("#")) {
					idString = idString.substring(0, idString.indexOf('#'));
				}
				
				word = database.getWord(language, wordString, Integer.parseInt(idString));
				pushWord(word);
				endLoading = true;
			} else if (url.contains(HyperTEXT)){
				Log.d("kiol", "HyperTEXT " + url);
				processHyperText(url);
				endLoading = true;
			} else if (url.contains("?")){
				//conjugation or search word
				String languegeConj = languageMain;
				// A number after the last '?' opens that conjugation for the top word, a number
				// followed by "conj" conjugates the keyword after "conjugaison", and text that
				// isn't a number raises NumberFormatException and is searched as a keyword
				// instead.
				int pos = url.lastIndexOf("?");
				// conjugation starts with form 1 and mode 1
				int form = 1;
				int mode = 1;
				try {
					if(url.contains("conj")) {
						int end = url.indexOf("conj");

						// For "?15conjugaisonaller" the id is 15, read between '?' and "conj".
						int id = Integer.parseInt(url.substring(pos+1, end));
						String keyword = getKeywordFromConjUrl(url);
						word = searchKeyword(keyword, languageSecond);
						if(word != null) {
							showConjugation(form, mode, id, word);
							languegeConj = languageSecond;
						}

					} else {
						int id = Integer.parseInt(url.substring(pos+1));
						showConjugation(form, mode, id, words.peek());
					}
					title.setText(R.string.conjugation);
				} catch (NumberFormatException e) {
					//search a word
					String keyword = url.substring(pos+1);
					try {
						keyword = URLDecoder.decode(keyword, "UTF-8");
					} catch (Exception e1) {
						Log.e("kiol","Unsupported encoding", e1);
					}
					searchKeyword(keyword, languegeConj);
				}
				endLoading = true;
			} else if (url.contains("/htmlfile/")){
				// The last path segment is taken as the sound id.
				int pos = url.lastIndexOf('/');
				String id = url.substring(pos + 1);
				playSound(id);
				endLoading = true;
			}

			return endLoading;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d("kiol onLoadResource", "url = " + url);

			// Hypertext links can also arrive as resource loads, so loading is stopped and they
			// are handled the same way.
			if(url.contains(HyperTEXT)){
				view.stopLoading();
				processHyperText(url);
			}

		}

		private void processHyperText(String url){

			// The keyword is the URL-decoded, lower-cased text after the last '?', and any '%'
			// left is passed to AsciiUtils.getFromUtfHex; a "_S" marker searches the main
			// language, otherwise the second.
			int pos = url.lastIndexOf("?");
			String keyword = url.substring(pos+1);
			try {
				keyword = URLDecoder.decode(keyword, "UTF-8").toLowerCase();
				if (keyword.contains("%")) {
					keyword = AsciiUtils.getFromUtfHex(keyword);
				}
			} catch (Exception e) {
				Log.e("kiol","Unsupported encoding", e);
			}
			
			if(url.contains("_S")) {
				searchKeyword(keyword, languageMain);
			} else {
				searchKeyword(keyword, languageSecond);
			}
		}
	
		private String getKeywordFromConjUrl(String url) {
			String conj = "conjugaison";
			// Everything after "conjugaison" is the keyword, so "...conjugaisonaller" gives
			// "aller".
			String keyword = url.substring(url.indexOf(conj) + conj.length(), url.length());
			if (url.contains("%")) {
				keyword = AsciiUtils.getFromUtfHex(keyword);
			}
			return keyword;
		}

		private Word searchKeyword(String keyword, String language){
			
			// The keyword goes through convertNonAscii and is lower-cased before the lookup; a
			// found word is pushed as a new page, and null is returned when nothing matches.
			String s = AsciiUtils.convertNonAscii(keyword);
			
			Word word = database.searchKeyword(language, s.toLowerCase());
			if (word != null) pushWord(word);
			return word;
		}
	}
}
