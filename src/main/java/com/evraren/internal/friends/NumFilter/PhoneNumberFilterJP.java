/*
 * Accepts only 11-digit Japanese numbers beginning 070, 080 or 090, after mapping a leading 81 to
 * 0; anything else gives null.
 */
package com.evraren.internal.friends.NumFilter;

/**
 * 日本电话号码过滤器实现类
 * 
 */
public class PhoneNumberFilterJP extends PhoneNumberFilter {
	
	@Override
	public String getValidPhoneNumber(String phoneNumber) {
		String digitPhoneNum = super.getValidPhoneNumber(phoneNumber);
		
		if (digitPhoneNum == null || digitPhoneNum.length() < 1) {
			return null;
		}
		
		// 电话号码开头的“81”替换成“0”
		final String COUNTRY_CODE = "81";
		// Worked example: "+81 90-1234-5678" is stripped to "819012345678", then becomes
		// "09012345678". That is 11 digits with head "090", so it is returned.
		if(digitPhoneNum.startsWith(COUNTRY_CODE)) {
			digitPhoneNum = "0" + digitPhoneNum.substring(2);
		}
		
		// 总长度必须为11位
		final int PHONE_NUMBER_LENGTH = 11;
		if(digitPhoneNum.length() != PHONE_NUMBER_LENGTH) {
			return null;
		}
		
		// 070、080、090
		final String headNumber = digitPhoneNum.substring(0, 3);
		final String HEAD_NUMBER_1 = "070";
		final String HEAD_NUMBER_2 = "080";
		final String HEAD_NUMBER_3 = "090";
		// The three accepted heads share empty branches that fall through to the return; every
		// other head returns null.
		if(headNumber.equals(HEAD_NUMBER_1)) {
			
		} else if(headNumber.equals(HEAD_NUMBER_2)) {
			
		} else if(headNumber.equals(HEAD_NUMBER_3)) {
			
		} else {
			return null;
		}
		
		return digitPhoneNum;
	}

}
