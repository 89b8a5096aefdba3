/*
 * Three public BigDecimal counters for a ticket dashboard, each null until assigned.
 */
package com.telnovia.messages.Ticket;

import java.math.BigDecimal;

public class TicketDashboardAnalytics {
    public BigDecimal m_allAppointmentRequests;
    public BigDecimal m_inProcessAppointmentRequests;
    public BigDecimal m_ticketShowAsAlerted;

}
