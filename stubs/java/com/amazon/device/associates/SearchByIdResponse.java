// Stand-in for the Amazon Associates SDK: a response type the listener receives; the stand-in
// store never sends one.
package com.amazon.device.associates;

public class SearchByIdResponse {
}
