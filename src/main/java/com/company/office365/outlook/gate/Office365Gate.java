package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * Calls of one Graph object type.
 */
public interface Office365Gate<T> {

    /**
     * The object, or null when the service answers 404.
     */
    T get(GateCriteria criteria);

    /**
     * The response of any status, its body read as the given type; a 403 is thrown as FORBIDDEN.
     */
    <R> ResponseEntity<R> get(GateCriteria criteria, ParameterizedTypeReference<R> type);

    /**
     * Every object of a collection, over all its pages.
     */
    List<T> list(GateCriteria criteria);

    /**
     * Deletes the object; one that is gone already is no error.
     */
    void remove(GateCriteria criteria);

    /**
     * The object; a missing one is an ITEM_NOT_FOUND error.
     */
    T obtain(GateCriteria criteria);

    /**
     * The pages of a collection, following "@odata.nextLink".
     */
    IteratorGate<T> bind(GateCriteria criteria);
}
