// Stand-in for Google Play services (Drive): the file scope a client asks for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {

	public static final Scope SCOPE_FILE = new Scope();

	private Drive() {
	}
}
