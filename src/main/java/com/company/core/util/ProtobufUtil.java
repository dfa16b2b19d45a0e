/*
 * Gives static read access to the protobuf request a session holds. Every getter goes through
 * request and returns one field or sub-message of it, so no caller touches the request directly.
 * Java arguments are name/value entries in a repeated field: getJavaArg picks one by name, and the
 * typed readers convert its value, with a default when it is absent.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.List;
import java.util.Optional;

/**
 * The one reader of the request held by a session.
 */
public final class ProtobufUtil {

    private ProtobufUtil() {
    }

    /**
     * Every accessor goes through this one call to the session's getRequest.
     */
    private static PrimaryProtocol.Request request(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest();
    }

    public static String getRepository(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getRepository();
    }

    public static String getTargetRepository(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getTargetRepository();
    }

    public static String getDirectorBackupId(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getDirectorBackupId();
    }

    public static String getDirectorSavepointId(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getDirectorSavepointId();
    }

    /**
     * Only the INCREMENTAL value gives true; any other backup type reads as false.
     */
    public static boolean isIncremental(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getBackupType() == PrimaryProtocol.Request.BackupType.INCREMENTAL;
    }

    public static PrimaryProtocol.Request.Source getSource(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getSource();
    }

    /**
     * The index selects one entry of the source's repeated mailbox field.
     */
    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> sessionFactory, int index) {
        return getSource(sessionFactory).getOffice365Mailbox(index);
    }

    public static BackupProtocol.RecoveryPoint getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getSourceSavepoint();
    }

    public static OlrProtocol.ExchangeList getExchangeList(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getExchangeList();
    }

    public static OlrProtocol.ExchangeSearch getSearch(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getExchangeSearch();
    }

    /**
     * Returns the whole repeated export field.
     */
    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getExchangeExportList();
    }

    public static String getRecoveryType(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getRecoveryType();
    }

    public static String getRecoveryTarget(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getRecoveryTarget();
    }

    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getRecoveryOverwriteBehavior();
    }

    private static Optional<String> getJavaArg(SessionFactory<?, ?> sessionFactory, String name) {
        // The name must match exactly and case counts; when names repeat, the first entry in list
        // order wins.
        return request(sessionFactory).getJavaArgList().stream()
                .filter(arg -> arg.getName().equals(name)).map(PrimaryProtocol.Request.JavaArg::getValue).findFirst();
    }

    public static boolean hasJavaArg(SessionFactory<?, ?> sessionFactory, String name) {
        // Only presence counts here, so an entry with an empty value still gives true.
        return getJavaArg(sessionFactory, name).isPresent();
    }

    /**
     * An absent argument reads as false.
     */
    public static boolean getJavaBoolArg(SessionFactory<?, ?> sessionFactory, String name) {
        // parseBoolean gives true only for "true" in any letter case, so a value such as "yes" or
        // "1" reads as false.
        return getJavaArg(sessionFactory, name).map(Boolean::parseBoolean).orElse(false);
    }

    public static int getJavaIntArg(SessionFactory<?, ?> sessionFactory, String name) {
        // The value is trimmed before parsing, so " 8 " gives 8. An absent argument gives 0, and a
        // non-numeric value throws NumberFormatException.
        return getJavaArg(sessionFactory, name).map(String::trim).map(Integer::parseInt).orElse(0);
    }
}
