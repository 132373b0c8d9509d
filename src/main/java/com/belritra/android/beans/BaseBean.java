package com.belritra.android.beans;

import java.io.Serializable;

/**
 * Base of every bean the Deo server answers with. Error answers fill errorCode and errorMessage.
 */
public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1;
	public Integer errorCode;
	public String errorMessage;
}
