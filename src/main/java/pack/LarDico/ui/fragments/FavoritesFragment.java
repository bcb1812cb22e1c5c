/*
 * Lists the saved favorite words and lets the user open one or clear them all. onCreateView reads
 * the favorites once into a FavoritesAdapter. The clear button asks for confirmation before
 * emptying both the adapter and the database favorites.
 */
package pack.LarDico.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import pack.LarDico.R;
import pack.LarDico.Word;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDico.ui.FavoritesAdapter;

/** Shows favorite words. */
public class FavoritesFragment extends ListFragment {
	private FavoritesAdapter adapter;
	private LarousseDatabase database;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites, null, false);

		database = new LarousseDatabase(getActivity(), getString(R.string.constants_database_folder));
		List<Word> words = database.getFavorites();
		adapter = new FavoritesAdapter(getActivity(), words);
		setListAdapter(adapter);
		
		view.findViewById(R.id.clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFavorites();
			}
		});
		
		return view;
	}
	
	private void refreshAdapter(){
		adapter.clear();
		for (Word word: database.getFavorites()) {
			adapter.add(word);
		}
	}

	private void clearFavorites() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.del_favorites);
		// Back can't dismiss the dialog, so the user must tap OK or No.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.response_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The adapter is cleared along with the database so the list empties without being
				// reloaded.
				adapter.clear();
				database.clearFavorites();
			}
		});
		builder.setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Word word = adapter.getItem(position);
		((AbstractMainActivity) getActivity()).setLanguage(word.getLanguage());
		// The activity language is set first, then a fresh copy of the word is read from the
		// database by language, text and id before it is opened.
		word = database.getWord(word.getLanguage(), word.getWord(), word.getId());
		((AbstractMainActivity)getActivity()).openWord(word);
	}
}
