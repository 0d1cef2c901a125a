/*
 * Validates Korean mobile numbers. It maps a leading 82 to 0, then checks the three-digit head,
 * the length of the remaining body, and the body's first digit and digit variety.
 */
package com.evraren.internal.friends.NumFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 韩国电话号码过滤器实现类
 * 
 */
public class PhoneNumberFilterKR extends PhoneNumberFilter {
	
	@Override
	public String getValidPhoneNumber(String phoneNumber) {
		String digitPhoneNum = super.getValidPhoneNumber(phoneNumber);
		
		if (digitPhoneNum == null || digitPhoneNum.length() < 1) {
			return null;
		}
		
		// 将国家代码<82>替换成<0>
		final String COUNTRY_CODE = "82";
		if (digitPhoneNum.startsWith(COUNTRY_CODE)) {
			digitPhoneNum = "0" + digitPhoneNum.substring(2);
		}
		
		// 最小长度
		final int PHONE_NUMBER_MIN_LENGTH = 10;
		// Ten digits minimum guarantees that substring(0, 3) and charAt(0) on the body below
		// cannot run past the end.
		if (digitPhoneNum.length() < PHONE_NUMBER_MIN_LENGTH) {
			return null;
		}		

		String headNumber = digitPhoneNum.substring(0, 3);
		String bodyNumber = digitPhoneNum.substring(3);
		final String HEAD_NUMBER_1 = "010";
		final String HEAD_NUMBER_2 = "011";
		final String HEAD_NUMBER_3 = "016";
		final String HEAD_NUMBER_4 = "017";
		final String HEAD_NUMBER_5 = "018";
		final String HEAD_NUMBER_6 = "019";
		// With head 010 the body must be exactly 8 digits, for 11 in total. The other heads allow
		// 7 or 8 body digits, for 10 or 11 in total.
		if (HEAD_NUMBER_1.equals(headNumber)) {
			// 电话号码是010开始的话，第4位以后剩余位数是8
			if (bodyNumber.length() != 8) {
				return null;
			}
			
		} else if (HEAD_NUMBER_2.equals(headNumber) || HEAD_NUMBER_3.equals(headNumber)
				|| HEAD_NUMBER_4.equals(headNumber) || HEAD_NUMBER_5.equals(headNumber)
				|| HEAD_NUMBER_6.equals(headNumber)) {
			// 剩余的都是7位或8位
			
			int length = bodyNumber.length();
			if (length < 7 || 8 < length) {
				return null;
			}
			
		} else {
			return null;
		}
		
		// 第4位是0或1，或者第4位以后全部是同一数字的话，验证失败
		
		Character firstChar = bodyNumber.charAt(0);
		if (firstChar.charValue() == '0' || firstChar.charValue() == '1') {
			return null;
		}
		
		int count = 0;
		// The body holds only digits, so the one-character pattern is a literal digit. Counting
		// its matches tells whether the whole body repeats a single digit.
		Pattern p = Pattern.compile(firstChar.toString());
		Matcher m = p.matcher(bodyNumber);
		
		while (m.find()) {
			count++;
		}
		
		// Example: "01022222222" has body "22222222", eight matches of "2" out of eight digits, so
		// it gives null. "01023456789" has one match and passes.
		if (count == bodyNumber.length()) {
			return null;
		}		
		
		return digitPhoneNum;
	}
	
}
