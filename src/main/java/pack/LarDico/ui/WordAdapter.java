/*
 * Shows search results with a flag for each language, the word with its first characters colored,
 * its type, optional extra text and a favorite marker. The favorite ids are copied into a set for
 * lookup on each row, and setHighlight sets how many leading characters of every word get the
 * highlight color.
 */
package pack.LarDico.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pack.LarDico.R;
import pack.LarDico.Word;

/**
 * This class is adapter for ListView of search results
 */
public class WordAdapter extends ArrayAdapter<Word>{
	private LayoutInflater inflater;
	private Set<Integer> favorites = new HashSet<Integer>();
	/**
	 * Number of leading characters to color; 0 colors nothing.
	 */
	private int highlight;

	public WordAdapter(Context context, List<Word> objects, List<Integer> favorites) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
		if (favorites!=null) {
			updateFavorites(favorites);
		}
	}
	
	public void setHighlight(int count) {
		highlight = count;
	}

	/**
	 * Replaces the whole set rather than adding to it, so ids that are no longer favorites lose
	 * their marker; notifyDataSetChanged redraws the rows.
	 */
	public void updateFavorites(List<Integer> favorites) {
		this.favorites.clear();
		for (int id : favorites) {
			this.favorites.add(id);
		}

		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Word word = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.word_list_item, null);
			holder = new ViewHolder();
			holder.language = (ImageView)convertView.findViewById(R.id.language_icon);
			holder.word = (TextView)convertView.findViewById(R.id.word);
			holder.type = (TextView)convertView.findViewById(R.id.type);
			holder.options = (TextView)convertView.findViewById(R.id.options);
			holder.favorite = (ImageView) convertView.findViewById(R.id.favorite_icon);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int resource = getContext().getResources().
		getIdentifier("flag_" + word.getLanguage(), "drawable", getContext().getPackageName());

		holder.language.setImageResource(resource);
		SpannableString spanString = new SpannableString(word.getWord());
		// The span end is clamped to the word length: with highlight 5 and the word "chat", all 4
		// letters are colored.
		spanString.setSpan(new ForegroundColorSpan(
				getContext().getResources().getColor(R.color.wordlist_word_highlight)), 
				0, Math.min(highlight,word.getWord().length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.word.setText(spanString);
		holder.type.setText(word.getType());
		// The options view is hidden when there are none, so a recycled row never shows an earlier
		// word's options.
		if (word.getOptions() != null) {
			holder.options.setText(word.getOptions().toString());
			holder.options.setVisibility(View.VISIBLE);
		} else {
			holder.options.setVisibility(View.GONE);
		}
		// Visibility is set on every row in both directions, which clears a marker left on a
		// recycled view.
		holder.favorite.setVisibility(favorites.contains(word.getId()) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView language;
		TextView word;
		TextView type;
		TextView options;
		ImageView favorite;
	}
}
