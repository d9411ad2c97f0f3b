package com.dalranex.utils.string;

import java.util.Comparator;

/**
 * Compares texts run by run, as TextNumberTokenizer splits them: digit runs by their value, other
 * runs lexically, so "1.10" is higher than "1.9". When all common runs are equal, the text with
 * more runs is the higher; null counts as an empty text.
 */
public class TextNumberComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        TextNumberTokenizer firstTokens = new TextNumberTokenizer(first);
        TextNumberTokenizer secondTokens = new TextNumberTokenizer(second);
        while (firstTokens.hasNextToken() && secondTokens.hasNextToken()) {
            int result = firstTokens.getNextToken().compareTo(secondTokens.getNextToken());
            if (result != 0) {
                return result;
            }
        }
        if (firstTokens.hasNextToken()) {
            return 1;
        }
        return secondTokens.hasNextToken() ? -1 : 0;
    }
}
