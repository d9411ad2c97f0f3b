/*
 * Holds one typed run of characters, built a char at a time by the tokenizer, and orders tokens so
 * digit runs compare by numeric value.
 */
package com.dalranex.utils.string;

import java.math.BigInteger;

public class Token implements Comparable<Token>{
    private TokenType type = TokenType.UNDEFINED;
    private String text;

    // numbers sort before text; numbers compare by value, text lexically
    @Override
    public int compareTo(Token t) {
        if (TokenType.TEXT.equals(type)){
            if (TokenType.NUMBER.equals(t.type)) return 1;
            else return getText().compareTo(t.getText());
        } else
        if (TokenType.TEXT.equals(t.type)) return -1;
        else return getNumber().compareTo(t.getNumber());
    }

    public String getText() {
        // Starting from an empty string lets addChar append to a fresh token.
        if (text==null) text="";
        return text;
    }

    public Token setText(String text) {
        this.text = text;
        return this;
    }

    public BigInteger getNumber(){
        // BigInteger parses digit runs of any length, so "007" equals "7" and "10" sorts after
        // "9".
        return new BigInteger(text);
    }

    public Token addChar(char c) {
        setText(getText()+c);
        return this;
    }

    public TokenType getType() {
        return type;
    }

    public Token setType(TokenType type) {
        this.type = type;
        return this;
    }

}
