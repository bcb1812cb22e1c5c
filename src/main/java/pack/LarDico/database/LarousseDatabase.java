/*
 * Reads dictionary SQLite files that are split by language and first letter and stored on external
 * storage, and keeps history and favorites lists in the app's own database. Each dictionary lookup
 * picks its file from the language code and the first letter of the accent-converted text, opens
 * it with SQLiteDatabase.openDatabase, runs one query, and closes the cursor and the database in a
 * finally block, so no dictionary handle outlives a call. Rows from the word table become Word
 * objects through extractWord. Option and conjugation tables are turned into HTML strings. History
 * and favorites go through appBase, which the constructor opens once and the object keeps for its
 * whole lifetime. The five-argument getConjugation is the dispatcher: it picks the person labels
 * and the builder for each language.
 */
package pack.LarDico.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pack.LarDico.Word;
import pack.LarDico.utils.AsciiUtils;

public class LarousseDatabase
{
    /**
     * String.format fills in the first letter and then the language code, so getDatabaseName("fr",
     * 'm') gives "Laroussem_fr.db".
     */
    private static final String DATABASE_FILE_FORMAT = "Larousse%c_%s.db";
    /**
     * Same pattern for the compressed file, so getDatabaseArchive("fr", 'm') gives
     * "cz_Laroussem_fr.zip".
     */
    private static final String DATABASE_ARCHIVE_FORMAT = "cz_Larousse%c_%s.zip";
    
    private static final String WORDS_TABLE = "adresse";
    /**
     * search, searchKeyword and verifyDatabase match on this column and sort by it. search and
     * searchKeyword run their query text through AsciiUtils.convertNonAscii before binding it.
     */
    private static final String WORD_NORMALIZED_COLUMN = "index_no_accent_nom_adresse";
    
    /**
     * Has a single placeholder, and every caller binds its text plus "%", so this is a prefix
     * match.
     */
    private static final String WORD_WHERE_FORMAT = WORD_NORMALIZED_COLUMN + " LIKE ?";
    
    /**
     * SQLite LIMIT in offset, count form: skip no rows and return at most 100.
     */
    private static final String SEARCH_LIMIT = "0, 100";
    /**
     * Offset 0 and count 1, so only the first row in sort order is read.
     */
    private static final String SEARCH_LIMIT_ONLY = "0, 1";
    
    /**
     * Order matters here. The add methods store values under these names by index, and the list
     * readers rebuild each Word from cursor positions 0 to 3 in this same order.
     */
    private static final String[] VALUES_COLUMNS = { "article_id", "word", "type", "language" };
    private static final String[] ARTICLE_IDS_COLUMNS = { "article_id" };
    
    /**
     * Six labels at indexes 0 to 5, matching the conjugation columns ps1, ps2, ps3, pp1, pp2 and
     * pp3. getConjugation takes label i - 5 for cursor column i. The next array is used when
     * checkVerb returns true, and only its first entry differs.
     */
    private static final String[] PRONOUNS = {"<em>je</em>", "<em>tu</em>", "<em>il, elle</em>", "<em>nous</em>", "<em>vous</em>", "<em>ils, elles</em>"};
    private static final String[] PRONOUNS_VOWELS = {"<em>j'</em>", "<em>tu</em>", "<em>il, elle</em>", "<em>nous</em>", "<em>vous</em>", "<em>ils, elles</em>"};
    /**
     * Joined with "|" into one string and tested with String.contains, so a verb counts as listed
     * when its text appears anywhere inside this string.
     */
    private static final String LIST_VERB = "hacher" + "|" + "hachurer" + "|" + "ha\u00efr" + "|" + "haler" + "|" + "haleter" + "|" + "hancher" + "|" + "handicaper"
                            + "|" + "hanter" + "|" + "happer" + "|" + "haranguer" + "|" + "harasser" + "|" + "harceler" + "|" + "harder" + "|" + "harnacher"
                            + "|" + "harponner" + "|" + "hasarder" + "|" + "h\u00e2ter" + "|" + "haubaner" + "|" + "hausser" + "|" + "haver" + "|" + "herser"
                            + "|" + "heurter" + "|" + "hocher" + "|" + "hongrer" + "|" + "hongroyer" + "|" + "hoqueter" + "|" + "houer" + "|" + "hourder"
                            + "|" + "hourdir" + "|" + "houspiller" + "|" + "housser" + "|" + "hucher" + "|" + "huer" + "|" + "huir" + "|" + "hululer"
                            + "|" + "humer" + "|" + "hurler";
    

    /**
     * The plain and vowel arrays are identical, so German forms get the same label whatever
     * checkVerb returns.
     */
    private static final String[] PRONOUNS_DE = { "<em>ich</em>", "<em>du</em>", "<em>er, es, sie</em>", "<em>wir</em>", "<em>ihr</em>", "<em>sie, Sie</em>" };
    private static final String[] PRONOUNS_VOWELS_DE = { "<em>ich</em>", "<em>du</em>", "<em>er, es, sie</em>", "<em>wir</em>", "<em>ihr</em>", "<em>sie, Sie</em>" };
    
    /**
     * Spanish rows get person and number labels instead of pronouns, and here too both arrays are
     * identical.
     */
    private static final String[] PRONOUNS_ES = { "<em>1re p. sg.</em>", "<em>2e p. sg.</em>", "<em>3e p. sg.</em>", "<em>1re p. pl.</em>", "<em>2e p. pl.</em>", "<em>3e p. pl.</em>" };
    private static final String[] PRONOUNS_VOWELS_ES = { "<em>1re p. sg.</em>", "<em>2e p. sg.</em>", "<em>3e p. sg.</em>", "<em>1re p. pl.</em>", "<em>2e p. pl.</em>", "<em>3e p. pl.</em>" };
    
    private Context context;
    private String databaseFolder;
    /**
     * Every dictionary file path is resolved under this folder. verifyDatabase builds its path
     * from it directly.
     */
    private File databaseFolderFile;
    
    /**
     * Holds the history and favorites tables. It is opened once in the constructor, and no method
     * here closes it.
     */
    private SQLiteDatabase appBase;
    
    public LarousseDatabase(Context context, String databaseFolder)
    {
        this.context = context;
        this.databaseFolder = databaseFolder;
        
        // The path is computed once, so a change in external storage after construction is not
        // picked up.
        this.databaseFolderFile = new File(LarousseDatabase.getDatabasePath(databaseFolder));
        
        // The helper comes from a static getInstance call, and appBase is the writable database it
        // returns.
        LarousseHelper helper = LarousseHelper.getInstance(context);
        this.appBase = helper.getWritableDatabase();
    }
    
    private String getFullDatabaseName(Word word)
    {
        // Chooses the file from the word's own language and the first letter of its text.
        return new File(databaseFolderFile, getDatabaseName(word.getLanguage(), word.getWord())).getPath();
    }
    
    private String getFullDatabaseName(String language, String query)
    {
        return new File(databaseFolderFile, getDatabaseName(language, query)).getPath();
    }
    
    public static String getDatabasePath(String databaseFolder)
    {
        // Built by string concatenation, so the result is "<external storage
        // dir>/Larousse/<databaseFolder>" with no check that it exists.
        return Environment.getExternalStorageDirectory() + "/Larousse/" + databaseFolder;
    }
    
    public static String getDatabaseName(String language, String query)
    {
        // Lowercases first, then applies the AsciiUtils conversion, then takes the first
        // character. An input whose converted form is empty makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        char firstLetter = AsciiUtils.convertNonAscii(query.toLowerCase()).charAt(0);
        return String.format(DATABASE_FILE_FORMAT, firstLetter, language);
    }
    
    public static String getDatabaseName(String language, char firstLetter)
    {
        return String.format(DATABASE_FILE_FORMAT, firstLetter, language);
    }
    
    public static String getDatabaseArchive(String language, char firstLetter)
    {
        return String.format(DATABASE_ARCHIVE_FORMAT, firstLetter, language);
    }
    
    public void addToHistory(Word word)
    {
        // The values are collected in VALUES_COLUMNS order. The delete runs before the insert, so
        // any earlier row for this article is gone and the history holds the article once.
        ContentValues initialValues = new ContentValues();
        
        // Be sure to remove from history before adding a new one
        removeFromHistory(word.getId());
        
        initialValues.put(VALUES_COLUMNS[0], word.getId());
        initialValues.put(VALUES_COLUMNS[1], word.getWord());
        initialValues.put(VALUES_COLUMNS[2], word.getType());
        initialValues.put(VALUES_COLUMNS[3], word.getLanguage());
        
        // replace is INSERT OR REPLACE, so a clash with a unique constraint overwrites the old row
        // instead of failing.
        appBase.replace("history", null, initialValues);
    }
    
    public List<Word> getHistory()
    {
        List<Word> words = new ArrayList<Word>();
        Cursor cursor = null;
        
        // Ordered by _id descending, so the rows inserted last come first.
        cursor = appBase.query("history", VALUES_COLUMNS, null, null, null, null, "_id DESC");
        
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Options are null because the history table holds only the four VALUES_COLUMNS
                // fields.
                words.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), null));
            }
            
            // The cursor is closed only after the loop has read every row.
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return words;
    }
    
    public void removeFromHistory(int articleId)
    {
        // articleId is an int, so the concatenated WHERE clause holds only digits and an optional
        // minus sign.
        appBase.delete("history", "article_id=" + articleId, null);
    }
    
    public void clearHistory()
    {
        appBase.delete("history", null, null);
    }
    
    public void addToFavorites(Word word)
    {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(VALUES_COLUMNS[0], word.getId());
        initialValues.put(VALUES_COLUMNS[1], word.getWord());
        initialValues.put(VALUES_COLUMNS[2], word.getType());
        initialValues.put(VALUES_COLUMNS[3], word.getLanguage());
 
        // Unlike addToHistory there is no delete first, so whether a second add duplicates or
        // replaces depends on the favorites table's constraints.
        appBase.replace("favorites", null, initialValues);
    }
    
    public List<Word> getFavorites()
    {
        List<Word> words = new ArrayList<Word>();
        Cursor cursor = null;
        
        cursor = appBase.query("favorites", VALUES_COLUMNS, null, null, null, null, "_id DESC");
        
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                words.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), null));
            }
            
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return words;
    }
    
    public List<Integer> getFavoritesIds()
    {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = null;
        
        // Reads only article_id, newest first, without building Word objects.
        cursor = appBase.query("favorites", ARTICLE_IDS_COLUMNS, null, null, null, null, "_id DESC");
        
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                ids.add(cursor.getInt(0));
            }
            
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return ids;
    }
    
    public boolean isFavorite(int articleId)
    {
        boolean result = false;
        Cursor cursor = null;
        
        cursor = appBase.query("favorites", ARTICLE_IDS_COLUMNS, "article_id=" + articleId, null, null, null, null);
        
        if (cursor != null)
        {
            // moveToFirst returns true only when at least one row matched, which is exactly the
            // membership answer.
            result = cursor.moveToFirst();
            
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }
        
        return result;
    }
    
    public void removeFromFavorites(int articleId)
    {
        // Removes every favorites row with this article id. If the article is absent nothing
        // changes and no error is raised.
        appBase.delete("favorites", "article_id=" + articleId, null);
    }
    
    public void clearFavorites()
    {
        appBase.delete("favorites", null, null);
    }
    
    public List<Word> search(String language, String query)
    {
        List<Word> list = new ArrayList<Word>();
        
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        // The normalized text is what gets bound to the LIKE pattern. The quote-doubled copy is
        // used only to choose the file and to decide on the limit.
        String normalizedQuery = AsciiUtils.convertNonAscii(query);
        String escapedQuery = normalizedQuery.replace("'", "''");
        
        try
        {
            // Doubling quotes never changes the first character, so this picks the same file that
            // normalizedQuery would.
            String databaseName = getFullDatabaseName(language, escapedQuery);
            
            // Verify that database exists
            if (!context.getDatabasePath(databaseName).exists())
            {
                // Collections.emptyList is immutable, so callers must not add to the result. The
                // finally block still runs, with cursor and database both null.
                list = Collections.emptyList();
                return list;
            }
            
            // Open database and query
            database = SQLiteDatabase.openDatabase(databaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The bound value is unescaped because parameters need no quote doubling. A query
            // shorter than 3 characters gets no limit: "ab" returns every match, while "abc" or
            // "l'" (escaped to "l''") returns at most 100 rows.
            cursor = database.query(WORDS_TABLE, null, WORD_WHERE_FORMAT, new String[] { normalizedQuery + "%" }, null, null, WORD_NORMALIZED_COLUMN, (escapedQuery.length() < 3 ? null : SEARCH_LIMIT));
            
            while (cursor.moveToNext())
            {
                // Each row of the word table is converted by extractWord with the requested
                // language.
                list.add(extractWord(language, cursor));
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        return list;
    }
    
    public Word getWord(String language, String query, int wordId)
    {
        // Text that contains "%" is passed through AsciiUtils.getFromUtfHex before use.
        if (query.contains("%"))
        {
            query = AsciiUtils.getFromUtfHex(query);
        }
        
        // This is the fallback result. It keeps the decoded text as typed, with null type and
        // options, and is returned when no row matches.
        Word word = new Word(wordId, query, null, language, null);
        // The converted, quote-doubled text serves only to choose the dictionary file.
        query = AsciiUtils.convertNonAscii(query).replace("'", "''");
        
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(getFullDatabaseName(language, query), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The row is found by data_id, not by text. Sorting plus SEARCH_LIMIT_ONLY keeps one
            // row even if several rows share that id.
            cursor = database.query(WORDS_TABLE, null, "data_id = " + wordId, null, null, null, WORD_NORMALIZED_COLUMN, SEARCH_LIMIT_ONLY);
            
            // Only the first row is read. With no row, the placeholder Word built above is
            // returned unchanged.
            if (cursor.moveToNext())
            {
                word = extractWord(language, cursor);
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        return word;
    }
    
    public Word searchKeyword(String language, String query)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        Word result = null;
        
        // The converted text chooses the first file and is the inflection looked up in flexions.
        String normalizedQuery = AsciiUtils.convertNonAscii(query);
        
        String canonicalForm = "";
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(getFullDatabaseName(language, normalizedQuery), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            //ATTENTION aux "'" !! pb avec "l",  "l'", "d", "l'", etc.
            String strRqtSQL1 = "SELECT canonique FROM flexions"
                    + " WHERE flexion LIKE ?";
            
            // LIKE with no wildcard acts as an equality test that ignores ASCII case under
            // SQLite's default LIKE, but a "%" or "_" inside the query still acts as a wildcard.
            cursor = database.rawQuery(strRqtSQL1, new String[] { normalizedQuery });
            
            if(cursor != null && cursor.moveToFirst())
            {
                // When several rows match, only the first row's canonical form is used.
                canonicalForm = cursor.getString(0);
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        // TextUtils.isEmpty covers both outcomes: no flexions row, and a row whose canonique
        // column is null or empty. Either way the search falls back to the query itself.
        if(TextUtils.isEmpty(canonicalForm))
        {
            canonicalForm = normalizedQuery;
        }
        
        //on a la forme canonique
        
        try
        {
            // Open database and query using canonical form
            database = SQLiteDatabase.openDatabase(getFullDatabaseName(language, canonicalForm), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The second file is chosen from the canonical form's first letter, which can differ
            // from the query's. The first entry in sort order that starts with the canonical form
            // is taken.
            cursor = database.query(WORDS_TABLE, null, WORD_WHERE_FORMAT, new String[] { canonicalForm + "%" }, null, null, WORD_NORMALIZED_COLUMN, SEARCH_LIMIT_ONLY);
            
            if (cursor != null && cursor.moveToNext())
            {
                result = extractWord(language, cursor);
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        // null when the second query finds no row, so callers must check for null.
        return result;
    }
    
    private Word extractWord(String language, Cursor cursor)
    {
        Word.Options options = null;
        
        // Option flags are read only when the cursor has more than five columns. They come from
        // positions 5 to 9, and any value above 0 counts as true.
        if(cursor.getColumnCount() > 5)
        {
            // Extract options
            boolean expression = cursor.getInt(5) > 0;
            boolean difficulty = cursor.getInt(6) > 0;
            boolean synonym = cursor.getInt(7) > 0;
            boolean homonym = cursor.getInt(8) > 0;
            boolean citation = cursor.getInt(9) > 0;
            
            options = new Word.Options(expression, difficulty, synonym, homonym, citation);
        }
        
        // Fields are read by position: the id from column 4, the text from column 1 and the type
        // from column 2. Columns 0 and 3 are not read.
        return new Word(cursor.getInt(4), cursor.getString(1), cursor.getString(2), language, options);
    }
    
    public String getOptionHtml(Word word, String optionTable)
    {
        String definition = "";
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(getFullDatabaseName(word), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            // Create the query
            String strRqtSQL = "SELECT data_content FROM \"" + optionTable.replace("\"", "\"\"") + "\" WHERE data_id = " + word.getId();
            
            // The table name is wrapped in double quotes with inner quotes doubled, so a"b becomes
            // "a""b" and SQLite reads it as one identifier. The id is an int and is appended as
            // digits.
            cursor = database.rawQuery(strRqtSQL, null);
            
            if(cursor.moveToFirst())
            {
                // An empty string is returned when no row has this data_id. A NULL data_content
                // gives null from getString.
                definition = cursor.getString(0);
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        return definition;
    }
    
    public String getConjugationDeutschParticiple(int conjugationId, Word word)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        StringBuilder htmlBuilder = new StringBuilder();
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(getFullDatabaseName("de", word.getWord()), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            // Create the query
            StringBuilder sqlBuilder = new StringBuilder();
            
            sqlBuilder.append("SELECT part_present, part_passe ");
            sqlBuilder.append("FROM detail_verbe ");
            sqlBuilder.append("WHERE  id_verbe = ").append(conjugationId);

            cursor = database.rawQuery(sqlBuilder.toString(), null);
            
            // Each matching row adds both participle sections. With no matching row the result is
            // an empty string.
            while (cursor.moveToNext())
            {
                htmlBuilder.append("<h3>Participe présent</h3>")
                    .append("<ul><li>").append(cursor.getString(0)).append("</li></ul>");
                
                htmlBuilder.append("<h3>Participe passé</h3>")
                    .append("<ul><li>").append(cursor.getString(1)).append("</li></ul>");
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        return htmlBuilder.toString();
    }
    
    public String getConjugationEspanol(int form, int mode, int conjugationId, Word word)
    {
        String databaseName = getFullDatabaseName("es", word.getWord());
        // Runs the generic builder on the Spanish file with the Spanish person labels.
        return getConjugation(databaseName, form, mode, PRONOUNS_ES, PRONOUNS_VOWELS_ES, word, conjugationId);
        
    }
    
    /*
     * Builds the html of a conjugation read from the given database.
     * mode is 1 to 4 for tenses, 20 for infinitive and 21 for participles.
     */
    public String getConjugation(String databaseName, int form, int mode, String[] pronouns, String[] pronounsVowels, Word word, int conjugationId)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        StringBuilder htmlBuilder = new StringBuilder();
        
        int i;
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(databaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            // Create the query
            StringBuilder sqlBuilder = new StringBuilder();
            
            // 1 <= mode <= 4, select details for verb tense conjugation
            if (mode > 0 && mode < 5)
            {
                // Modes 1 to 4 join the verb, conjugation, mode and tense tables and keep one
                // form, mode and verb. Columns 4 to 10 give the tense name and the six person
                // forms that the render loop reads.
                sqlBuilder.append("SELECT dv.active_passive, dc.mode, md.nom_mode, dc.temps, tp.nom_temps, dc.ps1, dc.ps2, dc.ps3, dc.pp1, dc.pp2, dc.pp3 ");
                sqlBuilder.append("FROM detail_verbe dv, detail_conj dc, mode md, temps tp ");
                sqlBuilder.append("WHERE dc.det_verbe = dv.id_detail_verbe AND md.id_mode = dc.mode AND tp.id_temps = dc.temps");
                sqlBuilder.append(" AND id_verbe = ").append(conjugationId);
                sqlBuilder.append(" AND id_mode = ").append(mode);
                sqlBuilder.append(" AND active_passive = ").append(form);
                sqlBuilder.append(" ORDER BY dv.active_passive, dc.mode, dc.temps");
            }
            else
            {
                // mode = 20 => infinitive
                if(mode == 20)
                {
                    // Mode 20 is shaped into the same 11 columns, so the render loop works
                    // unchanged. It yields two rows, the present infinitive and the past
                    // infinitive, each in ps1 with the other form columns NULL.
                    sqlBuilder.append(" SELECT dv.active_passive AS [active_passive], 20 AS [mode], 'infinitif' AS [nom_mode], 20 AS [temps], 'infinitif présent' AS [nom_temps], dv.inf_present AS [ps1], NULL AS [ps2], NULL AS [ps3], NULL AS [pp1], NULL AS [pp2], NULL AS [pp3]");
                    sqlBuilder.append(" FROM detail_verbe dv WHERE id_verbe = ").append(conjugationId);
                    sqlBuilder.append(" AND active_passive = ").append(form);
                    sqlBuilder.append(" UNION SELECT dv.active_passive AS [active_passive], 20 AS [mode], 'infinitif' AS [nom_mode], 21 AS [temps], 'infinitif passé' AS [nom_temps], dv.inf_passe AS [ps1], NULL AS [ps2], NULL AS [ps3], NULL AS [pp1], NULL AS [pp2], NULL AS [pp3]");
                    sqlBuilder.append(" FROM detail_verbe dv WHERE id_verbe = ").append(conjugationId);
                    sqlBuilder.append(" AND active_passive = ").append(form);
                }
                
                // mode = 21 => participle
                if(mode == 21)
                {
                    // Mode 21 yields three rows shaped the same way. The past row puts the
                    // masculine and feminine singular forms in ps1 and ps2 and the plural forms in
                    // pp1 and pp2.
                    sqlBuilder.append(" SELECT dv.active_passive AS [active_passive], 21 AS [mode], 'participe' AS [nom_mode], 30 AS [temps], 'présent' AS [nom_temps], dv.part_present AS [ps1], NULL AS [ps2], NULL AS [ps3], NULL AS [pp1], NULL AS [pp2], NULL AS [pp3]");
                    sqlBuilder.append(" FROM detail_verbe dv WHERE id_verbe = ").append(conjugationId);
                    sqlBuilder.append(" AND active_passive = ").append(form);
                    sqlBuilder.append(" UNION SELECT dv.active_passive AS [active_passive], 21 AS [mode], 'participe' AS [nom_mode], 31 AS [temps], 'passé' AS [nom_temps], dv.part_pas_masc_sing AS [ps1], dv.part_pas_f_sing AS [ps2], NULL AS [ps3], part_pas_masc_plur AS [pp1], part_pas_f_plur AS [pp2], NULL AS [pp3]");
                    sqlBuilder.append(" FROM detail_verbe dv WHERE id_verbe = ").append(conjugationId);
                    sqlBuilder.append(" AND active_passive = ").append(form);
                    sqlBuilder.append(" UNION SELECT dv.active_passive AS [active_passive], 21 AS [mode], 'participe' AS [nom_mode], 32 AS [temps], 'passé-composé' AS [nom_temps], dv.part_pas_compose AS [ps1], NULL AS [ps2], NULL AS [ps3], NULL AS [pp1], NULL AS [pp2], NULL AS [pp3]");
                    sqlBuilder.append(" FROM detail_verbe dv WHERE id_verbe = ").append(conjugationId);
                    sqlBuilder.append(" AND active_passive = ").append(form);
                }
            }
            
            // A mode outside 1 to 4, 20 and 21 leaves sqlBuilder empty at this point.
            cursor = database.rawQuery(sqlBuilder.toString(), null);
            
            while (cursor.moveToNext())
            {
                htmlBuilder.append("<h3>");
                // Column 4 is the tense name, which becomes each section heading.
                htmlBuilder.append(cursor.getString(4));
                htmlBuilder.append("</h3><ul>");
                
                // Columns 5 to 10 are the six form slots. NULL or empty slots are skipped, so
                // infinitive rows produce a single list item.
                for(i = 5; i <= 10; i++)
                {
                    String conjugatedForm = cursor.getString(i);
                    
                    if(!TextUtils.isEmpty(conjugatedForm))
                    {
                        htmlBuilder.append("<li>");
                        
                        // Labels are added only for modes 1 to 3. Mode 4 rows and the infinitive
                        // and participle rows show bare forms.
                        if(mode > 0 && mode < 4)
                        {
                            boolean firstVowel = checkVerb(word.getWord(), conjugatedForm);
                            // Example with the French arrays: verb "aimer" and form "aime" in ps1
                            // (i = 5). checkVerb sees 'a' and returns true, so the item becomes
                            // "<em>j'</em>aime".
                            htmlBuilder.append(firstVowel ? pronounsVowels[i - 5] : pronouns[i - 5]);
                        }
                        
                        htmlBuilder.append(conjugatedForm);
                        htmlBuilder.append("</li>");
                    }
                }
                
                htmlBuilder.append("</ul>");
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        return htmlBuilder.toString();
    }

    //à revoir, il n' y a pas que h (en anglais aussi le th)
    private boolean checkVerb(String verb, String form)
    {
        // Returns true when the pronoun before this form takes the elided spelling. That happens
        // when the form's first character, after AsciiUtils conversion, is one of "aeiouy", or is
        // 'h' while the infinitive is not found in LIST_VERB (h muet). The caller only passes
        // non-empty forms, so charAt(0) runs on the converted form of a non-empty string.
        boolean firstVowel = false;
        // The callers pass only non-empty forms, so charAt(0) does not fail because of an empty
        // form.
        char formFirstLetter = AsciiUtils.convertNonAscii(form).charAt(0);
        
        // Example: for verb "habiter" and form "habite" the text "habiter" is not in LIST_VERB, so
        // the result is true and the elided pronoun is used. For "hacher" and "hache" the verb is
        // listed, so the result stays false.
        if(formFirstLetter == 'h' && !LIST_VERB.contains(verb))
        {
            firstVowel = true;
        }
        
        // 'y' counts as a vowel here. Accented first letters depend on the AsciiUtils conversion
        // to land in this set.
        if("aeiouy".indexOf(formFirstLetter) != -1)
        {
            firstVowel = true;
        }
        
        return firstVowel;
    }
    
    public String getConjugationEnglish(int form, int mode, int conjugationId, Word word)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        StringBuilder htmlBuilder = new StringBuilder();
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(getFullDatabaseName("en", word.getWord()), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            // Each row fills five fixed headings: infinitive, third person singular present,
            // preterite, and the two participles.
            cursor = database.rawQuery("SELECT libelle, single_present, single_past, present_participle, past_participle FROM detail_verbe WHERE id_verbe = " + conjugationId, null);
            
            while (cursor.moveToNext())
            {
                htmlBuilder.append("<h3>Infinitive</h3>")
                    .append("<ul><li>").append(cursor.getString(0)).append("</li></ul>");
                
                htmlBuilder.append("<h3>Present tense 3rd person singular</h3>")
                    .append("<ul><li>").append(cursor.getString(1)).append("</li></ul>");
                
                htmlBuilder.append("<h3>Preterite</h3>")
                    .append("<ul><li>").append(cursor.getString(2)).append("</li></ul>");
                
                htmlBuilder.append("<h3>Present participle</h3>")
                    .append("<ul><li>").append(cursor.getString(3)).append("</li></ul>");
                
                htmlBuilder.append("<h3>Past participle</h3>")
                    .append("<ul><li>").append(cursor.getString(4)).append("</li></ul>");
            }
        }
        finally
        {
            // Always close cursor and database
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            if (database != null && database.isOpen())
            {
                database.close();
            }
        }
        
        return htmlBuilder.toString();
    }
    
    /*
     * verify that there are five suggestions and that each has an id and a name
     */
    public boolean verifyDatabase(String language, String query)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        try
        {
            // Open database and query
            database = SQLiteDatabase.openDatabase(new File(databaseFolderFile, getDatabaseName(language, query)).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            // Create the query
            String strRqtSQL = "SELECT data_id,index_nom_adresse FROM adresse"
                    + " WHERE index_no_accent_nom_adresse LIKE ?"
                    + " ORDER BY index_no_accent_nom_adresse LIMIT 0,5";
            
            // The query is bound as given, with no AsciiUtils conversion as in search, and the top
            // five entries in sort order are taken.
            cursor = database.rawQuery(strRqtSQL, new String[] { query + "%" });
            
            if(cursor != null)
            {
                int rowCount = 0;
                
                while(cursor.moveToNext())
                {
                    if(TextUtils.isEmpty(cursor.getString(0)))
                    {
                        return false;
                    }
                    
                    if(TextUtils.isEmpty(cursor.getString(1)))
                    {
                        return false;
                    }
                    
                    // Counting stops at five because of the LIMIT, and a row with an empty id or
                    // name has already returned false above.
                    rowCount ++;
                }
                
                // Fewer than five suggestions fails the check. For example, a prefix with only 3
                // matches returns false.
                if(rowCount < 5)
                {
                    return false;
                }
            }
            else return false;
            
        }
        catch(Exception e)
        {
            // Any exception, such as a missing or unreadable file, gives false.
            return false;
        }
        finally
        {
            // Always close database and cursor
            if (database != null && database.isOpen())
            {
                // The early returns inside the try block also pass through here, so the database
                // and the cursor are closed on every path.
                database.close();
            }
            
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        
        return true;
    }
    
    public String getConjugation(int form, int mode, int id, String language, Word word)
    {
        String databaseName = getFullDatabaseName(language, word.getWord());
        String conjugation;
        
        // The French labels are the default for any language other than German and Spanish.
        String[] pronouns = PRONOUNS;
        String[] pronounsVowels = PRONOUNS_VOWELS;
        
        // Check if this language has some specific
        // attributes which must be changed
        if(TextUtils.equals(LanguageConstants.DEUTCH, language))
        {
            pronouns = PRONOUNS_DE;
            pronounsVowels = PRONOUNS_VOWELS_DE;
        }
        
        if(TextUtils.equals(LanguageConstants.SPAIN, language))
        {
            pronouns = PRONOUNS_ES;
            pronounsVowels = PRONOUNS_VOWELS_ES;
        }
        
        // Check if this language requires some specific
        // functions to extract the conjugation
        if(TextUtils.equals(LanguageConstants.DEUTCH, language) && mode == 21)
        {
            // German switches builders only for mode 21. Other German modes go through the generic
            // builder with the German labels.
            conjugation = getConjugationDeutschParticiple(id, word);
        }
        else if(TextUtils.equals(LanguageConstants.ENGLISH, language))
        {
            // English always uses its own builder, which takes no form or mode into its query.
            conjugation = getConjugationEnglish(form, mode, id, word);
        }
        else
        {
            // Every other language goes through the generic builder, using the file chosen from
            // the word's first letter.
            conjugation = getConjugation(databaseName, form, mode, pronouns, pronounsVowels, word, id);
        }
        return conjugation;
    }
}
