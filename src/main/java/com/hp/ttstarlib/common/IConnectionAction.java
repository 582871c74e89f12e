package com.hp.ttstarlib.common;

/**
 * An action run over a connection once the network is in place.
 *
 * @param <R> the result of the action
 * @param <T> the kind of action
 * @param <C> the kind of client the action goes through
 */
public interface IConnectionAction<R, T, C> {
    R doAction(T actionType, C clientType);
}
