/*
 * Produces random alphanumeric strings by drawing each character independently, with a
 * SecureRandom, from a 62-character alphabet of digits and lower- and upper-case letters.
 */
package uz.alva.oneidoauth.config;

import java.security.SecureRandom;
import java.util.Random;

public class Utils {

    private static final Random RANDOM = new SecureRandom();
    private static final char[] CHARS = "0987654321qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM".toCharArray();

    public static String generateRandomString(){
        // Fixed length of 20 gives about 119 bits of randomness, since each character carries log2
        // 62 ≈ 5.95 bits.
        int l = 20;
        StringBuilder stringBuilder = new StringBuilder();
        int len = CHARS.length;
        for (int i = 0; i < l; i++) {
            stringBuilder.append(
                CHARS[RANDOM.nextInt(len)]
            );
        }
        return stringBuilder.toString();
    }

    /**
     * A length of zero or less returns an empty string, because the loop never runs.
     */
    public static String generateRandomString(int l){
        StringBuilder stringBuilder = new StringBuilder();
        int len = CHARS.length;
        for (int i = 0; i < l; i++) {
            stringBuilder.append(
                    CHARS[RANDOM.nextInt(len)]
            );
        }
        return stringBuilder.toString();
    }
}
