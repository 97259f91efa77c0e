package com.cyteto.texto.api;

/**
 * Signals that the current progress should stop.
 */
public class StopProgressException extends Exception {
};
