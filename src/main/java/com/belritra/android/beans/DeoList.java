/*
 * Generic wrapper around a list of results, which starts empty rather than null.
 */
package com.belritra.android.beans;

import java.util.ArrayList;
import java.util.List;

public class DeoList<E> extends BaseBean {
    private static final long serialVersionUID = 78407391602641854L;

    public List<E> result= new ArrayList<E>();

}
