package com.company.util.resources;

/**
 * A producer of shared resources of type T, handed in by the host with a session; it may be null.
 */
public interface SharedResourcesProducer<T> {
}
