/*
 * Boxes each int of an array into a same-length Integer array.
 */
package com.milabex;

public class IntegerHelper {
	public static Integer[] simpleTypeToObjectArray(int[] array) {
		Integer[] retArr = new Integer[array.length];
		int i = 0;
		for (int id : array) {
			retArr[i] = id;
			i++;
		}
		return retArr;
	}
}
