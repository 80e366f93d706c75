/*
 * Contract for a watcher of a configuration tree: start it on a root path, attach or detach the
 * SMSObjectListener that receives changes, and stop it through the ShutdownListener it extends.
 */
package org.braledex.openam.sm;

import com.sun.identity.sm.SMSObjectListener;

import java.io.IOException;
import java.nio.file.Path;

import org.braledex.util.thread.listener.ShutdownListener;

public interface FileEventManager extends ShutdownListener {

    void start(final Path rootPath) throws InvalidStateException, IOException;

    void setCallbackHandler(SMSObjectListener changeListener);

    void unsetCallbackHandler();

    class InvalidStateException extends Exception {
        public InvalidStateException(String message){
            super(message);
        }
    }
}
