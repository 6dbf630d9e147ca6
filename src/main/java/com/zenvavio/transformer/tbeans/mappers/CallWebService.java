/*
 * Declares an empty public class that has no fields or methods.
 */
package com.zenvavio.transformer.tbeans.mappers;

public class CallWebService {
}
