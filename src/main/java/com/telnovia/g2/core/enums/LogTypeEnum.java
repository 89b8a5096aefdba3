/*
 * Categories passed to Utils.saveToLog to tag each log entry.
 */
package com.telnovia.g2.core.enums;

public enum LogTypeEnum {
    NORMAL, DEBUG, METRIC, EXCEPTION, OBD2, BLE
}
