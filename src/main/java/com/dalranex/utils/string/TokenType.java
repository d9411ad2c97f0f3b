/*
 * Token kinds. UNDEFINED marks a tokenizer that has read nothing yet.
 */
package com.dalranex.utils.string;

enum TokenType {
    UNDEFINED, TEXT, NUMBER;
}
