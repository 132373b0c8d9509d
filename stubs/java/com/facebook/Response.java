// Stand-in for the Facebook SDK 3: the response that goes with a request's result.
package com.facebook;

public class Response {

	Response() {
	}
}
