/*
 * Colors expression text with ForegroundColorSpans. A left-to-right scan sorts each position into
 * a base-prefixed number, a decimal number, a quoted string, a name or an operator, and spans that
 * range. Digit runs are split into fixed-size groups whose colors cycle through a per-theme table,
 * so long numbers read in chunks. The constructor fills a dark and a light table once, and the
 * darkTheme flag picks one per call.
 */
package de.solvovia.main;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class SyntaxHighlighter {
	
	public SyntaxHighlighter() {
		initSettingsDark();
		initSettingsLight();
	}

	private class Settings {
		static final int NUM_NUMFORMATS = 8;
		
		/**
		 * Digits per colored group for each number base.
		 */
		int mSameDigitsHex;
		int mSameDigitsBin;
		int mSameDigitsDec;
		int mSameDigitsOct;

		int mNumColor[] = new int[NUM_NUMFORMATS];
		
		int mOpColor;
		int mFuncColor;
		int mStringColor;
		int mLabelColor;
	}
	
	private Settings mSettingsDark = new Settings();
	private Settings mSettingsLight = new Settings();

	final static int LTBLUE = Color.argb(255, 128, 128, 255);
	final static int DKGREEN = Color.argb(255, 0, 128, 0);
	final static int DKCYAN = Color.argb(255, 0, 128, 128);
	final static int LTRED = Color.argb(255, 255, 68, 68);
	
	private void initSettingsDark() {
		mSettingsDark.mSameDigitsHex = 4;
		mSettingsDark.mSameDigitsBin = 4;
		mSettingsDark.mSameDigitsDec = 3;
		mSettingsDark.mSameDigitsOct = 2;

		// Even slots match the default text color and odd slots are accents, so adjacent digit
		// groups alternate between plain and colored.
		mSettingsDark.mNumColor[0] = Color.LTGRAY;
		mSettingsDark.mNumColor[1] = LTBLUE;
		mSettingsDark.mNumColor[2] = Color.LTGRAY;
		mSettingsDark.mNumColor[3] = LTBLUE;
		mSettingsDark.mNumColor[4] = Color.LTGRAY;
		mSettingsDark.mNumColor[5] = DKGREEN;
		mSettingsDark.mNumColor[6] = Color.LTGRAY;
		mSettingsDark.mNumColor[7] = DKGREEN;
		
		mSettingsDark.mOpColor = LTRED; 
		mSettingsDark.mFuncColor = LTRED;
		mSettingsDark.mStringColor = Color.CYAN;

		mSettingsDark.mLabelColor = Color.GRAY;
	}

	private void initSettingsLight() {
		mSettingsLight.mSameDigitsHex = 4;
		mSettingsLight.mSameDigitsBin = 4;
		mSettingsLight.mSameDigitsDec = 3;
		mSettingsLight.mSameDigitsOct = 2;

		mSettingsLight.mNumColor[0] = Color.BLACK;
		mSettingsLight.mNumColor[1] = Color.BLUE;
		mSettingsLight.mNumColor[2] = Color.BLACK;
		mSettingsLight.mNumColor[3] = Color.BLUE;
		mSettingsLight.mNumColor[4] = Color.BLACK;
		mSettingsLight.mNumColor[5] = DKGREEN;
		mSettingsLight.mNumColor[6] = Color.BLACK;
		mSettingsLight.mNumColor[7] = DKGREEN;
		
		mSettingsLight.mOpColor = Color.RED; 
		mSettingsLight.mFuncColor = Color.RED;
		mSettingsLight.mStringColor = DKCYAN;
		
		mSettingsLight.mLabelColor = Color.DKGRAY;
	}
		
	public SpannableString highlightBlock(String s, boolean enable, boolean darkTheme) {
		SpannableString text = new SpannableString(s);
		// The cast holds because the Spannable overload returns the same object it was given.
		return (SpannableString) highlightBlock(text, enable, darkTheme);
	}
	
	public Spannable highlightBlock(Spannable text, boolean enable, boolean darkTheme) {
		
		// With enable false the text comes back with no spans added.
		if(enable) {
			int textlen;
			int pos, begin;
			char ch;
	
			Settings settings;
			if(darkTheme)
				settings = mSettingsDark;
			else
				settings = mSettingsLight;
			
			// Every character first gets the default color; the token rules below add narrower
			// spans over parts of it.
			text.setSpan(new ForegroundColorSpan(settings.mNumColor[0]), 0, text.length(), 0);
	
			textlen = text.length(); 
			pos = 0;
			while(pos < textlen) {
				// if first char is '0' and next char indicates base, do base parsing...  
				if(pos + 1 < textlen && '0' == text.charAt(pos) && 
						(   'x' == text.charAt(pos+1) || 'X' == text.charAt(pos+1) 
						 || 'b' == text.charAt(pos+1) || 'B' == text.charAt(pos+1) 
						 || 'o' == text.charAt(pos+1) || 'O' == text.charAt(pos+1) 
						)) {
					// The 0x/0b/0o prefix keeps the default color; a prefix with no valid digits
					// after it colors nothing more.
					text.setSpan(new ForegroundColorSpan(settings.mNumColor[0]), pos, pos+2, 0);
					if('x' != text.charAt(pos+1) && 'X' != text.charAt(pos+1)) {
						if('b' == text.charAt(pos+1) || 'B' == text.charAt(pos+1)) {
							//...binary...
							 
							pos += 2;
							begin = pos;
							// Scanning stops at the first non-binary digit, which the next loop
							// pass treats as decimal, e.g. 0b102 leaves the 2.
							while(pos < textlen && ('0' == text.charAt(pos) || '1' == text.charAt(pos))) {
								++pos;
							}
							// Passing the end before the start makes doNumColoring group from the
							// right, so the groups line up with the last digit.
							doNumColoring(text,  pos, begin, settings.mSameDigitsBin, darkTheme);
							
						} else if('o' == text.charAt(pos+1) || 'O' == text.charAt(pos+1)) {
							//...octal...
							
							pos += 2;
							begin = pos;
							while(pos < textlen && text.charAt(pos) >= '0' && text.charAt(pos) <= '7') {
								++pos;
							}
							doNumColoring(text,  pos, begin, settings.mSameDigitsOct, darkTheme);
						}
					} else {
						//...hexadecimal...
						
	                    begin = pos+2;
	                    pos = begin;
	                    while(pos < textlen && -1 != "0123456789abcdefABCDEF".indexOf(text.charAt(pos))) {
	                        ++pos;
	                    }
	                    doNumColoring(text,  pos, begin, settings.mSameDigitsHex, darkTheme);
					}
					continue;
				}
				
				// decimal notation
				
	            if(Character.isDigit(text.charAt(pos))) {
					begin = pos;
					while(pos < textlen && Character.isDigit(text.charAt(pos))) {
						++pos;
					}
	                // The integer part is grouped from the right, e.g. 1234567 colors 567, 234 and
	                // 1 with table entries 0, 1 and 2.
	                doNumColoring(text,  pos, begin, settings.mSameDigitsDec, darkTheme);
					if(pos < textlen && '.' == text.charAt(pos)) {
						text.setSpan(new ForegroundColorSpan(settings.mNumColor[0]), pos, pos+1, 0);
						++pos;
						begin = pos;
						while(pos < textlen && Character.isDigit(text.charAt(pos))) {
							++pos;
						}
	                    // Fraction digits are grouped from the left instead, starting at the
	                    // point: .12345 gives 123 then 45.
	                    doNumColoring(text,  begin, pos, settings.mSameDigitsDec, darkTheme);
					}
					if(pos < textlen && ('e' == text.charAt(pos) || 'E' == text.charAt(pos) )) {
						text.setSpan(new ForegroundColorSpan(settings.mNumColor[0]), pos, pos+1, 0);
						// Only the exponent letter is colored here; a following sign falls to the
						// operator switch and its digits to the decimal rule.
						++pos;
					}
					continue;
				}
	            
				// string
				
				if(text.charAt(pos) == '"') {
					begin = pos;
					++pos;
					while(pos < textlen && text.charAt(pos) != '"') {
						++pos;
					}
					// An unterminated string is colored through to the end of the text.
					if(pos < textlen)
						++pos;
					text.setSpan(new ForegroundColorSpan(settings.mStringColor), begin, pos, 0);
					continue;
				}
	            
				// alphanumeric...
	
				if(Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '#') {
					begin = pos;
					pos++;
					int found = pos;
					// Whitespace and '@' count as part of the run, so a name followed by spaces
					// and then '(' still takes the function color.
					while(found < textlen && ( 
							    Character.isLetterOrDigit(text.charAt(found))
	                            || '_' == text.charAt(found)
	                            || Character.isWhitespace(text.charAt(found))
	                            || '@' == text.charAt(found)
			        )) {
		                 ++found;
					}
					// Names directly before '(' take the function color and all others the label
					// color; the parenthesis itself is left for the operator switch on the next
					// pass.
					if(found < textlen && text.charAt(found) == '(') {
						text.setSpan(new ForegroundColorSpan(settings.mFuncColor), begin, found, 0);
					} else {
						text.setSpan(new ForegroundColorSpan(settings.mLabelColor), begin, found, 0);
					}
					pos = found;
					continue;
				}
	            
				// operators..
				
				ch = text.charAt(pos);
				switch(ch) {
				case '=':
				case '^':
				case '*':
				case '/':
				case ',':
				case ';':
				case '-':
				case '+':
				case '<':
				case '>':
				case '!':
				case '~':
				case '&':
				case '|':
				case '%':
				case '(':
				case ')':
					text.setSpan(new ForegroundColorSpan(settings.mOpColor), pos, pos+1, 0);
					break;
				}
				// Characters that match no rule keep the default color and are skipped one at a
				// time.
				pos++;
			}
		}
		return text;
	}

	/**
	 * Splits the digits between begin and end into same_digits-sized groups and colors them with
	 * successive mNumColor entries. If begin > end, groups run from begin down to end, so a short
	 * group lands at the low end. Otherwise they run upward and a short group lands at the high
	 * end.
	 */
	private void doNumColoring(Spannable text, int begin, int end, int same_digits, boolean darkTheme) {
	
		int style = 0;
		int i;
		
		Settings settings;
		if(darkTheme)
			settings = mSettingsDark;
		else
			settings = mSettingsLight;
		
		if(begin > end) {
			for( ; begin > end; begin -= same_digits) {
				i = Math.max(end, begin-same_digits);
				text.setSpan(new ForegroundColorSpan(settings.mNumColor[style++]), i, begin, 0);
				// Wraps the index so numbers with more than eight groups reuse the table.
				style %= Settings.NUM_NUMFORMATS;
			}
		} else {
			for( ; end > begin ; begin += same_digits) {
				text.setSpan(new ForegroundColorSpan(settings.mNumColor[style++]), begin, begin + Math.min(end-begin, same_digits), 0);
				style %= Settings.NUM_NUMFORMATS;
			}
		}
	}

	
}
