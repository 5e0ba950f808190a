/*
 * Upgrades an Orion application's schema step by step from an old version to the version the
 * application reports. The registered upgraders run inside one session with auto-commit off.
 * Changes are committed only when the final version matches, and are rolled back on any exception.
 * The session is always closed.
 */
package com.tridium.orion;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OrionAppSchemaManager {

    public OrionAppSchemaManager(BIOrionApp app, ISchemaUpgrader[] upgraders) {
        this.app = app;
        this.upgraders = upgraders;
    }

    public void performSchemaUpgrade(BLocalOrionDatabase db, BSchemaVersion oldVersion) throws Exception {
        BSchemaVersion currentVersion = oldVersion;
        ISchemaUpgrader bestUpgrader = null;

        OrionSession session = db.createSession(null);
        try {
            session.setAutoCommit(false);

            do {
                // find best matching upgrader
                for (int i = 0; i < upgraders.length; i++) {
                    // Among upgraders that start at the current version, picks the one that
                    // reaches the highest version. Upgraders whose from and to versions are equal
                    // are skipped, because applying one would leave the version unchanged and the
                    // loop would repeat forever. For example, with 1→2, 1→3 and 3→4, starting from
                    // 1 applies 1→3 and then 3→4.
                    if (upgraders[i].getFromVersion().equals(currentVersion) &&
                            !upgraders[i].getFromVersion().equals(upgraders[i].getToVersion()) &&
                            (
                                    bestUpgrader == null ||
                                            upgraders[i].getToVersion().compareTo(bestUpgrader.getToVersion()) > 0)) {
                        bestUpgrader = upgraders[i];
                    }
                }

                if (bestUpgrader != null) {
                    log.log(Level.INFO, "Converting Orion Application "+ app.toString(null)+" from version "+bestUpgrader.getFromVersion()+" to "+ bestUpgrader.getToVersion() );

                    bestUpgrader.upgrade(db, app, session);
                    currentVersion = bestUpgrader.getToVersion();
                    // Reset so the next pass searches again from the new current version.
                    bestUpgrader = null;
                } else {
                    // No upgrader applies, so the chain must have reached exactly the
                    // application's schema version; otherwise nothing is committed.
                    if (!currentVersion.equals(app.getSchemaVersion())) {
                        throw new IllegalStateException("No support available for upgrading Orion Appplication "+app.toString(null)+" from version "+currentVersion+" to "+app.getSchemaVersion());
                    }
                    session.commit();
                    return;
                }

            } while (true);
        } catch (Exception ex) {
            // roll back changes made
            session.rollback();
            // The original exception is rethrown after rollback.
            throw ex;
        } finally {
            // close session
            session.close();
        }
    }

    protected ISchemaUpgrader[] upgraders;
    protected BIOrionApp app;
    public static Logger log = Logger.getLogger("orion");

}
