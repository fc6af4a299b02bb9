package com.fenmedex.liberty.idtoken;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.xmlbeans.impl.util.Base64;

/**
 * Generates random strings for name identifiers.
 */
public class NameIdGenerator {
	/**
	 * One shared generator; generateBytes is synchronized, so calls draw from it one at a time.
	 */
	private static Random random = new SecureRandom();
	
	private synchronized static byte[] generateBytes(int size) {
		byte[] ids = new byte[size];
				
		random.nextBytes(ids);
		
		return ids;
	}
	
	/**
	 * A name identifier must start with an underscore or
	 * a letter.
	 * <p>
	 * In this case, we use base64 encoding to generate the strings.
	 * However, none of the chars can be '+', '/' or '=':
	 * '+' and '/' are replaced by '_', '=' is dropped.
	 * 
	 * @return "i" followed by base64 encoded characters, excluding '+', '/' and '='
	 */
	public static String createIdentifier() {
		// 160 random bits
		byte[] ids = generateBytes(20);
		
		// 20 bytes encode to 28 base64 characters ending in one '='. Dropping the '=' and adding
		// "i" gives 28 characters, within this capacity.
		StringBuffer sb = new StringBuffer(29);
		
		// Base64 text can start with a digit, so this prefix makes every identifier start with a
		// letter.
		sb.append("i");
		byte[] encoded = Base64.encode(ids);
		
		for (int i = 0; i < encoded.length; i++) {
			char c = (char) encoded[i];
			
			switch(c) {
			case '=':
				break;
			case '/':
			case '+':
				sb.append('_');
				break;
			default:
				sb.append(c);
				break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Each entry is a separate random identifier from createIdentifier, so the two never depend on
	 * each other.
	 */
	public static String[] createNameIds(String userId, String systemId, String providerId) {
		
		String[] nameIds = new String[2];
		
		nameIds[0] = NameIdGenerator.createIdentifier();
		nameIds[1] = NameIdGenerator.createIdentifier();
		
		return nameIds;
	}
}
