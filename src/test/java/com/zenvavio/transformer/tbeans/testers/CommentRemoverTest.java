/*
 * Checks that input made only of lines starting with # reduces to an empty string, newlines
 * included.
 */
package com.zenvavio.transformer.tbeans.testers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommentRemoverTest {

    @Test
    void inputOfOnlyCommentLinesLeavesNoData() {
        assertEquals("", CommentRemover.removeComments("# first\n# second\n", "#"));
    }
}
