package io.dcloud.widget;

/**
 * invite/register's answer: the user's invite code.
 */
public class InviteCodeBean {
    private String invite_code;

    public String getInvite_code() {
        return invite_code;
    }
}
