// Stand-in for Google Play services: names an API a client is built with, with options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
