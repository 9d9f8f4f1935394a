/*
 * Checks isValidPoolName against samples: ASCII letters, digits, '-', '_' and '.' pass; null,
 * empty, a space, a slash, '../' and a non-ASCII letter fail.
 */
package fr.alnetix.datasource.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProviderRegistryTest {

    @Test
    void poolNamesAreFileNameSafe() {
        for (String name : new String[] { "primary", "Reports-2", "a_b.c" }) {
            assertTrue(ProviderRegistry.isValidPoolName(name), name);
        }
        for (String name : new String[] { null, "", "bad name", "../x", "a/b", "é" }) {
            assertFalse(ProviderRegistry.isValidPoolName(name), name);
        }
    }
}
