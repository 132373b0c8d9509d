/*
 * The three account states a user can be in.
 */
package com.belritra.android.beans.model;

import java.io.Serializable;

public enum UserStatus implements Serializable {
	ACTIVE, WAITING_CONFIRMATION, BLOCKED
}
