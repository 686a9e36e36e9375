package app.astro2;

/**
 * reads text from a tag file such as <elements>value1</elements><elements>value2</elements> and
 * returns the value between the opening and closing tags as nextToken()
 * 
 */
public class TaggedTextReader {

	public String currentValue = null;
	public String[] tokens;
	protected String tagName = " ";

	protected String startTag = " ";
	protected String endTag = " ";
	public int index = -1;
	/**
	 * 1 when tokens[0] holds the text before the first start tag, which is not counted.
	 */
	public int tokenOffset;

	/**
	 * @param data
	 *            tagged text data to parse:
	 *            "<HZIP>66064</HZIP><ZIP>33604</ZIP>"
	 * @param tag
	 *            just the element name from the tag: "ZIP"
	 */
	public TaggedTextReader(final String data, final String tag) {
		parseInput(data, tag, false);
	}

	public int getTokenCount() {
		// For example, "<ZIP>1</ZIP><ZIP>2</ZIP>" split on "<ZIP>" gives ["", "1</ZIP>",
		// "2</ZIP>"], and with an offset of 1 the count is 2.
		return tokens.length-tokenOffset;
	}

	public String nextToken() {
		// Past the last token this returns "" instead of throwing, and later calls keep returning
		// "".
		if (++index < tokens.length) {
			currentValue = extractValue(tokens[index]);
		} else {
			currentValue = "";
		}

		return currentValue;
	}

	public String extractValue(final String node) {
		// extract node contents from i.e.
		// "PlaceNames>Hillsborough /<ZeroPad>4</ZeroPad></PlaceNames>"

		final int endpos = node.indexOf(endTag);

		// An empty value (endpos 0) and a missing end tag both give "".
		if (endpos > 0) {
			return node.substring(0, endpos);
		} else {
			return "";
		}
	}

	public static String extractTagContent(final String tagToExtract, final String node) {
		// extract the first tag contents from i.e.
		// "<PlaceNames>Hillsborough /<ZeroPad>4</ZeroPad></PlaceNames>"
		// returns "Hillsborough /" if called with extractTagContent("PlaceNames",
		// node)
		String tagText = "";

		// A self-closing tag or a null node gives "".
		if ((node != null) && !node.contains("<" + tagToExtract + "/>")
				&& node.contains("<" + tagToExtract)) {
			try {
				// Skips to the '>' that ends the opening tag, so any attributes are passed over.
				final int startpos = node.indexOf(">", node.indexOf("<" + tagToExtract)) + 1;
				final int endpos = node.indexOf("</" + tagToExtract + ">", startpos);

				if (endpos > startpos) {
					tagText = node.substring(startpos, endpos);
				}
			} catch (final Exception e) {

			}
		}

		return tagText;
	}

	public static double getDoubleTag(final String tagToExtract, final String node) {
		double retval = 0;
		try {
			// Missing or unparsable content gives 0, which looks the same as a stored 0.
			retval = Double.parseDouble(extractTagContent(tagToExtract, node));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	public static int getIntTag(final String tagToExtract, final String node) {
		int retval = 0;

		try {
			retval = Integer.parseInt(extractTagContent(tagToExtract, node));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return retval;
	}

	protected void parseInput(String data, final String tag, final boolean openStartTag) {
		tagName = tag;
		startTag = "<" + tag;
		// Without the '>', tags that carry attributes also split.
		if (!openStartTag)
			startTag = startTag + ">";
		endTag = "</" + tag + ">";
		tokens = data.split(startTag);
		index = -1;

		// When tokens[0] is leading text before the first start tag, index starts at 0 so
		// nextToken skips it.
		if((getTokenCount() > 1) && (!tokens[0].contains(endTag))) {
			index = 0;
			tokenOffset = 1;
		}
		
	}

}
