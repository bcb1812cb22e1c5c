/*
 * Manages the app's SQLite database of history and favorites, two tables with the same five
 * columns, through one shared instance. A new install gets both tables from onCreate. On a version
 * increase, onUpgrade creates them, copies the rows from the Historic and Favoris tables and drops
 * those two tables. During the copy, a stored language index becomes a code from a string-array
 * resource.
 */
package pack.LarDico.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pack.LarDico.R;

/**
 * This class is used to manage DB access settings
 */

public class LarousseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String APP_DATABASE = "AppLarousse.db";

	public static final String HISTORY_TABLE = "history";
	public static final String FAVORITES_TABLE = "favorites";
	public static final String ID_COLUMN = "_id";
	public static final String ARTICLE_ID_COLUMN = "article_id";
	public static final String WORD_COLUMN = "word";
	public static final String WORD_TYPE_COLUMN = "type";
	public static final String LANGUAGE_COLUMN = "language";
	
	private static final String DB_HISTORY_CREATE = "CREATE TABLE "+HISTORY_TABLE +" ( "
		    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + ARTICLE_ID_COLUMN + " INT(3), "
		    + WORD_COLUMN + " VARCHAR, "
		    + WORD_TYPE_COLUMN + " VARCHAR, "
		    + LANGUAGE_COLUMN + " VARCHAR(2));";
	
	private static final String DB_FAVORITES_CREATE = "CREATE TABLE "+FAVORITES_TABLE +" ( "
		    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + ARTICLE_ID_COLUMN + " INT(3), "
		    + WORD_COLUMN + " VARCHAR, "
		    + WORD_TYPE_COLUMN + " VARCHAR, "
		    + LANGUAGE_COLUMN + " VARCHAR(2));";

	private static LarousseHelper instance;
	private Context context;

	private LarousseHelper(Context context) {
		super(context, APP_DATABASE, null, DATABASE_VERSION);
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first calls build only one helper; later calls ignore their
	 * context and return the same object.
	 */
	public static synchronized LarousseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LarousseHelper(context.getApplicationContext());
		}
		return instance;
	}

	public void onCreate(SQLiteDatabase db) {
	    db.execSQL(DB_HISTORY_CREATE);
	    db.execSQL(DB_FAVORITES_CREATE);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < newVersion){
			db.execSQL(DB_HISTORY_CREATE);
			db.execSQL(DB_FAVORITES_CREATE);		
			
			// Legacy tables use "id" as their key column
			String queryHistory = "SELECT * FROM Historic ORDER BY id DESC";
			Cursor cursorHistory = db.rawQuery(queryHistory, null);
			ContentValues cvalues = new ContentValues();

			final String[] languages = context.getResources().getStringArray(R.array.constants_languages);
			
			if (cursorHistory != null) {		
				while (cursorHistory.moveToNext()) {
					cvalues.clear();
					// Columns are read by position: 1 is the article id, 2 the text and 3, if
					// present, a language index.
					cvalues.put(ARTICLE_ID_COLUMN, cursorHistory.getString(1));
					final String value = cursorHistory.getString(2);
					// Text may hold word and type joined by a pipe, e.g. "chat|n.m." gives word
					// chat and type n.m. Without a pipe only the word is set, so the clear() above
					// keeps the previous row's type from carrying over.
					final String[] split = value.split("\\|");
					cvalues.put(WORD_COLUMN, split[0]);
					if(split.length > 1)
						cvalues.put(WORD_TYPE_COLUMN, split[1]);
					// Three-column legacy rows carry no language and get "fr".
					cvalues.put(LANGUAGE_COLUMN, cursorHistory.getColumnCount() > 3 ? languages[cursorHistory.getInt(3)] : "fr");
					db.insert(HISTORY_TABLE, null, cvalues);
				}
				if(!cursorHistory.isClosed())
					cursorHistory.close();
			}
			
			String queryFavorites = "SELECT * FROM Favoris ORDER BY id DESC";
			Cursor cursorFavorites = db.rawQuery(queryFavorites, null);
			ContentValues cvaluesFavorites = new ContentValues();

			if (cursorFavorites != null) {		
				while (cursorFavorites.moveToNext()) {
					cvaluesFavorites.put(ARTICLE_ID_COLUMN, cursorFavorites.getString(1));
					cvaluesFavorites.put(WORD_COLUMN, cursorFavorites.getString(2));
					// Every key is set on each row, so these values need no clearing between rows.
					cvaluesFavorites.put(WORD_TYPE_COLUMN, "");
					cvaluesFavorites.put(LANGUAGE_COLUMN, cursorFavorites.getColumnCount() > 3 ? languages[cursorFavorites.getInt(3)] : "fr");
					db.insert(FAVORITES_TABLE, null, cvaluesFavorites);
				}
				if(!cursorFavorites.isClosed())
					cursorFavorites.close();
			}	
			
			// Dropped last, after both copies. SQLiteOpenHelper runs onUpgrade in a transaction,
			// so a failure rolls back and leaves the legacy tables intact.
			db.execSQL("drop table Historic");
			db.execSQL("drop table Favoris");
		}
	}

}
