/*
 * One punch as a terminal driver returns it: who (user id, name, card), when
 * (date yyyy-MM-dd and time HH:mm:ss as the device reports them) and which way ("in", "out" or
 * "unknown"), with the raw status, verify, method and event codes the drivers read.
 */
package com.selrelio.zkreader;

public class AccessRecord {
    public String userId = "";
    public String name = "";
    public String userName = "";
    public String date = "";
    public String time = "";
    public String direction = "unknown";
    public int statusCode = -1;
    public int verifyMode;
    public int method;
    public int minor;
}
