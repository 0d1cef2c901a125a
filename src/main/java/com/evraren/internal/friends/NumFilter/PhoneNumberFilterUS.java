/*
 * Accepts 10-digit US numbers, dropping a leading country code 1 and refusing a leading 0.
 */
package com.evraren.internal.friends.NumFilter;

/**
 * 美国电话号码过滤器实现类
 * 
 */
public class PhoneNumberFilterUS extends PhoneNumberFilter {
	
	@Override
	public String getValidPhoneNumber(String phoneNumber) {
		String digitPhoneNum = super.getValidPhoneNumber(phoneNumber);
		
		if ( (digitPhoneNum == null) || (digitPhoneNum.length() < 1) ) {
			return null;
		}
		
		// 如果号码以 0 开头, 则返回null
		final String INVALID_AREA_NUMBER = "0";
		// The check runs on the digits as given and again after a leading 1 is stripped.
		if (digitPhoneNum.startsWith(INVALID_AREA_NUMBER)) {
			return null;
		}
		
		// 如果号码开头为国家码1，去掉此标识
		final String COUNTRY_CODE = "1";
		// Example: "+1 (415) 555-0123" gives "14155550123", which becomes "4155550123". That is 10
		// digits, so it is returned.
		if (digitPhoneNum.startsWith(COUNTRY_CODE)) {
			digitPhoneNum = digitPhoneNum.substring(1);
			if (digitPhoneNum.startsWith(INVALID_AREA_NUMBER)) {
				return null;
			}
		}
		
		// 号码应该为10位（区域码+号码）
		final int PHONE_NUMBER_LENGTH = 10;
		if(digitPhoneNum.length() != PHONE_NUMBER_LENGTH) {
			return null;
		}
		
		return digitPhoneNum;
	}

}
