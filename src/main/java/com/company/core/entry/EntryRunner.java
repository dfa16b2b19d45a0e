package com.company.core.entry;

import com.company.core.CoreConfiguration;
import com.company.office365.onedrive.OneDriveConfiguration;
import com.company.product.exception.CommonException;
import com.google.protobuf.TextFormat;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The start: does the controller's part. Each argument is a request file in protobuf text
 * format; it is run through the entry registered for its entry type and the returned status is
 * printed in text format.
 */
public final class EntryRunner {

    private EntryRunner() {
    }

    public static void main(String[] args) throws IOException {
        // One context serves every file and is closed after the last one.
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(CoreConfiguration.class, OneDriveConfiguration.class)) {
            for (String file : args) {
                PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
                // Each file goes into a fresh builder. A parse error is a
                // TextFormat.ParseException, an IOException, and it ends the whole run.
                TextFormat.merge(Files.readString(Path.of(file)), request);
                System.out.println(TextFormat.printer().printToString(run(context, request.build())));
            }
        }
    }

    /**
     * Runs the request through the @EntryService entry of its entry type.
     */
    public static PrimaryProtocol.Status run(ApplicationContext context, PrimaryProtocol.Request request) {
        // An entry matches when its annotation constant's name equals the entry type string. If
        // several match, the first found is used.
        AbstractEntry<?> entry = context.getBeansWithAnnotation(EntryService.class).values().stream()
                .filter(bean -> bean.getClass().getAnnotation(EntryService.class).value().name().equals(request.getEntryType()))
                .map(AbstractEntry.class::cast).findFirst()
                .orElseThrow(() -> CommonException.build("No entry for type \"%s\"", request.getEntryType()));
        // No shared resources are passed; SessionFactory ignores them.
        return entry.handle(request, null);
    }
}
