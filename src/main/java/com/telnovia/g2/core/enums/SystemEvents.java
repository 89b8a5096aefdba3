/*
 * Assigns each system event a fixed integer code, which is read back through getNumVal. Unlike the
 * neighbouring enums, it offers no lookup from a code to a constant.
 */
package com.telnovia.g2.core.enums;

public enum SystemEvents {

    /**
     * The two negative codes, -2 and -1, sit apart from the positive run that starts at 1, and no
     * constant uses 0.
     */
    UpdateSensitivityLevel(-2),
    SendKeepALive(-1),
    RetentionLevel1(1),
    RetentionLevel2(2),
    RetentionFinal(3),
    RetentionCall(4),
    MemberRegistration(5),
    RegisterByApp(6),
    WelcomeCar(7),
    Introduction(8),
    Invitation(9),
    FollowUpInvitation(10),
    MounthlyReport(11),
    HappyBDay(12),
    Custom(13),
    OBD(14),
    RoadsideEventType1(15),
    RoadsideEventType2(16),
    RoadsideEventType3(17),
    Preventive(18),
    EventCardOpened(19),
    EventCardPassed(20),
    EventCardClosed(21),
    Awards(22),
    RoadsideEventType4(23),
    RoadsideEventType5(24),
    DiscoveryContact(25),
    SelfHandled(26),
    OnHold(27),

    /**
     * Codes 28 to 31 are not assigned, so numbering jumps from 27 to 32 here.
     */
    EventCardPassedToBank(32),
    RoadSideEventCardPassedToBank(33),
    ResendClubAppLink(34),

    EndOfIinsurancePeriod(35),
    EndOfCertificationPeriod(36),
    MembershipSuspended(37),
    PriventiveEventCardClosed(38),

    RetentionBluetoothNotActivePushFirst(39),
    RetentionBluetoothNotActivePushSecond(40),
    RetentionFollowUp(41),
    RetentionReview(42),
    RetentionMonthly(43),
    RetentionCustom(44),
    KeepALive(45),
    GetSmsKey(46),
    MembershipAnniversary(47),
    CardClosed(48),
    ResetEngineLight(49),
    ScheduleRequest(50),
    ACKRequest(51),
    ScheduleRequestClosed(52),
    AppUpdate(53);

    private int numVal;

    SystemEvents(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

}
