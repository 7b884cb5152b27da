/*
 * Raw Comparator that orders NameValuePairs by name alone using String.compareTo and ignores
 * values, so pairs with equal names compare as equal. Arguments that are not NameValuePairs throw
 * ClassCastException.
 */
package com.telvivan.internal;

import java.util.Comparator;

import org.apache.http.NameValuePair;

final class NameComparator implements Comparator {
    public int compareByName(NameValuePair obj1, NameValuePair obj2) {
        return obj1.getName().compareTo(obj2.getName());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareByName((NameValuePair)o, (NameValuePair)o1);
    }
}
