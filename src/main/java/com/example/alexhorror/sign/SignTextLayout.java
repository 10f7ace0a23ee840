package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;

/**
 * Word-wraps sign text into at most a fixed number of lines of a fixed width.
 * A word longer than a line is cut across lines; text that does not fit is dropped.
 */
final class SignTextLayout {

	private SignTextLayout() {
	}

	static List<String> wrapLines(String text, int maxCharsPerLine, int maxLines) {
		List<String> lines = new ArrayList<>();
		if (text == null || maxCharsPerLine <= 0 || maxLines <= 0) {
			return lines;
		}

		StringBuilder current = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			// Cut words that cannot fit on a line of their own.
			while (word.length() > maxCharsPerLine) {
				if (current.length() > 0) {
					if (!addLine(lines, current, maxLines)) {
						return lines;
					}
				}
				current.append(word, 0, maxCharsPerLine);
				word = word.substring(maxCharsPerLine);
				if (!addLine(lines, current, maxLines)) {
					return lines;
				}
			}
			if (word.isEmpty()) {
				continue;
			}
			if (current.length() > 0 && current.length() + 1 + word.length() > maxCharsPerLine) {
				if (!addLine(lines, current, maxLines)) {
					return lines;
				}
			}
			if (current.length() > 0) {
				current.append(' ');
			}
			current.append(word);
		}
		if (current.length() > 0) {
			addLine(lines, current, maxLines);
		}
		return lines;
	}

	// Moves the current line into the result; returns false once no line is left for more text.
	private static boolean addLine(List<String> lines, StringBuilder current, int maxLines) {
		lines.add(current.toString());
		current.setLength(0);
		return lines.size() < maxLines;
	}
}
