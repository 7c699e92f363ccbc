package io.dcloud.widget;

/**
 * A day's, month's or year's totals; month is set in the monthly list ("3" for March).
 */
public class BillSettleBean {
    private String month;
    private double expenditure;
    private double income;

    public String getMonth() {
        return month;
    }

    public double getExpenditure() {
        return expenditure;
    }

    public double getIncome() {
        return income;
    }
}
