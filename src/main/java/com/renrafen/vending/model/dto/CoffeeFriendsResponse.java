/*
 * Response object that extends BasicResponse with an array of CoffeeFriends entries, read and
 * replaced through a plain getter and setter.
 */
package com.renrafen.vending.model.dto;

public class CoffeeFriendsResponse extends BasicResponse {

    private CoffeeFriends[] coffeeFriends;

    public CoffeeFriendsResponse() {
    }

    public CoffeeFriends[] getCoffeeFriends() {
        return coffeeFriends;
    }

    public void setCoffeeFriends(CoffeeFriends[] coffeeFriends) {
        this.coffeeFriends = coffeeFriends;
    }
}
