/*
 * Supplies the one phone number filter the app uses, chosen from the user's country code.
 */
package com.evraren.internal.friends.NumFilter;

import com.evraren.internal.info.SelvasUserInfoClass;

/**
 * 전화번호 필터 관리자 클래스
 * 
 */
public class PhoneNumberFilterManager {
	
	private static PhoneNumberFilter sPhoneNumberFilter = null;
	
	private PhoneNumberFilterManager() {
	}
	
	/**
	 * 전화번호필터를 획득한다.
	 */
	public static PhoneNumberFilter getPhoneNumberFilter() {
		// The filter is picked once and then kept in a static field, so a later change to the
		// user's country does not switch it. A country that is unknown or null falls back to the
		// digits-only base filter.
		if (sPhoneNumberFilter == null) {
			String country = SelvasUserInfoClass.getInstance().getCountry();
			
			if ("kr".equalsIgnoreCase(country)) {
				sPhoneNumberFilter = new PhoneNumberFilterKR();

			} else if ("jp".equalsIgnoreCase(country)) {
				sPhoneNumberFilter = new PhoneNumberFilterJP();

			} else if ("us".equalsIgnoreCase(country)) {
				sPhoneNumberFilter = new PhoneNumberFilterUS();				

			} else {
				sPhoneNumberFilter = new PhoneNumberFilter();
			}			
		}
		
		return sPhoneNumberFilter;
	}	
	
}
