/*
 * Stands in for the Android e-mail app's com.android.email.mail.Address, which no registry serves.
 * It wraps a JavaMail address.
 */
package com.android.email.mail;

import javax.mail.internet.InternetAddress;

public class Address {

    private final javax.mail.Address address;

    Address(javax.mail.Address address) {
        this.address = address;
    }

    static Address[] wrap(javax.mail.Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        Address[] wrapped = new Address[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            wrapped[i] = new Address(addresses[i]);
        }
        return wrapped;
    }

    /**
     * The addresses for display, joined by ", ": the personal name where one is given, otherwise
     * the address itself. Null when there are none.
     */
    public static String toFriendly(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toFriendly());
        }
        return sb.toString();
    }

    private String toFriendly() {
        if (address instanceof InternetAddress) {
            InternetAddress internetAddress = (InternetAddress) address;
            String personal = internetAddress.getPersonal();
            return personal != null && personal.length() > 0 ? personal : internetAddress.getAddress();
        }
        return address.toString();
    }
}
