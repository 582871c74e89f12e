/*
 * The four HTTP verbs an operation can declare through getMethod.
 */
package com.ralrolor.eprint.ppl.client.operations;

public enum OperationMethod {
    GET,
    PUT,
    POST,
    DELETE;
}
