package com.zenvavio.transformer.preferences;

import org.junit.jupiter.api.Test;

import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NestedMapPreferencesImplBranchTest
{
    @Test
    void clearRemovesOnlyTheNodesOwnKeys() throws Exception
    {
        // A node below the root, so a branch's clear is tested and not the root's.
        Preferences branch = new NestedMapPreferencesImplementation("test").node("a");
        branch.put("k", "v");
        branch.node("child").put("x", "1");

        // As java.util.prefs defines clear, only this node's keys go; child nodes and their keys
        // stay.
        branch.clear();

        assertArrayEquals(new String[0], branch.keys());
        assertTrue(branch.nodeExists("child"));
        assertEquals("1", branch.node("child").get("x", null));
    }
}
