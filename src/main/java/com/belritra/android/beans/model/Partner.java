/*
 * Values held in a provider listing's partners list; there is one constant.
 */
package com.belritra.android.beans.model;

public enum Partner {
	TWO_TAP
}
