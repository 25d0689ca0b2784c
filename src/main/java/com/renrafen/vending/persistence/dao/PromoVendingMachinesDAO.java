/*
 * Private checks that read session values from SharedPreferenceManager and promo rows from Realm
 * to decide which discount and promo conditions currently hold.
 */
package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.model.PromoType;
import com.renrafen.vending.persistence.entity.PromoVmRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;

import io.realm.Realm;

import java.util.List;

public class PromoVendingMachinesDAO {


    private static boolean hasDiscount100(){
        // A missing key reads as 0, so this is true only when the stored value is exactly 110.
        return SharedPreferenceManager.get().getInt("DISCOUNT_SURCHARGE_IN_VM_SESSION", 0) == 110;
    }

    /**
     * Runs only when the stored value is 0 or absent. It counts promos whose type is set and is
     * neither A nor R, so types A, R, null and C give a count of 1 and a result of true. Any other
     * stored value returns false without scanning.
     */
    private static boolean hasPromoComboWithoutDiscount(List<PromoVmRealmEntity> list){

        int i = 0;

        if(SharedPreferenceManager.get().getInt("DISCOUNT_SURCHARGE_IN_VM_SESSION", 0) == 0) {
            for (PromoVmRealmEntity pro : list) {
                if (pro.getType() != null && !pro.getType().equals("A") && !pro.getType().equals("R")) {
                    i++;
                }
            }
        }

        return i>0;
    }

    private static boolean hasDiscountForCurrentVm(){
        return SharedPreferenceManager.get().getBoolean("CONNECTED_TO_DISCOUNT_PROMO_VM", false);
    }


    private static boolean hasRewardWalletPromoApplicable(Realm realm){

        List<PromoVmRealmEntity> list = RealmManager.INSTANCE.getPromosByType(new String[] {PromoType.REWARD_WALLET.toString()}, realm);
        return list.size() > 0;

    }

}
