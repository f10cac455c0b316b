/*
 * Starts a JavaFX Service with success, cancel and failure callbacks and mirrors its run in a
 * BooleanProperty. start installs the handlers, sets the flag and starts the service. Whichever
 * handler fires calls finish, which clears the flag and detaches the handlers before the callback
 * runs. A failure without an exception is reported as a QBackupException with ErrorCode.ERROR, so
 * onFailure never receives null. One runner tracks one service at a time.
 */
package com.ixtetra.qbackup.gui.tasks;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.concurrent.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRunner<T> {

    private static final Logger logger = LoggerFactory.getLogger(ServiceRunner.class);

    private Service<T> service;
    private final BooleanProperty running;

    public ServiceRunner(BooleanProperty running) {
        this.running = running;
    }

    /**
     * Must be called on the JavaFX thread, as Service.start requires.
     */
    public void start(Service<T> service, Consumer<T> onSuccess, Runnable onCancel, Consumer<Throwable> onFailure) {
        logger.debug("");
        this.service = service;
        service.setOnSucceeded(event -> finish(() -> onSuccess.accept(service.getValue())));
        service.setOnCancelled(event -> finish(() -> onCancel.run()));
        service.setOnFailed(event -> finish(() -> onFailure.accept(
                service.getException() == null ? new QBackupException(ErrorCode.ERROR) : service.getException())));
        running.set(true);
        service.start();
    }

    private void finish(Runnable runnable) {
        logger.debug("{}", service.getState());
        running.set(false);
        service.setOnSucceeded(null);
        service.setOnCancelled(null);
        service.setOnFailed(null);
        // Handlers are detached and the reference dropped, so cancel() after completion does
        // nothing. Both happen before the callback, so a service it starts is kept.
        service = null;
        runnable.run();
    }

    /**
     * Does nothing when no service is tracked; otherwise the cancelled handler runs onCancel.
     */
    public void cancel() {
        if (service != null) {
            logger.debug("");
            service.cancel();
        }
    }
}
