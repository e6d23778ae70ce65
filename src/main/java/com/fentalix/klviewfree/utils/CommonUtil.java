/*
 * Returns true as soon as any character has the Unicode type OTHER_LETTER; an empty string gives
 * false.
 */
package com.fentalix.klviewfree.utils;

public class CommonUtil {

	public static boolean isKoreanCharacter(String text) {
		boolean state = false;
		
		for(int i = 0; i < text.length(); i++){			
			if (Character.getType(text.charAt(i)) == Character.OTHER_LETTER) {
				state = true;
				break;
			}
		}
		return state;
	}
}
