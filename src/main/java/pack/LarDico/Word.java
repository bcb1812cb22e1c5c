/*
 * Holds one dictionary entry (id, text, type, language) with an optional set of five flags, and
 * makes both Parcelable so entries can travel between Android components. Word writes its fields
 * in a fixed order and its Parcel constructor reads them back in that order, with Options parceled
 * as a nested Parcelable. checkOption matches an option name against those flags.
 */
package pack.LarDico;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Word implements Parcelable {

	private int id;
	private String word;
	private String type;
	private String language;
	private Options options;

	/**
	 * Android finds this static field by name when unparceling; its raw type is why the warnings
	 * are suppressed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public Word createFromParcel(Parcel in) {
			return new Word(in);
		}

		public Word[] newArray(int size) {
			return new Word[size];
		}
	};

	public Word(int id, String word, String type, String language, Options options) {
		this.id = id;
		this.word = word;
		this.type = type;
		this.language = language;
		this.options = options;
	}
	
	/**
	 * Read order must match writeToParcel: int, three strings, then Options; changing one side
	 * alone shifts every later field. The Options class loader lets readParcelable find the nested
	 * CREATOR.
	 */
	public Word(Parcel in) {
		id = in.readInt();
		word = in.readString();
		type = in.readString();
		language = in.readString();
		options = in.readParcelable(Options.class.getClassLoader());
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(word);
		dest.writeString(type);
		dest.writeString(language);
		// A null options value round-trips as null, which checkOption handles.
		dest.writeParcelable(options, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}
	
	/**
	 * "definition" is true even without options. Each of the other five names maps to one flag,
	 * and any other string, or null, gives false. E.g. "synonyme" returns the synonym flag, but
	 * false when options is null.
	 */
	public boolean checkOption(String option){
		if(TextUtils.equals("definition", option))return true;
		if(options == null) return false;
		
		if(TextUtils.equals("expression", option)) return this.options.hasExpression();
		if(TextUtils.equals("difficulte", option)) return this.options.hasDifficulty();
		if(TextUtils.equals("synonyme", option))   return this.options.hasSynonym();
		if(TextUtils.equals("homonyme", option))   return this.options.hasHomonym();
		if(TextUtils.equals("citation", option))   return this.options.hasCitation();
		
		return false;
	}
	
	public static class Options implements Parcelable {
		private boolean expression;
		private boolean difficulty;
		private boolean synonym;
		private boolean homonym;
		private boolean citation;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public static final Parcelable.Creator CREATOR
		= new Parcelable.Creator() {
			public Options createFromParcel(Parcel in) {
				return new Options(in);
			}

			public Options[] newArray(int size) {
				return new Options[size];
			}
		};
		
		public Options(boolean expression,	boolean difficulty,	boolean synonym, boolean homonym, boolean citation) {
			super();
			this.expression = expression;
			this.difficulty = difficulty;
			this.synonym = synonym;
			this.homonym = homonym;
			this.citation = citation;
		}
		
		/**
		 * readBooleanArray needs the written length, so the size 5 must match the five values
		 * written in writeToParcel.
		 */
		public Options(Parcel in) {
			final boolean[] array = new boolean[5];
			in.readBooleanArray(array);
			expression = array[0];
			difficulty = array[1];
			synonym = array[2];
			homonym = array[3];
			citation = array[4];
		}

		public boolean hasExpression() {
			return expression;
		}

		public void setExpression(boolean expression) {
			this.expression = expression;
		}

		public boolean hasDifficulty() {
			return difficulty;
		}

		public void setDifficulty(boolean difficulty) {
			this.difficulty = difficulty;
		}

		public boolean hasSynonym() {
			return synonym;
		}

		public void setSynonym(boolean synonym) {
			this.synonym = synonym;
		}

		public boolean hasHomonym() {
			return homonym;
		}

		public void setHomonym(boolean homonym) {
			this.homonym = homonym;
		}

		public boolean hasCitation() {
			return citation;
		}

		public void setCitation(boolean citation) {
			this.citation = citation;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			final boolean[] array = new boolean[]{expression, difficulty, synonym, homonym, citation};
			dest.writeBooleanArray(array);
		}
		
		@Override
		public String toString() {
			// Appends an abbreviation plus a space for each set flag in field order, e.g. synonym
			// and citation give "Syn. Ct. "; no flags give "".
			final StringBuilder sb = new StringBuilder();
			if(expression) sb.append("Expr. ");
			if(difficulty) sb.append("Diff. ");
			if(synonym) sb.append("Syn. ");
			if(homonym) sb.append("Hom. ");
			if(citation) sb.append("Ct. ");			
			return sb.toString();
		}
	}
}
