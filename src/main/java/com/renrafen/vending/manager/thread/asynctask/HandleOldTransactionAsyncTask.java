package com.renrafen.vending.manager.thread.asynctask;

import android.os.AsyncTask;

import com.renrafen.vending.persistence.dao.UserDAO;

/** Drops, off the main thread, the stored transactions the server already has. */
public class HandleOldTransactionAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        UserDAO.cleanOldTransactions();
        return null;
    }
}
