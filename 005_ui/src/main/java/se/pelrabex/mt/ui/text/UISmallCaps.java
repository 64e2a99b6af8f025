package se.pelrabex.mt.ui.text;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UISmallCaps {
	// Wraps the text in sentinel "A"s so every chunk split before an upper-case letter starts with one; the sentinels are stripped again at the end.
	public static String smallCaps(String text) {
		// Existing html tags are removed so they are not upper-cased into the output.
		return Stream.of(("A" + text.replace("<html>", "").replace("</html>", "") + "A").split("(?=\\p{Lu})"))
				.map(str -> {
					// A one-letter chunk, such as a lone capital or sentinel, has nothing to
					// shrink.
					if (str.length() > 1)
						return str.substring(0, 1).toUpperCase() + "<small>" + str.substring(1, str.length()).toUpperCase() + "</small>";
					else
						return str.toUpperCase();
				})
				.collect(Collectors.joining("", "<html>", "</html>")).replace("<html>A", "<html>").replace("A</html>", "</html>");
	}
}
