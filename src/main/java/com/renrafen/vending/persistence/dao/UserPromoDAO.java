package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.persistence.entity.PromoRealmEntity;

import io.realm.Realm;

import java.util.List;

/**
 * The promos of the logged user active on the connected vending machine.
 */
public class UserPromoDAO {

    public static List<PromoRealmEntity> getAllPromo(Realm realm) {
        return realm.where(PromoRealmEntity.class).equalTo("userId", UserDAO.getLoggedUserId()).findAll();
    }

    /** The promos of this type; an empty type gives them all. */
    public static List<PromoRealmEntity> getPromoForDiscountFragmentOnConnection(String promoType, Realm realm) {
        if (promoType == null || promoType.isEmpty()) return getAllPromo(realm);
        return realm.where(PromoRealmEntity.class).equalTo("userId", UserDAO.getLoggedUserId()).equalTo("promoType", promoType).findAll();
    }
}
