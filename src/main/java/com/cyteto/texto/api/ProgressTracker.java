package com.cyteto.texto.api;

/**
 * Interface for tracking progress during long-running operations.
 * Allows tasks to report step-by-step progress and status messages.
 */
public interface ProgressTracker {

    /**
     * Starts tracking progress for a new phase.
     *
     * @param totalSteps Total number of steps.
     */
    void start( Integer totalSteps );

    /**
     * Completes one step and sets the status message.
     *
     * @param message Description of what just completed.
     * @throws StopProgressException if the task should be stopped.
     */
    void step( String message ) throws StopProgressException;

    /**
     * Marks completion of the current phase.
     */
    void complete();

}
