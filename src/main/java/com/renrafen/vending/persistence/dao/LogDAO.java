/*
 * Keeps an event log in Realm and supports a send cycle. saveLogEntry appends timestamped rows,
 * getLogEntries flags every current row as being sent, and clearTable later removes only flagged
 * rows, so entries logged in between survive. retainLast100Logs trims the table through
 * RealmManager.
 */
package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.util.OSUtils;

import io.realm.Realm;

import java.util.List;

public class LogDAO {

    public static void saveLogEntry(String eventType, String data){

        LogRealmEntity logRealmEntity = new LogRealmEntity();
        logRealmEntity.setTimestamp(OSUtils.getTimestampAsString());
        logRealmEntity.setEventType(eventType);
        logRealmEntity.setData(data);

        try(Realm realm = Realm.getDefaultInstance()){
            realm.beginTransaction();
            realm.copyToRealm(logRealmEntity);
            realm.commitTransaction();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The returned results are live and bound to the caller's realm, which must stay open while
     * they are read. Each row is flagged in its own transaction.
     */
    public static List<LogRealmEntity> getLogEntries(Realm realm){
        List<LogRealmEntity> logRealmEntityList= realm.where(LogRealmEntity.class).findAll();

        for(int i = 0; i < logRealmEntityList.size(); i++) {
            realm.beginTransaction();
            if (logRealmEntityList.get(i) != null) {
                logRealmEntityList.get(i).setSending(true);
            }
            realm.commitTransaction();
        }

        return logRealmEntityList;
    }

    public static void clearTable(){

        /* clean the log table: delete all entries already marked as being sent */

        try(Realm realm = Realm.getDefaultInstance()){
            realm.executeTransactionAsync(bgRealm -> {
                bgRealm.where(LogRealmEntity.class)
                        .and().notEqualTo("isSending", false)
                        .findAll()
                        .deleteAllFromRealm();
            });
        }

    }

    public static void retainLast100Logs(){
        RealmManager.INSTANCE.retainLast100Logs();
    }
}
