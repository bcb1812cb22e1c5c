/*
 * Shows favorite words in a list, each row with a language flag and the word text, reusing
 * inflated rows through a ViewHolder kept in the row's tag.
 */
package pack.LarDico.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pack.LarDico.R;
import pack.LarDico.Word;

/**
 * This class is adapter for ListView for favorites
 */
public class FavoritesAdapter extends ArrayAdapter<Word> {
	private LayoutInflater inflater;

	public FavoritesAdapter(Context context, List<Word> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Word word = getItem(position);
		ViewHolder holder;
		// Only a new row is inflated and has its child views looked up; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.favorites_list_item, null);
			holder = new ViewHolder();
			holder.language = (ImageView) convertView.findViewById(R.id.language_icon);
			holder.word = (TextView) convertView.findViewById(R.id.word);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The flag drawable is found by name, "flag_" plus the word's language; a language with no
		// such drawable gives id 0.
		int resource = getContext().getResources().getIdentifier(
		"flag_" + word.getLanguage(), "drawable", getContext().getPackageName());

		holder.language.setImageResource(resource);
		holder.word.setText(word.getWord());

		return convertView;
	}

	private static class ViewHolder {
		ImageView language;
		TextView word;
	}
}
