package com.renrafen.vending.persistence.realm

import com.renrafen.vending.model.type.ServiceListType
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.ContactsStringRealmEntity
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.persistence.entity.LogRealmEntity
import com.renrafen.vending.persistence.entity.NotificationRealmEntity
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity
import com.renrafen.vending.persistence.entity.PromoVmRealmEntity
import com.renrafen.vending.persistence.entity.SelectClubNotificationRealmEntity
import com.renrafen.vending.persistence.entity.UserRealmEntity
import com.renrafen.vending.persistence.entity.VmScannedRealmEntity
import com.renrafen.vending.persistence.entity.WalletRealmEntity
import com.renrafen.vending.persistence.entity.clone.NotificationClone
import io.realm.Realm
import io.realm.Sort
import java.math.BigDecimal
import java.util.UUID

/**
 * Reads and writes of the local database. Members taking a Realm work on the caller's instance
 * (which must stay open while the results are used); the others open and close their own.
 */
object RealmManager {

    // ---- user ----

    fun getLoggedUser(realm: Realm): UserRealmEntity? =
        realm.where(UserRealmEntity::class.java).equalTo("loggedIn", true).findFirst()

    /** The logged user or, after a logout, the user stored last. */
    fun getLastLoggedUser(realm: Realm): UserRealmEntity? = getLoggedUser(realm)
        ?: realm.where(UserRealmEntity::class.java).sort("creationTime", Sort.DESCENDING).findFirst()

    fun setUserRegistration(userId: String?, registrationStatus: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.where(UserRealmEntity::class.java).equalTo("userId", userId).findFirst()
                    ?.registrationStatus = registrationStatus
            }
        }
    }

    // ---- wallets ----

    fun getWalletListByUser(realm: Realm, userId: String?): List<WalletRealmEntity> =
        realm.where(WalletRealmEntity::class.java).equalTo("userId", userId).findAll()

    /** The logged user's wallet of this brand. */
    fun getUserWallet(realm: Realm, walletBrand: String?): WalletRealmEntity? =
        getWalletListByUser(realm, getLoggedUser(realm)?.userId).firstOrNull { it.walletBrand == walletBrand }

    /** The logged user's wallet whose machines' names start with this prefix. */
    fun getWalletFromPrefix(prefix: String?, realm: Realm): WalletRealmEntity? =
        getWalletListByUser(realm, getLoggedUser(realm)?.userId).firstOrNull { it.walletLocalNamePrefix == prefix }

    fun getWalletBrandFromPrefix(prefix: String?, realm: Realm): String? = getWalletFromPrefix(prefix, realm)?.walletBrand

    /** The regex of the wallet's machine names, "" when unknown. */
    fun getWalletPrefixesRegex(realm: Realm, walletBrand: String?): String =
        getUserWallet(realm, walletBrand)?.walletPrefixesRegex ?: ""

    /** Whether the wallet offers the REDIRECT_BRAND service (machines checked on the server first). */
    fun getRedirectBrandEnabled(realm: Realm, walletBrand: String?): Boolean =
        getUserWallet(realm, walletBrand)?.walletServicesList?.any { it.type == ServiceListType.REDIRECT_BRAND.name } == true

    // ---- local credit ----

    /** Sets the current wallet's credit as of the given time (epoch ms); a null credit changes nothing. */
    fun updateLocalCredit(credit: BigDecimal?, timestamp: Long, realm: Realm) {
        val wallet = UserWalletDAO.getCurrentWallet(realm) ?: return
        if (credit == null) return
        realm.executeTransaction {
            wallet.walletCredit = credit
            wallet.walletLastUpdate = timestamp
        }
    }

    suspend fun suspendUpdateLocalCredit(credit: BigDecimal?, timestamp: Long, realm: Realm) =
        updateLocalCredit(credit, timestamp, realm)

    /**
     * Stores a transaction of the vending machine as not yet sent to the server. A purchase is
     * taken from the local credit at once; a charge or a reversal once its ack is written.
     */
    suspend fun suspendInsertTransactionAndUpdateLocalCreditIfPurchase(
        transaction: LastTransactionRealm, userId: String?, currentCredit: BigDecimal, timestamp: Long, realm: Realm
    ) {
        realm.executeTransaction {
            it.copyToRealm(transaction.apply {
                id = UUID.randomUUID().toString()
                this.userId = userId
                ackWritten = false
                creditSent = 0
                badRequest = 0
                rollbacked = false
                retry = false
            })
        }
        if (transaction.type == TypeTransaction.PURCHASE) updateLocalCredit(currentCredit, timestamp, realm)
    }

    // ---- transactions ----

    fun getAllLastTransactionsByUserId(realm: Realm, userId: String?): List<LastTransactionRealm> =
        realm.where(LastTransactionRealm::class.java).equalTo("userId", userId).findAll()

    fun getLastTransactionById(id: String?, realm: Realm): LastTransactionRealm? =
        realm.where(LastTransactionRealm::class.java).equalTo("id", id).findFirst()

    /** The transaction that the machine numbered so in the current BLE session. */
    fun getTransactionByTransactionId(userId: String?, transactionId: Int, realm: Realm): LastTransactionRealm? =
        realm.where(LastTransactionRealm::class.java).equalTo("userId", userId)
            .equalTo("currentTransactionId", transactionId).findAll().lastOrNull()

    fun getPreviousTransactionByTransactionId(userId: String?, transactionId: Int, realm: Realm): LastTransactionRealm? =
        getTransactionByTransactionId(userId, transactionId, realm)

    /** A new BLE session numbers its transactions from 0 again: the old numbers are dropped. */
    fun deleteAllCurrentTransactionIds(userId: String?) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                for (transaction in getAllLastTransactionsByUserId(it, userId)) transaction.currentTransactionId = null
            }
        }
    }

    // ---- vending machines seen ----

    fun getVmScannedByAddress(address: String?, realm: Realm): VmScannedRealmEntity? =
        realm.where(VmScannedRealmEntity::class.java).equalTo("bleAddress", address).findFirst()

    /** Without a Realm, detached copies are returned. */
    fun getVmListScannedByAddress(addresses: List<String?>, realm: Realm?): List<VmScannedRealmEntity> {
        if (realm == null) return Realm.getDefaultInstance().use { it.copyFromRealm(getVmListScannedByAddress(addresses, it)) }
        return realm.where(VmScannedRealmEntity::class.java).`in`("bleAddress", addresses.toTypedArray()).findAll()
    }

    fun saveVmScanned(address: String?, bleName: String?, serial: String?, description: String?, officeCod: String?,
                      typeCod: Int?, logoUrl: String?) =
        saveVmScannedSync(address, bleName, serial, description, officeCod, logoUrl, typeCod)

    /** Stores or updates the machine; a missing type keeps the one stored before. */
    @JvmOverloads
    fun saveVmScannedSync(address: String?, bleName: String?, serial: String?, description: String?, officeCod: String?,
                          logoUrl: String?, typeCod: Int? = null) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val vm = getVmScannedByAddress(address, it)
                    ?: it.copyToRealm(VmScannedRealmEntity().apply { bleAddress = address })
                vm.bleName = bleName
                vm.serial = serial
                vm.nameToShow = description
                vm.officeCod = officeCod
                vm.logoUrl = logoUrl
                if (typeCod != null) vm.vmTypeInfo = typeCod
            }
        }
    }

    // ---- contacts, logs, promos, privacy ----

    fun getContactsStringsByUserId(userId: String?, realm: Realm): ContactsStringRealmEntity? =
        realm.where(ContactsStringRealmEntity::class.java).equalTo("userId", userId).findFirst()

    /** Deletes all but the 100 newest log entries. */
    fun retainLast100Logs() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.where(LogRealmEntity::class.java).findAll().sortedBy { log -> log.timestamp?.toLongOrNull() }.dropLast(100).forEach { log -> log.deleteFromRealm() }
            }
        }
    }

    fun getPromosByType(types: Array<String>, realm: Realm): List<PromoVmRealmEntity> =
        realm.where(PromoVmRealmEntity::class.java).`in`("type", types).findAll()

    /**
     * The discount and surcharge rules of the machine in session, promos kept beside those of
     * PromoVendingMachinesDAO. Nothing in the app stores such rules, so there are none.
     */
    fun getDiscountSurchargeList(realm: Realm): List<PromoVmRealmEntity> = emptyList()

    fun savePrivacyAndTerms(privacyAndTerms: PrivacyAndTermsRealmEntity) {
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.copyToRealm(privacyAndTerms) } }
    }

    fun getPrivacyAndTerms(realm: Realm, walletBrand: String?): PrivacyAndTermsRealmEntity? =
        realm.where(PrivacyAndTermsRealmEntity::class.java).equalTo("walletBrand", walletBrand).findFirst()

    // ---- notifications ----

    /** The logged user's notifications, newest (highest id) first. */
    fun getLoggedUserNotifications(realm: Realm): List<NotificationRealmEntity> =
        getLoggedUser(realm)?.notifications?.distinct()?.sortedByDescending { it.notificationId } ?: emptyList()

    /** The notifications older than the given one, for the next page. */
    fun getLoggedUserNotificationsFromId(fromNotificationId: Int, realm: Realm): List<NotificationRealmEntity> =
        getLoggedUserNotifications(realm).filter { it.notificationId < fromNotificationId }

    fun getLoggedUserNotificationById(notificationId: Int?, realm: Realm): NotificationRealmEntity? =
        getLoggedUserNotifications(realm).firstOrNull { it.notificationId == notificationId }

    fun getClonedNotificationById(notificationId: Int?, realm: Realm): NotificationClone? =
        getLoggedUserNotificationById(notificationId, realm)?.run {
            NotificationClone(this.notificationId, transactionId, type, icon, description, status, regTime, bleAddress,
                sessionToken, fromUser, walletBrand, paymentMethodType, creditAmount, rewardTimestamp, giftNumber, popupUrl)
        }

    fun getNotificationsClubById(realm: Realm, notificationId: Int?): List<SelectClubNotificationRealmEntity> =
        realm.where(SelectClubNotificationRealmEntity::class.java).equalTo("notificationId", notificationId).findAll()

    fun updateNotificationsStatus(notificationsId: IntArray, status: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.where(NotificationRealmEntity::class.java).`in`("notificationId", notificationsId.toTypedArray())
                    .findAll().forEach { notification -> notification.status = status }
            }
        }
    }

    fun deleteAllNotifications() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(NotificationRealmEntity::class.java).findAll().deleteAllFromRealm() }
        }
    }
}
