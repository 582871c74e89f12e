/*
 * Search detail levels; DirectorySearchOperation sends the lowercased name as its profile
 * parameter.
 */
package com.ralrolor.eprint.ppl.client.operations.directory;

public enum SearchProfile {
    FULL,
    INTERMEDIARY,
    COMPACT
}
