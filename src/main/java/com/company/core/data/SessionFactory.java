/*
 * Holds the per-request state that the entry, the handlers and the gates share while one request
 * runs. The request is fixed at construction; the DAO factory, gate factory and pipe provider are
 * set afterwards, and setDaoFactory must come before nextId or any DAO use. Handlers add warnings,
 * counters and details to the one status builder, which registerError, addWarning and
 * fillBackupStatus lock on itself, and the entry builds the final status from it. Logging goes
 * through one static SLF4J logger shared by all sessions.
 */
package com.company.core.data;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.gate.GateFactory;
import com.company.core.log.Log;
import com.company.core.pipe.PipeProvider;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.row.IdGenerator;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.data.ExtendedInfo;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.GenericTypeResolver;

/**
 * The state of one request: the request, its DAO and gate factories, the status sent back, the
 * counters, a cache, and the log. It is used from several threads at once.
 */
public class SessionFactory<D extends DaoFactory, G extends GateFactory> implements IdGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionFactory.class);

    private final PrimaryProtocol.Request request;
    /**
     * Mutated from several threads; the methods here that append to it synchronize on this
     * builder.
     */
    private final PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder();
    /**
     * A ConcurrentHashMap, so a null key or value makes put throw NullPointerException; a missing
     * key reads as null.
     */
    private final Map<Object, Object> cache = new ConcurrentHashMap<>();
    private final AtomicLong totalSize = new AtomicLong();
    private final AtomicLong processedSize = new AtomicLong();
    private final AtomicInteger retryingCount = new AtomicInteger();
    private D daoFactory;
    private G gateFactory;
    private PipeProvider pipeProvider;

    /**
     * The shared resources of the host are not used by this back end; they may be null.
     */
    public SessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesRepository) {
        this.request = request;
    }

    public PrimaryProtocol.Request getRequest() {
        return request;
    }

    public D getDaoFactory() {
        return daoFactory;
    }

    /**
     * The DAO factory gets this session, so its DAOs work on this session's repository.
     */
    public void setDaoFactory(D daoFactory) {
        // The factory is told of this session before it is stored; a null factory throws here and
        // leaves the field unchanged.
        daoFactory.setSessionFactory(this);
        this.daoFactory = daoFactory;
    }

    public G getGateFactory() {
        return gateFactory;
    }

    public void setGateFactory(G gateFactory) {
        this.gateFactory = gateFactory;
    }

    public PipeProvider getPipeProvider() {
        return pipeProvider;
    }

    public void setPipeProvider(PipeProvider pipeProvider) {
        this.pipeProvider = pipeProvider;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    public void info(String format, Object... args) {
        LOGGER.info(format, args);
    }

    public void warn(String format, Object... args) {
        LOGGER.warn(format, args);
    }

    public void debug(String format, Object... args) {
        LOGGER.debug(format, args);
    }

    public void error(String message, Throwable th) {
        LOGGER.error(message, th);
    }

    /**
     * Logs the message with the object as the Log bean for its class renders it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void log(String message, Object object) {
        // String.valueOf gives the text used when no Log bean's type argument matches.
        String text = String.valueOf(object);
        for (Log log : ApplicationContextProvider.getBeans(Log.class)) {
            // The match is on the exact class: a Log bean resolved to PointRow renders a PointRow
            // but not a subclass of it. If several beans match, the last one in the bean list
            // wins.
            if (Objects.equals(GenericTypeResolver.resolveTypeArgument(log.getClass(), Log.class), object.getClass())) {
                text = log.toString(object);
            }
        }
        info("{}: {}", message, text);
    }

    /**
     * An interrupted thread is an aborted session: this throws then, and returns false otherwise.
     */
    public boolean isAborted() {
        // isInterrupted does not clear the flag, so every later call on the same thread throws
        // too; callers use it as a check and ignore the result.
        if (Thread.currentThread().isInterrupted()) {
            throw CommonException.build("The job was aborted");
        }
        return false;
    }

    public PrimaryProtocol.Status.Builder getStatus() {
        return status;
    }

    public AtomicLong getTotalSize() {
        return totalSize;
    }

    public AtomicLong getProcessedSize() {
        return processedSize;
    }

    public AtomicInteger getRetryingCount() {
        return retryingCount;
    }

    public void putCachedValue(Object key, Object value) {
        cache.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T peekCachedValue(Object key) {
        // The cast is unchecked: asking for the wrong type fails with ClassCastException only
        // where the caller assigns the result.
        return (T) cache.get(key);
    }

    /**
     * A non-fatal error: logged and reported as a warning, and the job goes on.
     */
    public void registerError(Throwable th) {
        error("Registered error", th);
        // Any throwable is turned into a CommonException so its code name becomes the warning id.
        CommonException ex = CommonException.cast(th);
        synchronized (status) {
            status.addWarning(PrimaryProtocol.Status.Warning.newBuilder()
                    .setId(ex.getCode().name())
                    .setErrorDescription(String.valueOf(ex.getMessage())));
        }
    }

    public void addWarning(NotificationService.ID id, ExtendedInfo info) {
        // Only non-null fields are copied, since protobuf builder setters reject null.
        PrimaryProtocol.Status.Warning.Builder warning = PrimaryProtocol.Status.Warning.newBuilder().setId(id.name());
        if (info.getLocation() != null) warning.setLocation(info.getLocation());
        if (info.getInternalId() != null) warning.setInternalId(info.getInternalId());
        if (info.getDateTime() != null) warning.setDateTime(info.getDateTime().toString());
        if (info.getSourceObject() != null) warning.setSourceObject(info.getSourceObject());
        if (info.getSystemErrorCode() != null) warning.setSystemErrorCode(info.getSystemErrorCode());
        if (info.getErrorDescription() != null) warning.setErrorDescription(info.getErrorDescription());
        warn("Warning {}: {} {}", id, info.getSourceObject(), info.getErrorDescription());
        synchronized (status) {
            status.addWarning(warning);
        }
    }

    /**
     * A new row id from the repository-wide counter.
     */
    @Override
    public String nextId() {
        // Needs the DAO factory set first; before that daoFactory is null.
        return daoFactory.getSystemDao().nextId();
    }

    protected void fillBackupDetails(Map<String, Object> details) {
        // Both sizes are read at this moment; later increments are not reflected in the status.
        details.put("total_size", totalSize.get());
        details.put("processed_size", processedSize.get());
    }

    /**
     * Writes the step's saved count under the key.
     */
    protected void fillBackupDetails(Map<String, Object> details, String key, DetailedInfo info) {
        details.put(key, info.getSavedCount().get());
    }

    protected List<DetailedInfo> getStepInfos() {
        // Subclasses return their step counters; by default none are reported.
        return List.of();
    }

    /**
     * Puts the backup details and the step counters into the status.
     */
    public void fillBackupStatus() {
        // Insertion-ordered, so details reach the status in the order fillBackupDetails put them.
        Map<String, Object> details = new LinkedHashMap<>();
        fillBackupDetails(details);
        // Details are gathered before taking the lock. Each call appends new detail and step
        // entries to the status; it does not replace ones added by an earlier call.
        synchronized (status) {
            details.forEach((key, value) -> status.addDetail(PrimaryProtocol.Status.Detail.newBuilder()
                    .setKey(key).setValue(String.valueOf(value))));
            for (DetailedInfo info : getStepInfos()) {
                status.addStepInfo(PrimaryProtocol.Status.StepInfo.newBuilder()
                        .setStep(info.getStep().name())
                        .setDiscovered(info.getDiscoveredCount().get())
                        .setProcessed(info.getProcessedCount().get())
                        .setSaved(info.getSavedCount().get()));
            }
        }
    }
}
