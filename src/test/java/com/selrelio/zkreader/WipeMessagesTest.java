/*
 * Checks WipeMessages.wipeResultMessage: zero rows, a zero second argument or a word other than
 * the exact one each gives a non-empty message, while all three met, with spaces around the word,
 * gives an empty string.
 */
package com.selrelio.zkreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.WipeMessages;

public class WipeMessagesTest {
    @Test
    public void localWipeNeedsRowsABackupAndTheExactWord() {
        assertTrue(WipeMessages.wipeResultMessage("امسح", 1L, 0, "week").contains("سجل أسبوع"));
        assertTrue(WipeMessages.wipeResultMessage("امسح", 0L, 5, "day").contains("حفظ نسخة"));
        assertTrue(WipeMessages.wipeResultMessage("امسحي", 1L, 5, "day").contains("مش مطابقة"));
        assertEquals("", WipeMessages.wipeResultMessage("  امسح ", 1L, 5, "all"));
    }
}
