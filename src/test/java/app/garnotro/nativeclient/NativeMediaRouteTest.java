/*
 * Unit-tests NativeMediaRoute without Android. scope maps a media API path and method to a narrow
 * scope string. Anything outside the accepted shapes throws IllegalArgumentException with one
 * fixed message. remote tells one path shape from another. Grant pairs a 64-character token with a
 * scope, origin, expiry and two further numbers. It decides when it may be used and appends the
 * token to URLs.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NativeMediaRouteTest {
    /**
     * 64 characters is the length Grant accepts. "short" and a 65-character token are both
     * rejected below.
     */
    private static final String TOKEN = "t".repeat(64);

    @Test
    public void scopesNarrowRoutesToKindIdAndVerb() {
        // Scopes take the form kind:id:verb. GET reads and PUT or POST write. Content routes name
        // the representation instead, which defaults to original, and HEAD is allowed on them.
        assertEquals("upload:abcdefgh:read",
                NativeMediaRoute.scope("/api/plugins/media/uploads/abcdefgh/status", "GET", null));
        assertEquals("upload:abcdefgh:write",
                NativeMediaRoute.scope("/api/plugins/media/uploads/abcdefgh/blocks/3", "PUT", null));
        assertEquals("upload:abcdefgh:content:compatible", NativeMediaRoute.scope(
                "/api/plugins/media/uploads/abcdefgh/content?representation=compatible&download=1", "GET", null));
        assertEquals("upload:abcdefgh:content:original",
                NativeMediaRoute.scope("/api/plugins/media/uploads/abcdefgh/content", "HEAD", null));
        assertEquals("forward:abcdefgh:write",
                NativeMediaRoute.scope("/api/plugins/media/forwards/abcdefgh/retry", "POST", null));
        // A POST to the collection has no id in its path, so the third argument supplies it. With
        // null, the same route is rejected below.
        assertEquals("upload:created-id:write",
                NativeMediaRoute.scope("/api/plugins/media/uploads", "POST", "created-id"));
        // List routes are scoped by the path after the media prefix.
        assertEquals("list:/pending", NativeMediaRoute.scope("/api/plugins/media/pending", "GET", null));
        assertTrue(NativeMediaRoute.remote("/api/plugins/media/uploads/abcdefgh"));
        assertFalse(NativeMediaRoute.remote("/api/plugins/media/uploads/abcdefgh/read-access"));
    }

    @Test
    public void scopesRejectEncodedTraversingReservedAndUnknownRoutes() {
        // Each route is rejected: percent-encoding, a dot segment, a fragment, the reserved
        // mediaAccess query, repeated or trailing-empty parameters, wrong verbs, unknown
        // representations or parameters, and a non-media prefix.
        for (String[] route : new String[][] {
                {"/api/plugins/media/uploads/%61bcdefgh", "GET"},
                {"/api/plugins/media/uploads/../pending", "GET"},
                {"/api/plugins/media/uploads/abcdefgh#x", "GET"},
                {"/api/plugins/media/uploads/abcdefgh?mediaAccess=x", "GET"},
                {"/api/plugins/media/uploads/abcdefgh?a=1&a=2", "GET"},
                {"/api/plugins/media/uploads/abcdefgh?a=1&", "GET"},
                {"/api/plugins/media/uploads/abcdefgh", "PATCH"},
                {"/api/plugins/media/uploads/abcdefgh/content", "POST"},
                {"/api/plugins/media/uploads/abcdefgh/content?representation=thumb", "GET"},
                {"/api/plugins/media/uploads/abcdefgh/content?other=1", "GET"},
                {"/api/plugins/media/uploads", "POST"},
                {"/api/plugins/other/uploads/abcdefgh", "GET"}}) {
            try {
                NativeMediaRoute.scope(route[0], route[1], null);
                fail(route[0]);
            } catch (IllegalArgumentException expected) {
                assertEquals("附件操作地址或范围不正确", expected.getMessage());
            }
        }
    }

    @Test
    public void grantsNeedAValidTokenAndThirtySecondsLeft() {
        // Expiry 100_000; the 3 must match the third argument of usable.
        NativeMediaRoute.Grant grant = new NativeMediaRoute.Grant(TOKEN, "list:/pending",
                "https://o", 100_000, 3, 0);
        // A grant is usable up to 30 s before expiry: 100_000 minus 30_000 gives 70_000 as the
        // last usable time. A different number or scope refuses it at any time.
        assertTrue(grant.usable("list:/pending", "https://o", 3, 70_000));
        assertFalse(grant.usable("list:/pending", "https://o", 3, 70_001));
        assertFalse(grant.usable("list:/pending", "https://o", 4, 0));
        assertFalse(grant.usable("list:/forwards", "https://o", 3, 0));
        // The token is appended with ? or &, depending on whether the path already has a query.
        assertEquals("https://o/a?mediaAccess=" + TOKEN, grant.url("/a"));
        assertEquals("https://o/a?b=1&mediaAccess=" + TOKEN, grant.url("/a?b=1"));
        // Construction rejects a short token, a token with a non-matching character and an expiry
        // of 0.
        for (Object[] bad : new Object[][] {{"short", 10L}, {TOKEN + "!", 10L}, {TOKEN, 0L}}) {
            try {
                new NativeMediaRoute.Grant((String) bad[0], "s", "o", (Long) bad[1], 0, 0);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
