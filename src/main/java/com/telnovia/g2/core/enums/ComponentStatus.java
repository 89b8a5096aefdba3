/*
 * Four status levels a component can report, including a disabled state.
 */
package com.telnovia.g2.core.enums;

public enum ComponentStatus {
     GREEN, YELLOW, RED, DISABLE;
}
