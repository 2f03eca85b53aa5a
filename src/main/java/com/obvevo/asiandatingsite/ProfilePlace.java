/*
 * One place choice: Code is what requests send, and Name is what spinners show through toString.
 */
package com.obvevo.asiandatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;

    @Override
    public String toString() {
        return Name;
    }
}
