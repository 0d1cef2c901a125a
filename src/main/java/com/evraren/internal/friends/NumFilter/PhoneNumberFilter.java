/*
 * Reduces a phone number to its digits; the country subclasses check and reshape that result.
 */
package com.evraren.internal.friends.NumFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberFilter {
	
	/**
	 * 숫자만 남긴 전화번호를 리턴, 입력이 비어 있으면 null
	 */
	public String getValidPhoneNumber(String phoneNumber) {
		String strProcessedNum = null;
		
		if (phoneNumber != null && phoneNumber.length() >= 1) {
			// Every non-digit is replaced by nothing, so "+1 (415) 555-0123" becomes
			// "14155550123". Input with no digits gives "" rather than null.
			Pattern p = Pattern.compile("[^\\d]");
			Matcher m = p.matcher(phoneNumber);
			StringBuffer sb = new StringBuffer();
			
			while (m.find()) {
				m.appendReplacement(sb, "");
			}
			
			m.appendTail(sb);
			strProcessedNum = sb.toString();
		}
		
		return strProcessedNum;
	}

}
