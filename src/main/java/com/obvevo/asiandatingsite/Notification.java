/*
 * A plain holder for one notification row and for what a tap on it opens.
 */
package com.obvevo.asiandatingsite;

public class Notification {
    public String Text;
    public String ClickType;
    public String ClickValue;
    public String CreatedAt;
}
