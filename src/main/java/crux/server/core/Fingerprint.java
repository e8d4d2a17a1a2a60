package crux.server.core;

import java.util.List;

/** The server's fingerprint: the ids of its code, and one complete JSON value describing it. */
public record Fingerprint(List<String> codeIds, String json) { }
