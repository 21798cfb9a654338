/*
 * Serializable font settings made of a name and a height, with a copy constructor for duplicating
 * a style.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 文本风格。
 */
public class TextStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    public String fontName;

    public double fontHeight;

    public TextStyle() {
    }

    /**
     * Copies both fields one by one; a null argument throws NullPointerException.
     */
    public TextStyle(TextStyle textStyle) {
        this.fontName = textStyle.fontName;
        this.fontHeight = textStyle.fontHeight;
    }
}
