/*
 * SyncService subclass registered under its simple class name; its sync step reads the current
 * user from Persistence and logs completion.
 */
package de.selnelin.app.service;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.Logger;

public class DeleteRoutesService extends SyncService {

    public DeleteRoutesService() {
        super(DeleteRoutesService.class.getSimpleName());
    }

    @Override
    protected void runSync() {
        Persistence.getUser();

        Logger.logDebug("Done");
    }

}
