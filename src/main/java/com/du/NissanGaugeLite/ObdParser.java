/*
 * Turns adapter replies into display strings. extractValue finds the command's echo in a reply,
 * checks a type field and a one-digit byte count, then cuts out the hex bytes. decodeValue scales
 * those bytes with a formula chosen per command. Any failure falls back to the caller's default.
 */
package com.du.NissanGaugeLite;

import java.text.DecimalFormat;

public class ObdParser {
	/**
	 * Converts string of hexadecimal values to decimal integer
	 * @param hex String expression of hex value
	 * @return Decimal form of hex value, zero if failed to convert
	 */
	public static int parseHex(String hex) {
		int value = 0;
		try {
			value = Integer.parseInt(hex, 16);
		} catch (NumberFormatException e) {
		}
		return value;
	}
	
	private String decodeValue(String parameter, String value) {
		int byteA = 0;
		int byteB = 0;
		// Tokens after the second are ignored. A single token decodes with byteB set to 0.
		String[] splitValue = value.split("\\s+");
		
		if(splitValue.length > 1){
			byteA = parseHex(splitValue[0]);
			byteB = parseHex(splitValue[1]);
		} else {
			byteA = parseHex(splitValue[0]);
			byteB = parseHex("00");
		}

		// The command must end in "\r" to match. For example, "0C 80" here gives (12*256+128)*12.5
		// = 40000.
		if(parameter.equals(SimpleMainActivity.encodedValueA + "\r")){
			return String.valueOf((int)((byteA * 256 + byteB) * 12.5));
		} if(parameter.equals(SimpleMainActivity.encodedValueD + "\r")){
			return String.valueOf((int)((byteA + byteA)));
		} if(parameter.equals(SimpleMainActivity.encodedValueC + "\r")){
			// "04 D2" gives 1234*0.01 = 12.34, which the format shows as "12.3".
			return String.valueOf(new DecimalFormat("##.#").format((byteA * 256 + byteB) * 0.01));
		} if(parameter.equals(SimpleMainActivity.encodedValueE + "\r")){
			return String.valueOf(new DecimalFormat("##.#").format((double) byteA));
		} if(parameter.equals(SimpleMainActivity.encodedValueB + "\r")){
			// "5A" gives 90-50 = 40.
			return String.valueOf((int)((byteA-50)));
		} if(parameter.equals(SimpleMainActivity.encodedValueG + "\r")){
			return String.valueOf(new DecimalFormat("##.#").format((double) byteA));
		} if(parameter.equals(SimpleMainActivity.encodedValueH + "\r")){
			return String.valueOf((int)((byteA-50)));
		} if(parameter.equals(SimpleMainActivity.encodedValueI + "\r")){
			return String.valueOf(new DecimalFormat("##.###").format(byteA/128d));
		} if(parameter.equals(SimpleMainActivity.encodedValueJ + "\r")){
			return String.valueOf(new DecimalFormat("##.###").format(byteA * 0.01));
		} if(parameter.equals(SimpleMainActivity.encodedValueK + "\r")){
			// "FF" gives 255*0.390625 = 99.609375, shown as "99.61".
			return String.valueOf(new DecimalFormat("##.##").format(byteA * 0.390625));
		} if(parameter.equals(SimpleMainActivity.encodedValueF + "\r")){
			return String.valueOf(new DecimalFormat("##.#").format((byteA * 0.08)));
		} else {
			// A command with no formula yields "0", not the caller's default.
			return "0";
		}
	}

	public final String extractValue(String command, String response, String defaultValue){		
		String value = defaultValue;
		
		try {
			int pos = response.indexOf(command);						
			if (pos >= 0){			
				value = response.substring(pos + command.length());
				
				String dataType = value.substring(9,11);
				if(dataType.equals(SimpleMainActivity.encodedValueT)){
					
					String dataLength = value.substring(1,2);
				
					if(dataLength.length() > 0){
						int dataDecLength = Integer.valueOf(dataLength) ;
						// n hex bytes separated by single spaces take 3n-1 characters. For
						// example, n=2 gives 5, as in "0C 80". A count of 0 gives -1, and the
						// substring then throws.
						dataDecLength = (dataDecLength * 2) + (dataDecLength -1);
						value = value.substring(9, 9 + dataDecLength);
						int actualLength = value.length();

						if(actualLength == dataDecLength) {
							value = decodeValue(command, value);
						} else {
							value = defaultValue;
						}
					} else {
						value = defaultValue;
					}
				} else {
					value = defaultValue;
				}
			}			
		} catch (Exception e) {
			// Short replies, a non-digit count and a null response all end up here and return
			// defaultValue.
			value = defaultValue;
		}
		if(value.length() >= 1){
			return(value);
		} else {
			return(defaultValue);
		}
	}
}
