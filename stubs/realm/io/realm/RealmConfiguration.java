/*
 * Stand-in for Realm's RealmConfiguration (see Realm.java for why Realm itself cannot run here).
 * A configuration names one store: the file the real library would open in the app's files folder.
 * The schema version is kept as given; an in-memory store never holds an older schema to migrate.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final String path;
    private final long schemaVersion;

    private RealmConfiguration(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    String getPath() {
        return path;
    }

    public static class Builder {
        private final File folder = Realm.filesDir();
        private long schemaVersion;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, "default.realm").getAbsolutePath(), schemaVersion);
        }
    }
}
