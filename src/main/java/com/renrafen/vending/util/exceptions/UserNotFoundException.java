package com.renrafen.vending.util.exceptions;

/**
 * No user is logged in on this device (UserDAO.getUser).
 */
public class UserNotFoundException extends Exception {

    public UserNotFoundException() {
        super("No logged user found");
    }
}
