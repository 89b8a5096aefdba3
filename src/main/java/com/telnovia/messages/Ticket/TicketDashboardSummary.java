/*
 * Three public BigDecimal dashboard counters with the same names as the analytics holder, each
 * null until set.
 */
package com.telnovia.messages.Ticket;

import java.math.BigDecimal;

public class TicketDashboardSummary {
    public BigDecimal m_allAppointmentRequests;
    public BigDecimal m_inProcessAppointmentRequests;
    public BigDecimal m_ticketShowAsAlerted;

}
