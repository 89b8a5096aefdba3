/*
 * Declares an empty public class with no fields or methods.
 */
package com.telnovia.utilsCommon;

public class DbEnumsBase {
}
