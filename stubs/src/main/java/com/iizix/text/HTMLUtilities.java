package com.iizix.text;

/**
 * Stand-in for the HTML utilities of the iizix platform, which can't be had
 */
public final class HTMLUtilities {
	private HTMLUtilities() {
	}

	/**
	 * Escapes text for HTML
	 *
	 * @param text
	 *            the text
	 * @param lineBreaks
	 *            true to also turn each new line into &lt;br&gt;
	 * @return the escaped text
	 */
	public static String escapeString(final String text, final boolean lineBreaks) {
		final StringBuilder sb = new StringBuilder(text.length() + 16);
		for(char c : text.toCharArray())
			switch(c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\'' -> sb.append("&#39;");
				case '\n' -> sb.append(lineBreaks ? "<br>" : "\n");
				default -> sb.append(c);
			}
		return sb.toString();
	}
}
