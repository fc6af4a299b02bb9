/*
 * Checks that a token made with 3600 reports not expired, while tokens made with 60 or 30 report
 * expired.
 */
package org.alfresco.repo.jscript.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TokenTest
{
    @Test
    public void anHourLongTokenIsLiveAndAMinuteLongOneIsExpired()
    {
        Token token = new Token("abc", 3600);
        assertFalse(token.isExpired());
        assertTrue(new Token("abc", 60).isExpired());
        assertTrue(new Token("abc", 30).isExpired());
    }
}
