/*
 * Rewrites old list-script terms of the form status:<uuid> and category:<uuid> into attribute
 * expressions. update runs the status pass first and feeds its output to the category pass. Each
 * pass replaces every match with an attribute[{...}] expression tied to that pass's fixed
 * attribute-type UUID.
 */
package se.pelrabex.mt.store;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListScriptUpdater {
	public static String update(String oldScript) {
		return replaceStatusAndCategoryInListScript(replaceStatusAndCategoryInListScript(oldScript, true), false);
	}

	private static String replaceStatusAndCategoryInListScript(String script, boolean isStatus) {
		String prefix = isStatus ? "status:" : "category:";
		String attributeTypeUUID = isStatus ? "24f0233a-a965-4fb9-8966-e2606eedb181" : "bd896b28-e40f-48bb-af24-5228c9fc6a1c";
		StringBuffer buffer = new StringBuffer();
		if (script.contains(prefix)) {
			// Only a full 8-4-4-4-12 hex UUID directly after the prefix matches; any other text
			// after the prefix is left as it is.
			Matcher m = Pattern.compile(prefix + "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})").matcher(script);
			while (m.find()) {
				String uuid = m.group(1);
				String attributeExpression;
				if (uuid != null) {
					// For status the UUID goes in bare, so status:U becomes attribute[{([U] $T~)}]
					// with T the status type; for category it is wrapped in pipes, as [|U|].
					attributeExpression = "([" + escapedTpp(isStatus, uuid) + "] $" + attributeTypeUUID + "~)";
				} else {
					attributeExpression = "(0 0 =)";
				}
				m.appendReplacement(buffer, Matcher.quoteReplacement("attribute[{" + attributeExpression + "}]"));
			}
			m.appendTail(buffer);
		} else {
			buffer.append(script);
		}
		return buffer.toString();
	}

	private static String escapedTpp(boolean isStatus, String string) {
		// Backslashes are doubled and a '}' directly before ']' gets a backslash, but only if the
		// text holds a backslash or both characters.
		if (string.indexOf('\\') != -1 || (string.indexOf('}') != -1 && string.indexOf(']') != -1)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				if (c == '\\') {
					sb.append('\\');
				} else if (c == '}' && i + 1 < string.length() && string.charAt(i + 1) == ']') {
					sb.append('\\');
				}
				sb.append(c);
			}
			return isStatus ? sb.toString() : "|" + sb.toString() + "|";
		} else {
			return isStatus ? string : "|" + string + "|";
		}
	}
}
