/*
 * Holds one role report, set through setters only; ints left unset stay 0 and Strings stay null.
 */
package com.dravirel.sdk;

/**
 * A role report that the game hands to SyUser.submitExtraData.
 */
public class UserExtraData {
    private int dataType;
    /**
     * An int here while roleLevel is a String, so callers pass a number for the server and text
     * for the level.
     */
    private int serverID;
    private String serverName;
    private String roleID;
    private String roleName;
    private String roleCTime;
    private String roleLevel;
    private int moneyNum;
    /**
     * The VIP level is an int, unlike PayParams' vip, which is a String.
     */
    private int roleVip;

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleCTime(String roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setMoneyNum(int moneyNum) {
        this.moneyNum = moneyNum;
    }

    public void setRoleVip(int roleVip) {
        this.roleVip = roleVip;
    }
}
