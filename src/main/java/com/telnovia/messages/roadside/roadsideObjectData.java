/*
 * Public BigDecimal counts for three roadside request kinds (stress button, OBD and high impact),
 * plus an accident probability and in-process counts. Every field is null until filled.
 */
package com.telnovia.messages.roadside;

import java.math.BigDecimal;

/**
 * class to wrap various roadside objects
 */
public class roadsideObjectData{
    public BigDecimal 	m_allStressButtonRequests;
    public BigDecimal 	m_stressButtonStatusNew;
    public BigDecimal 	m_stressButtonShowAsAlerted;

    public BigDecimal 	m_allObdRequests;
    public BigDecimal 	m_obdStatusNew;
    public BigDecimal 	m_obdShowAsAlerted;
    /**
     * Two OBD sub-counts, split into engine-light-on and engine-error requests.
     */
    public BigDecimal    m_obdEngineLightOnRequests;
    public BigDecimal    m_obdEngineErrorsRequests;


    public BigDecimal 	m_allHighImpactRequests;
    public BigDecimal 	m_highImpactStatusNew;
    public BigDecimal 	m_highImpactShowAsAlerted;

    /**
     * A single value that is not tied to one request kind.
     */
    public BigDecimal    m_accidentProbability;

    /**
     * In-process counts for each kind, kept apart from the new and alerted counts above.
     */
    public BigDecimal    m_inProcessHighImpact;
    public BigDecimal    m_inProcessObd;
    public BigDecimal    m_inProcessStressButton;
}
