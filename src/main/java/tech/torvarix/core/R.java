package tech.torvarix.core;

public final class R {
    private R() {}
}
