package com.company.core.entry;

import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks the entry bean that serves requests of one entry type.
 */
@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntryService {

    /**
     * EntryRunner compares this constant's name with the request's entry type, so each entry needs
     * its own type.
     */
    JavaProtocolExtender.EntryType value();
}
