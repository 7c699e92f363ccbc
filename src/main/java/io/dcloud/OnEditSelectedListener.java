package io.dcloud;

/**
 * What AccountDialog (an account id and name) and TimeDialog (a date) hand back.
 */
public interface OnEditSelectedListener {
    void onSelAssetid(int id, String name);

    void onBirthdaySelected(int year, int month, int day, String timeStamp);
}
