package com.telnovia.messages;

/**
 * Body of SetPreventiveSchedule. Its only user, TelnoviaClient.setPreventiveSchedule, is never
 * called, so no fields are read or set.
 */
public class PreventiveScheduleDTO {
}
