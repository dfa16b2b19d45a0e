/*
 * Sends calls, such as POST, to other tenant services through the shared gate base, which is built
 * from the session factory.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.model.item.BaseResponse;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Calls to other services of the tenant, with a token for the criteria's resource.
 */
public class SystemGate extends AbstractOffice365Gate<BaseResponse> {

    public SystemGate(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * Wraps the plain class in a type reference so the base's body call can read the response body
     * as that class.
     */
    public <R> ResponseEntity<R> post(GateCriteria criteria, Class<R> type) {
        return bodyExec(criteria.setHttpMethod(HttpMethod.POST), ParameterizedTypeReference.forType(type));
    }
}
