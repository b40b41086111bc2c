/*
 * Holds command name strings, such as the login command name.
 */
package com.nd.casting.sender.cmd;

public class CMD {
    public static final String CMD_LOGIN = "login";
}
