/*
 * Converts JAXB objects to and from XML files, streams and strings. Every path goes through
 * context, which caches one JAXBContext per class in a concurrent map, and writing goes through
 * marshaller, so files and strings are indented the same way. Reading binds the document to the
 * requested type instead of relying on the root element.
 */
package com.ixtetra.qbackup.util;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * Reads and writes JAXB-annotated objects as XML. One JAXBContext is kept per class. Failures
 * become QBackupException with ERROR_IO (file access) or ERROR (JAXB).
 */
public final class XmlStore {
    /**
     * Keyed by the class passed in. For save and toXmlString, that is the object's runtime class.
     */
    private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

    private XmlStore() {
    }

    /**
     * A JAXB failure inside parse propagates as ERROR without the path. Only opening or closing
     * the file gives ERROR_IO with the path.
     */
    public static <T> T load(Path path, Class<T> type) throws QBackupException {
        try (InputStream in = Files.newInputStream(path)) {
            return parse(in, type);
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, path.toString(), e);
        }
    }

    /**
     * Creates the parent directories of path when they are missing.
     */
    public static void save(Object object, Path path) throws QBackupException {
        try {
            // toAbsolutePath gives a relative name such as "x.xml" a parent, so the working
            // directory is created if needed rather than skipped.
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // An existing file is truncated before writing, so a marshalling error can leave it
            // partly written.
            try (OutputStream out = Files.newOutputStream(path)) {
                marshaller(object.getClass()).marshal(object, out);
            }
        } catch (IOException e) {
            throw new QBackupException(ErrorCode.ERROR_IO, path.toString(), e);
        } catch (JAXBException e) {
            throw new QBackupException(ErrorCode.ERROR, path.toString(), e);
        }
    }

    public static String toXmlString(Object object) throws QBackupException {
        try {
            StringWriter writer = new StringWriter();
            marshaller(object.getClass()).marshal(object, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new QBackupException(ErrorCode.ERROR, e);
        }
    }

    /**
     * The root element name is not checked; the document is read as the given type.
     */
    public static <T> T parse(InputStream in, Class<T> type) throws QBackupException {
        try {
            // unmarshal with an explicit type reads the root as type whatever its element name,
            // and getValue unwraps the JAXBElement.
            return context(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
        } catch (JAXBException e) {
            throw new QBackupException(ErrorCode.ERROR, e);
        }
    }

    private static Marshaller marshaller(Class<?> type) throws JAXBException {
        Marshaller marshaller = context(type).createMarshaller();
        // Indented output keeps saved files readable and diffable.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        return marshaller;
    }

    /**
     * Creating a JAXBContext is expensive, so each class pays for it once.
     */
    private static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = contexts.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            contexts.put(type, context);
        }
        return context;
    }
}
