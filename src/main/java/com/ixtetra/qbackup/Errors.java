/*
 * Converts failures between the checked QBackupException, the unchecked WrappedException and
 * CancelException, and user-facing text. unwrap turns any throwable into an unchecked throw and
 * classify first tags IOExceptions with a specific ErrorCode, while toChecked recovers the
 * QBackupException carried inside a WrappedException. toAppException and userMessage search the
 * cause chain in a fixed priority order to pick an ErrorCode and format it with the deepest
 * available message.
 */
package com.ixtetra.qbackup;

import com.ixtetra.qbackup.util.Strings;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.NotLinkException;
import java.nio.file.Path;

/**
 * Translates between the application's checked exception (QBackupException), unchecked
 * wrappers (WrappedException, CancelException), and locale-specific user-facing messages.
 */
public final class Errors {

    /**
     * Never returns normally; the RuntimeException return type lets callers write "throw
     * Errors.unwrap(e)" so the compiler treats that statement as ending the path.
     */
    public static RuntimeException unwrap(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw new RuntimeException(t);
        } else if (t instanceof InterruptedException) {
            // The interrupt flag is restored before converting to CancelException so code further
            // up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new CancelException(ErrorCode.CANCEL.getMessageText());
        } else {
            throw new WrappedException(t);
        }
    }

    /**
     * Only WrappedException is converted: a carried QBackupException comes back unchanged, any
     * other cause gets ERROR; every other RuntimeException is rethrown as is.
     */
    public static QBackupException toChecked(RuntimeException e) {
        if (e instanceof WrappedException) {
            Throwable cause = e.getCause();
            if (cause instanceof QBackupException) {
                return (QBackupException) cause;
            } else {
                return new QBackupException(ErrorCode.ERROR, cause);
            }
        } else {
            throw e;
        }
    }

    /**
     * Keeps the last usable message in the chain, so the deepest cause wins; messages that are
     * null or the literal text "null" are skipped, giving "" if none remain.
     */
    public static String rootMessage(Throwable t) {
        String msg = "";
        Throwable c = t;
        for (int i = 0; i < Integer.MAX_VALUE && c != null; i++, c = c.getCause()) {
            if (c.getMessage() != null && !c.getMessage().equals("null")) {
                msg = c.getMessage();
            }
        }
        return msg;
    }

    /**
     * The ErrorCode comes from toAppException and is formatted with the deepest cause message.
     */
    public static String userMessage(Throwable t) {
        QBackupException exception = Errors.toAppException(t);
        return exception.getCode().formatMessage(rootMessage(t));
    }

    /**
     * Returns the first throwable in the cause chain, starting with t itself, that is an instance
     * of the class, or null when the chain ends without one.
     */
    public static <T> T findCause(Class<T> classOfT, Throwable t) {
        Throwable c = t;
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (c == null)
                return null;
            else if (classOfT.isInstance(c))
                return classOfT.cast(c);
            else
                c = c.getCause();
        }
        return null;
    }

    /**
     * Translate any Throwable into a QBackupException suitable for showing the user.
     * Walks the cause chain to find recognised causes (CancelException, OOM, IOException, …).
     * Subclasses of IOException produce a more specific ErrorCode than the generic ERROR_IO.
     */
    public static QBackupException toAppException(Throwable t) {
        ErrorCode code;
        String details;

        // Checked first so an out-of-memory cause wins over any other cause in the same chain, and
        // it carries no details.
        if (Errors.<OutOfMemoryError>findCause(OutOfMemoryError.class, t) != null) {
            code = ErrorCode.ERROR_OUT_OF_MEMORY;
            details = "";
        } else {
            // An interrupted channel is reported the same way as an explicit cancel.
            if (Errors.<CancelException>findCause(CancelException.class, t) != null
                    || Errors.<ClosedByInterruptException>findCause(ClosedByInterruptException.class, t) != null) {
                code = ErrorCode.CANCEL;
                details = "";
            } else {
                // An application exception keeps its own code, ahead of any IOException further
                // down the chain.
                QBackupException appException = Errors.<QBackupException>findCause(QBackupException.class, t);
                if (appException != null) {
                    code = appException.getCode();
                } else {
                    IOException cause = Errors.<IOException>findCause(IOException.class, t);
                    if (cause != null) {
                        code = codeOf(cause);
                    } else {
                        code = ErrorCode.ERROR;
                    }
                }
                // For example, a WrappedException around a NoSuchFileException for "/a/b" gives
                // ERROR_IO_NO_SUCH_FILE with details "/a/b".
                details = Errors.rootMessage(t).trim();
            }
        }
        return new QBackupException(code, details);
    }

    /**
     * Strip the absolute path prefix from an exception message so that we can show a clean,
     * path-relative description to the user (e.g. "permission denied" instead of
     * "/Users/x/Documents/secret: permission denied").
     */
    public static String messageForPath(QBackupException exception, Path path) {
        // With path "/x/y", the message "/x/y: permission denied" becomes "permission denied", and
        // "/x/y" alone becomes empty and falls back to the code's text.
        String exceptionMessage = exception.getMessage();
        String full = path.toString();
        String msg;
        if (Strings.isNullOrEmpty(exceptionMessage))
            msg = "";
        else {
            msg = exceptionMessage.replace(full + ": ", "");
            msg = msg.replace(full, "");
        }
        if (msg.isEmpty())
            msg = exception.getCode().getMessageText();
        else if (full.startsWith(msg))
            msg = exception.getCode().getMessageText() + ": " + msg;
        return msg;
    }

    /**
     * Always throws, like unwrap; an IOException is first wrapped with its specific ErrorCode.
     */
    public static RuntimeException classify(Throwable t) {
        // The QBackupException built here is checked, so unwrap carries it inside a
        // WrappedException, and toChecked can later recover it with its specific code.
        throw unwrap(t instanceof IOException ? new QBackupException(codeOf((IOException) t), t) : t);
    }

    /**
     * Map a low-level IOException subtype to the more specific ErrorCode.
     */
    static ErrorCode codeOf(IOException e) {
        // Each specific subtype tested here extends FileSystemException, so the
        // FileSystemException test must stay after them or it would hide their codes.
        if (e instanceof AccessDeniedException) {
            return ErrorCode.ERROR_IO_ACCESS_DENIED;
        } else if (e instanceof AtomicMoveNotSupportedException) {
            return ErrorCode.ERROR_IO_ATOMIC_MOVE_NOT_SUPPORTED;
        } else if (e instanceof DirectoryNotEmptyException) {
            return ErrorCode.ERROR_IO_DIRECTORY_NOT_EMPTY;
        } else if (e instanceof FileAlreadyExistsException) {
            return ErrorCode.ERROR_IO_FILE_ALREADY_EXISTS;
        } else if (e instanceof FileSystemLoopException) {
            return ErrorCode.ERROR_IO_FILE_SYSTEM_LOOP;
        } else if (e instanceof NoSuchFileException) {
            return ErrorCode.ERROR_IO_NO_SUCH_FILE;
        } else if (e instanceof NotDirectoryException) {
            return ErrorCode.ERROR_IO_NOT_DIRECTORY;
        } else if (e instanceof NotLinkException) {
            return ErrorCode.ERROR_IO_NOT_LINK;
        } else if (e instanceof FileSystemException) {
            return ErrorCode.ERROR_IO_FILE_SYSTEM;
        } else {
            return ErrorCode.ERROR_IO;
        }
    }

}
