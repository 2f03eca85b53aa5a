/*
 * One profile row from a list or search; BirthDate is read with Helper's yyyy-MM-dd format and
 * Photo is loaded by Ion.
 */
package com.obvevo.asiandatingsite;

public class ResultProfile {
    public String Username;
    public String Bio;
    public String BirthDate;
    public String Photo;
    public String Place;
}
