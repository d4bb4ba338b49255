/*
 * A job flow event that adds an approvers collection, null until setApprovers is called and stored
 * as the same object that was passed in.
 */
package com.galvivex.jms.events;

import java.util.Collection;

public class JobFlowCompletelyApprovedEvent extends JobFlowEvent {
    private static final long serialVersionUID = 1L;

    private Collection<String> approvers;
    
    public JobFlowCompletelyApprovedEvent() {
        super();
    }

    public void setApprovers(Collection<String> approvers){
        this.approvers =  approvers;
    }
    
    public Collection<String> getApprovers(){
        return this.approvers;
    }
}
