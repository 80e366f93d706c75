/*
 * Watches a configuration directory tree by polling it and turns file creates, changes and deletes
 * into objectChanged calls on a registered SMSObjectListener, keyed by the DN each file yields.
 * start indexes the regular files already present, then starts a polling thread that calls
 * onFileCreate, onFileChange and onFileDelete. dnIndex keeps each file's last known DN, so a
 * delete can still be reported once the file's content is gone, and a change can be told apart
 * from a first sighting. The file callbacks do nothing until setCallbackHandler has been called.
 */
package org.braledex.openam.sm;

import com.sun.identity.common.ShutdownManager;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.SMSObjectListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.braledex.openam.sm.file.FileMonitorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link FileEventManager} based on Apache File Alteration (see {@link FileAlterationListener}).
 */
public class ApacheAlterationMonitorFileEventManager implements FileEventManager, FileAlterationListener {

    /**
     * The poll interval in milliseconds.
     */
    private static final int FILE_POLL_INTERVAL_MILLISECONDS = 2000;
    private final Logger logger = LoggerFactory.getLogger("amSMS");
    private FileAlterationMonitor fileEventMonitor;
    private FileAlterationObserver observer;
    private SMSObjectListener changeListener;
    /**
     * Maps each watched file to the DN it last yielded. Entries are removed on delete and all
     * cleared by unsetCallbackHandler, after which a delete of a file seen earlier reports
     * nothing.
     */
    private final Map<File, String> dnIndex = new HashMap<>();

    @Override
    public void start(final Path rootPath) throws InvalidStateException, IOException {
        // Files already there are indexed as onFileCreate does, so their changes and deletes are known.
        try (Stream<Path> files = Files.walk(rootPath)) {
            // This runs even with no callback handler set, so later changes to these files report
            // code 4 and their deletes report code 2.
            files.filter(Files::isRegularFile).map(Path::toFile).forEach(this::indexFile);
        }
        observer = new FileAlterationObserver(rootPath.toFile());
        observer.addListener(this);
        fileEventMonitor = new FileAlterationMonitor(FILE_POLL_INTERVAL_MILLISECONDS, observer);
        // The thread is a daemon so the poller alone does not keep the JVM running; every file
        // callback below runs on it.
        fileEventMonitor.setThreadFactory(runnable -> {
            Thread thread = new Thread(runnable, "ConfigFileMonitor");
            thread.setDaemon(true);
            return thread;
        });
        try {
            fileEventMonitor.start();
        } catch (Exception e) {
            // FileAlterationMonitor.start declares Exception, so the failure is wrapped to fit
            // this method's IOException.
            throw new IOException("Failed to start watching " + rootPath, e);
        }
        // Registers this object so that process shutdown calls shutdown() and stops the poller.
        ShutdownManager.getInstance().addShutdownListener(this);
    }

    @Override
    public void setCallbackHandler(final SMSObjectListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void unsetCallbackHandler() {
        changeListener = null;
        dnIndex.clear();
    }

    @Override
    public void shutdown() {
        observer.removeListener(this);
        try {
            fileEventMonitor.stop();
        } catch (Exception e) {
            logger.error("unexpected error shutting down file watching", e);
        }
    }

    @Override
    public void onStart(final FileAlterationObserver fileAlterationObserver) {
    }

    @Override
    public void onDirectoryCreate(final File file) {
    }

    @Override
    public void onDirectoryChange(final File file) {
    }

    @Override
    public void onDirectoryDelete(final File file) {
    }

    @Override
    public void onFileCreate(final File file) {
        if (changeListener == null) {
            return;
        }
        // The file is indexed before it is reported. A realm DN or no DN yields null, and nothing
        // is reported.
        final String dnString = indexFile(file);
        if (null == dnString) {
            return;
        }
        try {
            changeListener.objectChanged(LdapSmsEntryUid.of(dnString), 1);
        } catch (final Throwable t) {
            logger.error("Exception during config file monitoring", t);
        }
    }

    @Override
    public void onFileChange(final File file) {
        if (changeListener == null) {
            return;
        }
        final String dnString = FileMonitorUtils.getDnFromFile(file);
        if (null == dnString) {
            // A known file whose content no longer yields a DN is handled as a delete: its index
            // entry is removed and code 2 is reported.
            if (dnIndex.containsKey(file)) {
                onFileDelete(file);
            }
            return;
        }

        final int action;
        // A file already indexed reports code 4. A file first seen here is indexed and reported
        // with code 1, the same code as a create.
        if (dnIndex.containsKey(file)) {
            action = 4;
        } else {
            action = 1;
            indexDn(file, dnString);
        }

        try {
            changeListener.objectChanged(LdapSmsEntryUid.of(dnString), action);
        } catch (final Throwable t) {
            logger.error("Exception during config file monitoring", t);
        }
    }

    @Override
    public void onFileDelete(final File file) {
        if (changeListener == null) {
            return;
        }
        try {
            // Removing the entry from the index gives the DN even though the file is gone. A file
            // that was never indexed yields null, and nothing is reported.
            final String dnString = extractDnFromIndex(file);
            if (null != dnString) {
                changeListener.objectChanged(LdapSmsEntryUid.of(dnString), 2);
            }
        } catch (final Throwable t) {
            logger.error("Exception during config file monitoring", t);
        }
    }

    @Override
    public void onStop(final FileAlterationObserver fileAlterationObserver) {
    }

    /**
     * Indexes the DN the file yields. Realm DNs are never indexed or reported from here.
     *
     * @return the DN, or null when the file yields none or a realm DN
     */
    private String indexFile(final File file) {
        final String dnString = FileMonitorUtils.getDnFromFile(file);
        if (null == dnString || DnUtils.isRealmDn(dnString)) {
            return null;
        }
        indexDn(file, dnString);
        return dnString;
    }

    private void indexDn(final File child, final String dnString) {
        dnIndex.put(child, dnString);
    }

    private String extractDnFromIndex(final File child) {
        // Returns the entry and drops it, so a second delete of the same file reports nothing.
        return dnIndex.remove(child);
    }
}
