/*
 * Batch reply that holds a list of GwtLongListResponse results and a separate list of GwtException
 * errors. It extends nothing, so it carries no basic-response fields.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.core.GwtException;
import com.beldevex.gwtintf.core.GwtLongListResponse;

import java.util.ArrayList;

public class GwtCollectionsViewResponse implements IsSerializable {

    /**
     * Both lists start empty and the getters return the live lists, so the sender fills them in
     * place. Nothing here enforces a pairing between the two lists.
     */
    private ArrayList<GwtLongListResponse> m_responses = new ArrayList<GwtLongListResponse>();

    private ArrayList<GwtException> m_errors = new ArrayList<GwtException>();

    public ArrayList<GwtException> getErrors() {
        return m_errors;
    }

    public void setErrors(ArrayList<GwtException> errors) {
        this.m_errors = errors;
    }

    public ArrayList<GwtLongListResponse> getResponses() {
        return m_responses;
    }

    public void setResponses(ArrayList<GwtLongListResponse> responses) {
        this.m_responses = responses;
    }

}
