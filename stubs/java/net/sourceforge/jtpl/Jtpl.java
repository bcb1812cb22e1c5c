/*
 * Stand-in for the Jtpl template engine, which Maven Central does not serve: a template whose
 * {NAME} placeholders are replaced by the values assigned to them.
 */
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Jtpl {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

	private final String template;
	private final Map<String, String> values = new HashMap<String, String>();

	public Jtpl(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) >= 0; ) sb.append(buffer, 0, n);
		reader.close();
		template = sb.toString();
	}

	public void assign(String name, String value) {
		values.put(name, value);
	}

	/** Placeholders with no value are left as they are; values are not scanned again. */
	public String out() {
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String value = values.get(matcher.group(1));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
