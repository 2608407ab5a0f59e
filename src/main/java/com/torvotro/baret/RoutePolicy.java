/*
 * Classifies URL strings against one fixed HTTPS host. trusted requires the same scheme, host and
 * effective port, with no user info; card adds a path pattern on top of trusted. browserOnly flags
 * admin paths and PDF or APK files, and externalAllowed accepts HTTPS with a host, or mailto and
 * tel. Parse failures give false, except in browserOnly, where they give true.
 */
package com.torvotro.baret;

import java.net.URI;
import java.util.Locale;

final class RoutePolicy {
    static final String HOST = "komunitas-contoh.example";
    static final String HOME = "https://" + HOST + "/";

    static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            URI base = new URI(HOME);
            int port = uri.getPort() == -1 ? "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80 : uri.getPort();
            int basePort = base.getPort() == -1 ? "https".equalsIgnoreCase(base.getScheme()) ? 443 : 80 : base.getPort();
            return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getRawUserInfo() == null
                && port == basePort;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean card(String value) {
        if (!trusted(value)) return false;
        try {
            // Needs /kartu/ plus 20 to 160 letters, digits, underscores or hyphens, with an
            // optional trailing slash; a 19-character token fails.
            return new URI(value).getPath().matches("/kartu/[A-Za-z0-9_-]{20,160}/?");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean browserOnly(String value) {
        try {
            // Lowercased, so /ADMIN/x and FILE.PDF also match.
            String path = new URI(value).getPath().toLowerCase(Locale.ROOT);
            return path.equals("/admin")
                || path.startsWith("/admin/")
                || path.endsWith(".pdf")
                || path.endsWith(".apk");
        } catch (Exception ignored) {
            return true;
        }
    }

    static boolean externalAllowed(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme)) return uri.getHost() != null && uri.getRawUserInfo() == null;
            // Rejects CR or LF anywhere in the raw string, not only in the path.
            return ("mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) && !value.contains("\n") && !value.contains("\r");
        } catch (Exception ignored) {
            return false;
        }
    }
}
