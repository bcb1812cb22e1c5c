/*
 * Shows the stored lookup history as a list, lets the user wipe it after a confirmation, and opens
 * a tapped entry. onCreateView creates the database helper and the adapter that the click handlers
 * use, so those handlers assume the view has already been created. A tap first switches the
 * activity to the word's own language, then reloads the full word from the database before the
 * activity opens it.
 */
package pack.LarDico.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import pack.LarDico.R;
import pack.LarDico.Word;
import pack.LarDico.database.LarousseDatabase;
import pack.LarDico.ui.AbstractMainActivity;
import pack.LarDico.ui.WordAdapter;

public class HistoryFragment extends ListFragment {

    private WordAdapter adapter;

    private LarousseDatabase database;

    /**
     * Inflate the View for the fragment based on layout XML
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.history, null, false);

        database = new LarousseDatabase(getActivity(), getString(R.string.constants_database_folder));
        final List<Word> words = database.getHistory();
        // Passes null as the third argument, where the search screen passes the favourite ids.
        adapter = new WordAdapter(getActivity(), words, null);
        setListAdapter(adapter);

        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                HistoryFragment.this.clearHistory();
            }
        });
        return view;
    }

    /**
     * Empties the adapter, then re-adds each word from a fresh history query, so the same adapter
     * stays bound to the list.
     */
    private void refreshAdapter() {
        adapter.clear();
        for (final Word word : database.getHistory()) {
            adapter.add(word);
        }
    }

    private void clearHistory() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.del_history);
        // The dialog cannot be dismissed with back or an outside tap, so the user must choose OK
        // or No.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.response_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // The adapter is emptied along with the stored history, so the list clears at once
                // without a new query.
                adapter.clear();
                database.clearHistory();
            }
        });
        builder.setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // nothing to do !
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The history row may lack the entry's content. The language is set before the lookup,
        // which then uses the row's language, text and id.
        Word word = adapter.getItem(position);
        ((AbstractMainActivity) getActivity()).setLanguage(word.getLanguage());

        // gets the Word with content
        word = database.getWord(word.getLanguage(), word.getWord(), word.getId());
        ((AbstractMainActivity) getActivity()).openWord(word);
    }
}
