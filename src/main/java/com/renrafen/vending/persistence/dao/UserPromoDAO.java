package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.persistence.entity.PromoRealmEntity;
import com.renrafen.vending.persistence.entity.PromoStringsRealmEntity;
import com.renrafen.vending.util.network.models.StartConnectionResponse;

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

    /** The promo a start of connection says is active on the machine, kept for the user with its texts. */
    public static void updateUserPromoDataAfterStartConnection(StartConnectionResponse.ActivePromo promo, String userId) {
        int promoId = promo.getPromoId() != null ? promo.getPromoId() : 0;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                PromoRealmEntity entity = r.where(PromoRealmEntity.class).equalTo("userId", userId).equalTo("promoId", promoId).findFirst();
                if (entity == null) {
                    PromoRealmEntity newPromo = new PromoRealmEntity();
                    newPromo.setUserId(userId);
                    newPromo.setPromoId(promoId);
                    entity = r.copyToRealm(newPromo);
                }
                entity.setPromoType(promo.getPromoType());
                PromoStringsRealmEntity strings = new PromoStringsRealmEntity();
                strings.setPromoTitle(promo.getPromoTitle());
                strings.setPromoDescription(promo.getPromoDescription());
                entity.getPromoStringsList().clear();
                entity.getPromoStringsList().add(strings);
            });
        }
    }
}
