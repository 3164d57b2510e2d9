import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * TextWrapper wraps a String text into lines within a specified maxWidth
 * constraint
 * 
 * @param Font
 *            font A font used for measuring text
 * @param String
 *            text The text to be wrapped
 * @param int
 *            maxWidth The width constraint
 */
public class TextWrapper {

	public static String[] wrapText(Font font, String text, int maxWidth) {

		int nSpaceLast = -1;
		int nSpaceCurrent = 0;
		int nBeginStr = 0;
		String newString = "";
		String curString = "";
		// The appended space ends the last word, so the loop below flushes it like any other word.
		text = text + " ";

		Vector lines = new Vector();
		int strLength = text.length();
		for (int i = 0; i < strLength; i++) {

			if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {

				String s;
				// A separator right after a space adds a space token instead of an empty word.
				if (i > 0 && text.charAt(i - 1) == ' ') {
					s = " ";
				} else {
					s = text.substring(nSpaceLast + 1, i);
				}

				// The word is measured without its trailing space, so a line may fill maxWidth
				// exactly.
				if (nSpaceCurrent + font.stringWidth(s) > maxWidth) {
					// Strip away space character from the end of the string
					if (curString.length() > 0) {
						curString = curString.substring(0, curString.length() - 1);
					}
					// A word too wide for any line, first in the text or on its line, starts no
					// empty line before it.
					if (curString.length() > 0) {
						lines.addElement(curString);
					}
					curString = s + " ";
					nSpaceCurrent = font.stringWidth(curString);
				} else {
					curString += s + " ";
					nSpaceCurrent = font.stringWidth(curString);
				}

				// A newline always ends the current line and resets the width count to zero.
				if (text.charAt(i) == '\n') {
					if (curString.length() > 0) {
						curString = curString.substring(0, curString.length() - 1);
					}

					if (curString != null) {
						lines.addElement(curString);
					} else {
						lines.addElement(new String(" "));
					}

					newString = "";
					curString = "";
					nBeginStr = 0;
					nSpaceCurrent = 0;
				}

				nSpaceLast = i;
			}
		}
		if (curString != "") {

			lines.addElement(curString.substring(0, curString.length() - 1));
		}

		int nLines = lines.size();
		String lineArray[] = new String[nLines];
		for (int i = 0; i < nLines; i++) {

			lineArray[i] = (String) lines.elementAt(i);
		}

		return lineArray;
	}
}
