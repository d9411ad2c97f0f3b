/*
 * Splits a string into alternating runs of ASCII digits and other characters, returning one Token
 * per getNextToken call. The cursor pos and the field state persist between calls: when a run
 * ends, pos steps back and state holds the type of the next run.
 */
package com.dalranex.utils.string;

class TextNumberTokenizer {
    private String text;
    private int pos = 0;
    TokenType state = TokenType.UNDEFINED;

    public TextNumberTokenizer(String str) {
        text = str;
    }

    public boolean hasNextToken() {
        return text != null && pos < text.length();
    }

    public Token getNextToken() {
        // The new token takes the type recorded by the previous call.
        Token token = new Token().setType(state);
        while (hasNextToken()) {
            char c = text.charAt(pos++);
            if (TokenType.TEXT.equals(state)) {
                if (isNumber(c))
                {
                    // step back so the digit starts the next token
                    state = TokenType.NUMBER;
                    pos--;
                    break;
                }
                else
                    token.addChar(c);
            } else if (TokenType.NUMBER.equals(state)) {
                if (isNumber(c))
                    token.addChar(c);
                else {
                    // step back so the character starts the next token
                    state = TokenType.TEXT;
                    pos--;
                    break;
                }
            } else {
                // Only the first read reaches here. For "a12b", successive calls give "a" as TEXT,
                // "12" as NUMBER and "b" as TEXT.
                state = isNumber(c)?TokenType.NUMBER:TokenType.TEXT;
                token.setType(state);
                token.addChar(c);
            }
        }
        return token;
    }

    private boolean isNumber(char c) {
        return (c >= '0' && c <= '9');
    }
}
