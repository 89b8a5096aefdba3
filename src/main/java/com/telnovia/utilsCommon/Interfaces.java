/*
 * Declares IDbEnums, the contract for enums that expose an integer value.
 */
package com.telnovia.utilsCommon;

public class Interfaces {
    public static interface IDbEnums {
        public Object getVal();
        public int getNumVal();
        public String toString();
    }
}
