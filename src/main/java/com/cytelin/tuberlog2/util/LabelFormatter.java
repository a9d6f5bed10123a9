package com.cytelin.tuberlog2.util;

public class LabelFormatter {


	public static LabelFormatter getInstance() {
		return new LabelFormatter();
	}

	private LabelFormatter() {
	}

	/**
	 * Builds a readable label from an underscore-separated table label. Each indexOf must find its
	 * '_', otherwise substring receives -1 and throws.
	 */
	public String createLabel(String tableLabel) {
		String formattedLabel;

		int index = tableLabel
				.indexOf('_', Parser.getNextDigitIndex(tableLabel));
		formattedLabel = tableLabel.substring(0, index) + "  Messreihe ";

		tableLabel = tableLabel.substring(index + 1);

		index = tableLabel.indexOf('_');
		formattedLabel += tableLabel.substring(0, index) + "  Zeitpunkt ";

		int i = 0;
		int count = 0;
		// The +2 skips the underscore and the one character after it.
		tableLabel = tableLabel.substring(index + 2);
		// skip the first three underscores
		do {
			index = tableLabel.indexOf('_', i);
			i = index + 1;
		} while (++count < 3);
		// After three passes, index points at the third underscore and i one past it. For
		// "dd_MM_yy_HH_mm_ss" this gives "dd.MM.yy HH:mm:ss".
		String datePart = tableLabel.substring(0, index);
		String timePart = tableLabel.substring(i);
		datePart = datePart.replace('_', '.');
		timePart = timePart.replace('_', ':');
		String dateTime = datePart + " " + timePart;

		formattedLabel += dateTime;

		return formattedLabel;
	}
}
