/*
 * Holds one club's data and offers only getters; nothing in the class sets its fields.
 */
package com.renrafen.vending.model.dto;

/**
 * A club listed in a club notification.
 */
public class Club {
    private String clubId;
    private String clubName;
    private Integer clubPoints;
    private Integer clubUserPosition;
    /**
     * Kept as text and not parsed here.
     */
    private String clubLastUpdate;
    /**
     * Primitive boolean, so an unset value reads false, while the boxed Integer fields read null.
     */
    private boolean clubParent;
    private Integer clubNextThreshold;
    private String clubSessionId;

    public String getClubId() {
        return clubId;
    }

    public String getClubName() {
        return clubName;
    }

    public Integer getClubPoints() {
        return clubPoints;
    }

    public Integer getClubUserPosition() {
        return clubUserPosition;
    }

    public String getClubLastUpdate() {
        return clubLastUpdate;
    }

    public boolean isClubParent() {
        return clubParent;
    }

    public Integer getClubNextThreshold() {
        return clubNextThreshold;
    }

    public String getClubSessionId() {
        return clubSessionId;
    }
}
