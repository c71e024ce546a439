/*
 * Turns media-plugin request paths into narrow grant scopes and holds issued access grants.
 * scope() rejects encoded, traversing, fragment-bearing or reserved-query paths and unknown
 * methods, then reduces the route to a kind, an id and a read or write verb, a content
 * representation, or a list name. Grant checks its token and expiry when built; usable() matches
 * scope, origin and API epoch with a 30-second margin, and url() appends the token as mediaAccess.
 */
package app.garnotro.nativeclient;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Media-plugin route scopes and access grants. */
final class NativeMediaRoute {
    /**
     * Id format a POST creation target must have to be bound into a scope.
     */
    private static final String ID = "[A-Za-z0-9_-]{8,100}";
    /**
     * An upload id followed by at most one fixed action; blocks, segments and parts take a numeric
     * index.
     */
    private static final Pattern UPLOAD = Pattern.compile("^/uploads/"
            + "([A-Za-z0-9_-]{8,100})"
            + "(?:/(?:blocks/\\d+|segments/\\d+|parts/\\d+|complete|status|announce"
            + "|announcement|playback|content|range|prepare|compatibility|compatible/range"
            + "|read-access))?$");
    private static final Pattern FORWARD = Pattern.compile(
            "^/forwards/([A-Za-z0-9_-]{8,100})(?:/retry)?$");

    /**
     * True for media plugin paths except those ending in /read-access.
     */
    static boolean remote(String path) {
        return path.startsWith("/api/plugins/media/") && !path.endsWith("/read-access");
    }

    /** Grant scopes contain only media ids and stable verbs. */
    static String scope(String path, String method, String createdId) {
        try {
            // Every rejection, including URI parse errors, ends in the one
            // IllegalArgumentException with a fixed message thrown in the catch.
            if (path == null || path.length() > 512 || path.contains("\\")
                    || path.contains("#") || path.contains("%") || path.contains("/../")
                    || path.contains("/./") || !path.startsWith("/api/plugins/media/")
                    || !Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE")
                    .contains(method)) throw new IllegalArgumentException();
            URI uri = new URI(path);
            if (uri.isAbsolute() || uri.getRawAuthority() != null
                    || uri.getRawFragment() != null) throw new IllegalArgumentException();
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                // Splitting with -1 keeps empty items, so a trailing "&" leaves an item without
                // "=" and is rejected; duplicate keys and the reserved keys are rejected too.
                for (String item : uri.getRawQuery().split("&", -1)) {
                    String[] pair = item.split("=", 2);
                    if (pair.length != 2 || query.put(pair[0], pair[1]) != null
                            || Arrays.asList("mediaAccess", "mediaRead", "cwin")
                            .contains(pair[0])) throw new IllegalArgumentException();
                }
            }
            boolean get = method.equals("GET") || method.equals("HEAD");
            // Example: "/api/plugins/media/uploads/abcdefgh/status" becomes
            // "/uploads/abcdefgh/status", which gives "upload:abcdefgh:read" for GET.
            String route = uri.getRawPath().substring("/api/plugins/media".length());
            Matcher upload = UPLOAD.matcher(route);
            Matcher forward = FORWARD.matcher(route);
            if (upload.matches()) {
                if (route.endsWith("/content")) {
                    // Content downloads get their own scope per representation,
                    // separate from the generic read scope of the upload.
                    String representation = query.getOrDefault(
                            "representation", "original");
                    String download = query.getOrDefault("download", "");
                    // Only GET or HEAD, representation original or compatible, download absent or
                    // "1", and no other query keys. Example: GET
                    // ".../uploads/abcdefgh/content?representation=compatible&download=1" gives
                    // "upload:abcdefgh:content:compatible".
                    if (!get || !Arrays.asList("original", "compatible")
                            .contains(representation)
                            || !Arrays.asList("", "1").contains(download)
                            || query.keySet().stream().anyMatch(key -> !key.equals("representation")
                                    && !key.equals("download"))) {
                        throw new IllegalArgumentException();
                    }
                    return "upload:" + upload.group(1) + ":content:" + representation;
                }
                // Every other upload action collapses to read or write and its query is not
                // examined.
                return "upload:" + upload.group(1) + ":"
                        + (get ? "read" : "write");
            }
            if (forward.matches()) {
                return "forward:" + forward.group(1) + ":"
                        + (get ? "read" : "write");
            }
            if (method.equals("POST") && createdId != null
                    && createdId.matches(ID)) {
                // Creation targets have no id in their path, so bind them to the
                // created row.
                if (route.equals("/uploads")) return "upload:" + createdId + ":write";
                if (route.equals("/forwards")) return "forward:" + createdId + ":write";
            }
            // List scopes carry no query; any route not matched above is rejected.
            if (get && Arrays.asList("/pending", "/forwards")
                    .contains(route)) return "list:" + route; // Deliberately query-free.
            throw new IllegalArgumentException();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("附件操作地址或范围不正确");
        }
    }

    static final class Grant {
        final String token;
        final String scope;
        final String origin;
        final long expiresAt;
        final long epoch;

        Grant(String token, String scope, String origin, long expiresAt, long epoch, long now) {
            // The token must be 64 to 2048 URL-safe characters and the expiry must lie after now;
            // scope and origin are stored unchecked.
            if (!(token != null && token.matches("[A-Za-z0-9_-]{64,2048}") && expiresAt > now)) {
                throw new IllegalArgumentException("附件授权尚未确认");
            }
            this.token = token;
            this.scope = scope;
            this.origin = origin;
            this.expiresAt = expiresAt;
            this.epoch = epoch;
        }

        /**
         * Example: a grant with 29,999 ms left is not usable, while one with 30,000 ms left is.
         */
        boolean usable(String wantedScope, String wantedOrigin, long currentEpoch, long now) {
            // Require at least thirty seconds of remaining validity.
            return epoch == currentEpoch && this.scope.equals(wantedScope)
                    && this.origin.equals(wantedOrigin) && expiresAt - now >= 30_000L;
        }

        /**
         * The token is appended unencoded, after "&" if the path already has a query and after "?"
         * otherwise.
         */
        String url(String path) {
            return origin + path + (path.contains("?") ? "&" : "?")
                    + "mediaAccess=" + token;
        }
    }
}
